/*
 * Checks that the app's string resources load under Robolectric, and how PrintReplaceUtil fills
 * #{key} placeholders in a ReplaceText. A value narrower than the placeholder is padded out to its
 * width, and a wider one lengthens the line. replace returns false and leaves the text unchanged
 * when the key or the placeholder is absent.
 */
package com.telnevex.printer.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnevex.iorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrintReplaceUtilTest {

    @Test
    public void appResourcesAreLoaded() {
        assertEquals("iOrder", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }

    @Test
    public void placeholderKeepsItsWidthWithPaddingOnItsSides() {
        // "#{ 人数   }": key 4 columns wide plus 1 space left and 3 right = 8 columns.
        PrintReplaceUtil.ReplaceText text = new PrintReplaceUtil.ReplaceText("A#{ 人数   }B");
        assertTrue(PrintReplaceUtil.replace(text, "人数", "15"));
        // 6 spaces to share, 1/4 of the padding on the left: 1 left, 5 right.
        assertEquals("A 15     B", text.getText());
    }

    @Test
    public void widerValueGrowsTheLine() {
        PrintReplaceUtil.ReplaceText text = new PrintReplaceUtil.ReplaceText("#{桌号}|");
        assertTrue(PrintReplaceUtil.replace(text, "桌号", "A101-VIP"));
        // "#{桌号}" has no padding and is 4 columns wide; the 8-character value replaces it whole
        // and pushes "|" to the right.
        assertEquals("A101-VIP|", text.getText());
    }

    @Test
    public void missingKeyOrPlaceholderLeavesTextAlone() {
        PrintReplaceUtil.ReplaceText text = new PrintReplaceUtil.ReplaceText("桌号: 12");
        // The key appears in the text but no #{...} placeholder does, so nothing is replaced.
        assertFalse(PrintReplaceUtil.replace(text, "桌号", "5"));
        assertFalse(PrintReplaceUtil.replace(text, "人数", "5"));
        assertEquals("桌号: 12", text.getText());
    }
}
