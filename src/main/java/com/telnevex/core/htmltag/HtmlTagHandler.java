/*
 * Chains the span and strike handlers, offering each tag to them in that order and stopping at the
 * first one that claims it.
 */
package com.telnevex.core.htmltag;

import android.text.Editable;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class HtmlTagHandler implements HtmlUtil.TagHandler {

    private ArrayList<HtmlUtil.TagHandler> handlers = new ArrayList<>();

    public HtmlTagHandler() {
        handlers.add(new SpanHtmlTagHandler());
        handlers.add(new StrikeHtmlTagHandler());
    }

    @Override
    public boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes) {
        // Reports every tag as handled, even one that no chained handler claimed.
        for (HtmlUtil.TagHandler handler : handlers) {
            if (handler.handleTag(opening, tag, output, attributes)) {
                break;
            }
        }
        return true;
    }
}
