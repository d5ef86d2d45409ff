/*
 * Checks that amounts become spoken text made of digits and unit characters. A zero between units
 * is kept and trailing zeros are dropped, so 10500 gives 1万05百.
 */
package com.telnevex.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.math.BigDecimal;

public class CreatePlaySoundTextUtilTest {

    @Test
    public void amountsAreSpokenWithChineseUnitsAndZeros() {
        // every character must be one of PayBillSoundPlayUtil's clips
        assertEquals("拾2", CreatePlaySoundTextUtil.toSoundPlayText("12"));
        // 1205.50 reads as 1千, 2百, then 0 for the empty tens, then 5, then .5.
        assertEquals("1千2百05.5", CreatePlaySoundTextUtil.toSoundPlayText(CreatePlaySoundTextUtil.toString(new BigDecimal("1205.50"))));
        assertEquals("1万05百", CreatePlaySoundTextUtil.toSoundPlayText("10500"));
        assertEquals("0.08", CreatePlaySoundTextUtil.toSoundPlayText("0.08"));
    }
}
