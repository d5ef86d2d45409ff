/*
 * Colors the text between a span's opening and closing tags, using its color attribute for the
 * foreground and bgcolor for the background. Each opening tag pushes its start offset and colors,
 * and each closing tag pops the most recent entry, so nested spans color their own ranges.
 */
package com.telnevex.core.htmltag;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import org.xml.sax.Attributes;

import java.util.ArrayDeque;

/**
 * span标签的处理类
 */
public class SpanHtmlTagHandler implements HtmlUtil.TagHandler {

    private int startIndex = 0;
    private int endIndex = 0;

    private String bgColor ;

    private String fontColor ;

    /**
     * Used as a stack: push and poll both work at the head, so the innermost open span closes
     * first. For <span color=red>a<span bgcolor=yellow>b</span>c</span>, the inner span covers
     * offsets 1..2 and the outer span covers 0..3.
     */
    private final ArrayDeque<Object[]> openSpans = new ArrayDeque<>();

    @Override
    public boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes) {
        if ("span".equals(tag.toLowerCase())) {
            if (opening) {
                bgColor = attributes.getValue("", "bgcolor");
                fontColor = attributes.getValue("", "color");
                startIndex = output.length();
                openSpans.push(new Object[]{startIndex, bgColor, fontColor});
            } else {
                // For a closing tag with no open entry, state is null and the fields keep the
                // values set by the previous tag.
                Object[] state = openSpans.poll();
                if (state != null) {
                    startIndex = (Integer) state[0];
                    bgColor = (String) state[1];
                    fontColor = (String) state[2];
                }
                endIndex = output.length();
                if (fontColor != null) {
                    try {
                        output.setSpan(new ForegroundColorSpan(Color.parseColor(fontColor)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (IllegalArgumentException ignored) {
                        // Unrecognized color: leave the text without a foreground color.
                    }
                }
                if (bgColor != null) {
                    try {
                        output.setSpan(new BackgroundColorSpan(Color.parseColor(bgColor)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (IllegalArgumentException ignored) {
                        // Unrecognized color: leave the text without a background color.
                    }
                }
            }
            return true;
        }
        return false;
    }
}
