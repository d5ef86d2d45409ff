package com.telnevex.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pinyin asset read as the table search reads it: one 6-byte record per character. */
@RunWith(RobolectricTestRunner.class)
public class PinyinUtilTest {

    @Test
    public void namesTurnIntoPinyinAndInitials() {
        assertEquals("mdt", PinyinUtil.toPinyinInitial("牡丹厅"));
        assertEquals("v01 fu rong ting", PinyinUtil.toPinyin("V01芙蓉厅"));
        assertEquals("lv", PinyinUtil.toPinyin("绿"));
        assertTrue(PinyinUtil.contains(PinyinUtil.toPinyin("芙蓉厅"), "furong"));
    }
}
