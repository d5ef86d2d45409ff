/*
 * Scans the HTML source from left to right and appends text to a SpannableStringBuilder, turning
 * each tag into line breaks, image spans or style spans. fromHtml splits the source into text runs
 * and tag bodies. handleTag reads a tag's name and attributes, handles the built-in tags itself
 * and passes any other tag to the TagHandler. Style tags share a list of open {tag, start,
 * attributes} entries; a closing tag takes the latest matching entry and spans the text from its
 * start to the current end. Each text run has its whitespace collapsed and its entities decoded
 * before it is appended.
 */
package com.telnevex.core.htmltag;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * HTML text to a styled CharSequence, like android.text.Html.fromHtml, but a TagHandler is given
 * each tag's attributes (&lt;span color=".." bgcolor=".."&gt;, see SpanHtmlTagHandler).
 * <p>
 * Built in: br, p, div (line breaks), b/strong, i/em, u, font color, img (through the
 * ImageGetter). Any other tag goes to the TagHandler; without one it is dropped and its text kept.
 * Runs of whitespace read as one space; the usual entities (&amp;amp; &amp;lt; &amp;nbsp;
 * &amp;#NN;) are decoded.
 */
public class HtmlUtil {

    /**
     * A self-closing tag such as <x/> reaches the handler twice with the same attributes, first as
     * opening and then as closing. The output is the live builder, so spans set on it stay in the
     * result.
     */
    public interface TagHandler {
        /**
         * Called at each opening and closing tag with the text built so far; returns true when
         * it handled the tag.
         */
        boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes);
    }

    /**
     * Group 1 is the attribute name. Group 2 is the optional value, which is double-quoted,
     * single-quoted or a bare run up to whitespace, a quote or '>'. For example, color="#f00" bold
     * gives (color, "#f00") and (bold, no value).
     */
    private static final Pattern ATTR = Pattern.compile(
            "([A-Za-z_:][-A-Za-z0-9_:.]*)\\s*(?:=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?");

    public static CharSequence fromHtml(String source) {
        // Without an ImageGetter, img tags add nothing; without a TagHandler, unknown tags are
        // dropped but their text is kept.
        return fromHtml(source, null, null);
    }

    public static CharSequence fromHtml(String source, Html.ImageGetter imageGetter, TagHandler tagHandler) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        // A null source gives an empty builder, not null.
        if (source == null) {
            return out;
        }
        // Style tags still open when the source ends get no span.
        List<Object[]> open = new ArrayList<>(); // {tag, start, attributes}
        int i = 0;
        int len = source.length();
        while (i < len) {
            char c = source.charAt(i);
            if (c == '<') {
                if (source.startsWith("<!--", i)) {
                    int end = source.indexOf("-->", i + 4);
                    // An unterminated comment swallows the rest of the source.
                    i = end < 0 ? len : end + 3;
                    continue;
                }
                int end = source.indexOf('>', i);
                // A '<' with no later '>' is not a tag, so it and everything after it are kept as
                // text.
                if (end < 0) {
                    appendText(out, source.substring(i));
                    break;
                }
                handleTag(source.substring(i + 1, end), out, open, imageGetter, tagHandler);
                i = end + 1;
            } else {
                // A text run reaches up to the next '<' or the end of the source.
                int next = source.indexOf('<', i);
                if (next < 0) {
                    next = len;
                }
                appendText(out, source.substring(i, next));
                i = next;
            }
        }
        return out;
    }

    private static void handleTag(String body, SpannableStringBuilder out, List<Object[]> open,
                                  Html.ImageGetter imageGetter, TagHandler tagHandler) {
        body = body.trim();
        // Empty tags, declarations such as <!DOCTYPE ...> and processing instructions such as
        // <?xml ...?> add nothing.
        if (body.length() == 0 || body.startsWith("!") || body.startsWith("?")) {
            return;
        }
        boolean closing = body.startsWith("/");
        if (closing) {
            body = body.substring(1).trim();
        }
        // For example, <br/> becomes the body "br" with selfClosing set.
        boolean selfClosing = body.endsWith("/");
        if (selfClosing) {
            body = body.substring(0, body.length() - 1).trim();
        }
        int nameEnd = 0;
        // The name ends at the first whitespace, so "font color=red" gives the tag "font" and the
        // attribute text " color=red".
        while (nameEnd < body.length() && !Character.isWhitespace(body.charAt(nameEnd))) {
            nameEnd++;
        }
        String tag = body.substring(0, nameEnd).toLowerCase(Locale.US);
        AttributesImpl attributes = new AttributesImpl();
        Matcher m = ATTR.matcher(body.substring(nameEnd));
        // Names are lowercased and values entity-decoded; an attribute without a value gets "".
        while (m.find()) {
            String value = m.group(2);
            if (value == null) {
                value = "";
            } else if (value.startsWith("\"") || value.startsWith("'")) {
                value = value.substring(1, value.length() - 1);
            }
            String name = m.group(1).toLowerCase(Locale.US);
            attributes.addAttribute("", name, name, "CDATA", decodeEntities(value));
        }

        if (tag.equals("br")) {
            // </br> adds nothing.
            if (!closing) {
                out.append('\n');
            }
            return;
        }
        if (tag.equals("p") || tag.equals("div")) {
            // Opening and closing p or div add at most one newline and none at the very start. For
            // example, <p>a</p><p>b</p> gives "a\nb\n".
            if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                out.append('\n');
            }
            return;
        }
        if (tag.equals("img")) {
            // Only the opening img tag counts; </img> is ignored.
            if (!closing) {
                addImage(out, attributes.getValue("src"), imageGetter);
            }
            return;
        }
        if (isStyleTag(tag)) {
            if (!closing) {
                // The entry records where styled text begins. A self-closing style such as <b/>
                // closes at once over no text, so it gets no span.
                open.add(new Object[]{tag, out.length(), attributes});
                if (selfClosing) {
                    closeStyle(out, open, tag);
                }
            } else {
                closeStyle(out, open, tag);
            }
            return;
        }
        // Without a handler, an unknown tag leaves no trace except its inner text.
        if (tagHandler != null) {
            tagHandler.handleTag(!closing, tag, out, attributes);
            if (selfClosing && !closing) {
                tagHandler.handleTag(false, tag, out, attributes);
            }
        }
    }

    private static boolean isStyleTag(String tag) {
        return tag.equals("b") || tag.equals("strong") || tag.equals("i") || tag.equals("em")
                || tag.equals("u") || tag.equals("font");
    }

    private static void closeStyle(SpannableStringBuilder out, List<Object[]> open, String tag) {
        // The search starts from the newest entry, so nested same tags pair innermost first: in
        // <b>x<b>y</b>z</b> the first </b> closes over "y". A closing tag with no open match does
        // nothing.
        for (int k = open.size() - 1; k >= 0; k--) {
            Object[] entry = open.get(k);
            if (!tag.equals(entry[0])) {
                continue;
            }
            open.remove(k);
            int start = (Integer) entry[1];
            int end = out.length();
            // The entry is already removed, so an empty range is simply dropped.
            if (start == end) {
                return;
            }
            Object span = null;
            if (tag.equals("b") || tag.equals("strong")) {
                span = new StyleSpan(Typeface.BOLD);
            } else if (tag.equals("i") || tag.equals("em")) {
                span = new StyleSpan(Typeface.ITALIC);
            } else if (tag.equals("u")) {
                span = new UnderlineSpan();
            } else {
                String color = ((Attributes) entry[2]).getValue("color");
                if (color != null) {
                    try {
                        // Color.parseColor accepts forms like "#RRGGBB", "#AARRGGBB" and named
                        // colors. A value it rejects leaves the text unstyled.
                        span = new ForegroundColorSpan(Color.parseColor(color.trim()));
                    } catch (IllegalArgumentException ignore) {
                    }
                }
            }
            if (span != null) {
                // Exclusive on both ends, so text appended after the close is not covered.
                out.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return;
        }
    }

    private static void addImage(SpannableStringBuilder out, String src, Html.ImageGetter imageGetter) {
        // An image needs both a getter and a src; a null drawable from the getter also adds
        // nothing.
        if (imageGetter == null || src == null) {
            return;
        }
        Drawable d = imageGetter.getDrawable(src);
        if (d == null) {
            return;
        }
        int start = out.length();
        // One object replacement character holds the place that the ImageSpan draws over, with src
        // kept as the span's source.
        out.append('\uFFFC');
        out.setSpan(new ImageSpan(d, src), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static void appendText(SpannableStringBuilder out, String raw) {
        StringBuilder sb = new StringBuilder();
        // Starting as "already a space" when the output ends in a space or newline keeps
        // whitespace from doubling across tags. For example, "a <b> b</b>" gives "a b", while
        // leading whitespace at the very start still yields one space.
        boolean lastSpace = out.length() > 0 && (out.charAt(out.length() - 1) == ' ' || out.charAt(out.length() - 1) == '\n');
        for (int k = 0; k < raw.length(); k++) {
            char ch = raw.charAt(k);
            if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
                if (!lastSpace) {
                    sb.append(' ');
                    lastSpace = true;
                }
            } else {
                sb.append(ch);
                lastSpace = false;
            }
        }
        // Decoding comes after collapsing, so spaces from entities such as &nbsp; or &#32; are
        // never merged.
        out.append(decodeEntities(sb.toString()));
    }

    private static String decodeEntities(String text) {
        // Text with no '&' is returned unchanged.
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        int k = 0;
        while (k < text.length()) {
            char ch = text.charAt(k);
            int semi = ch == '&' ? text.indexOf(';', k) : -1;
            // A candidate entity needs a ';' within 10 characters after the '&'. For "&amp;", semi
            // - k is 4.
            if (semi > k && semi - k <= 10) {
                String name = text.substring(k + 1, semi);
                String decoded = decodeEntity(name);
                if (decoded != null) {
                    sb.append(decoded);
                    k = semi + 1;
                    continue;
                }
            }
            // A bare '&' or an unknown name is kept literally, one character at a time. For
            // example, "a & b;" keeps its '&', because " b" is not a known name.
            sb.append(ch);
            k++;
        }
        return sb.toString();
    }

    private static String decodeEntity(String name) {
        switch (name) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "nbsp":
                return "\u00A0";
            case "yen":
                return "\u00A5";
            default:
                break;
        }
        try {
            // Numeric forms: "#65" and "#x41" both give "A".
            if (name.startsWith("#x") || name.startsWith("#X")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            }
            if (name.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(1))));
            }
        } catch (IllegalArgumentException ignore) {
        }
        return null;
    }
}
