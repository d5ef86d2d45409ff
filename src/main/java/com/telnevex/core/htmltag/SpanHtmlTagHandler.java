package com.telnevex.core.htmltag;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import org.xml.sax.Attributes;

/**
 * span标签的处理类
 */
public class SpanHtmlTagHandler implements HtmlUtil.TagHandler {

    private int startIndex = 0;
    private int endIndex = 0;

    private String bgColor ;

    private String fontColor ;

    @Override
    public boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes) {
        // Matching ignores case, so <SPAN> is handled too.
        if ("span".equals(tag.toLowerCase())) {
            if (opening) {
                // Colors are read with an empty namespace. Color.parseColor throws
                // IllegalArgumentException on text it does not recognize.
                bgColor = attributes.getValue("", "bgcolor");
                fontColor = attributes.getValue("", "color");
                // The span covers only the text appended between the opening and closing tag.
                // EXCLUSIVE_EXCLUSIVE keeps later inserts at either edge uncolored.
                startIndex = output.length();
            } else {
                endIndex = output.length();
                if (fontColor != null) {
                    output.setSpan(new ForegroundColorSpan(Color.parseColor(fontColor)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (bgColor != null) {
                    output.setSpan(new BackgroundColorSpan(Color.parseColor(bgColor)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return true;
        }
        return false;
    }
}
