/*
 * Strikes through text between strike, s or del tags for HtmlUtil.fromHtml. Each opening tag
 * pushes the current output length on a stack, and each closing tag pops the latest start, so
 * nested tags pair innermost first.
 */
package com.telnevex.core.htmltag;

import android.text.Editable;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;

/**
 * strike, s and del tags: the text between the opening and closing tag is struck through.
 */
public class StrikeHtmlTagHandler implements HtmlUtil.TagHandler {

    private final Deque<Integer> starts = new ArrayDeque<>();

    @Override
    public boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes) {
        String t = tag.toLowerCase();
        if (!"strike".equals(t) && !"s".equals(t) && !"del".equals(t)) {
            // Other tags return false and leave the output unchanged.
            return false;
        }
        if (opening) {
            starts.push(output.length());
        } else if (!starts.isEmpty()) {
            int start = starts.pop();
            if (output.length() > start) {
                output.setSpan(new StrikethroughSpan(), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return true;
    }
}
