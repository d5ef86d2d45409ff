/*
 * Checks that HtmlUtil.fromHtml turns tags into spans over the right text. With HtmlTagHandler,
 * strike and a span with a bgcolor attribute are handled. Without a handler, a font colour and an
 * entity are handled.
 */
package com.telnevex.core.htmltag;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlUtilTest {

    @Test
    public void tagHandlersGetTheTagsWithTheirAttributes() {
        // a set-meal price with the original price struck through, as the cpff dish grid builds it
        Spanned s = (Spanned) HtmlUtil.fromHtml("9.5 <strike>￥12</strike> <span bgcolor='#ff0000'>VIP</span>",
                null, new HtmlTagHandler());
        // The tags leave no text behind; only their contents and the spaces between them remain.
        assertEquals("9.5 ￥12 VIP", s.toString());
        StrikethroughSpan strike = s.getSpans(0, s.length(), StrikethroughSpan.class)[0];
        assertEquals("￥12", s.subSequence(s.getSpanStart(strike), s.getSpanEnd(strike)).toString());
        BackgroundColorSpan bg = s.getSpans(0, s.length(), BackgroundColorSpan.class)[0];
        // The bgcolor attribute reaches the handler and becomes the span's colour, and '#ff0000'
        // is Color.RED.
        assertEquals(Color.RED, bg.getBackgroundColor());
        assertEquals("VIP", s.subSequence(s.getSpanStart(bg), s.getSpanEnd(bg)).toString());
    }

    @Test
    public void fontColorAndEntities() {
        Spanned s = (Spanned) HtmlUtil.fromHtml("<font color='#aaaaaa'>台号：</font>A&amp;B");
        assertEquals("台号：A&B", s.toString());
        ForegroundColorSpan fg = s.getSpans(0, s.length(), ForegroundColorSpan.class)[0];
        // A six-digit colour gets full alpha, hence the leading ff.
        assertEquals(0xffaaaaaa, fg.getForegroundColor());
        // The span ends at 3, the length of 台号：.
        assertEquals(3, s.getSpanEnd(fg));
    }
}
