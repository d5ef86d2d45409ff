package com.telnevex.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateUtilTest {

    @Test
    public void dayAndWeekDifferencesCountCalendarDaysNotHours() {
        String f = "yyyy-MM-dd HH:mm";
        // two minutes apart, but tomorrow: the reserve screen labels it 明天
        assertEquals(1, DateUtil.dayDiff(DateUtil.parse(f, "2026-12-17 23:59"), DateUtil.parse(f, "2026-12-18 00:01")));
        assertEquals(0, DateUtil.dayDiff(DateUtil.parse(f, "2026-12-17 00:01"), DateUtil.parse(f, "2026-12-17 23:59")));
        assertEquals(-1, DateUtil.dayDiff(DateUtil.parse(f, "2026-12-17 00:01"), DateUtil.parse(f, "2026-12-16 23:59")));
        // Sunday to the next Monday is next week (下周); Monday to Sunday is the same week (周)
        assertEquals(1, DateUtil.weekDiff(DateUtil.parse(f, "2026-12-20 12:00"), DateUtil.parse(f, "2026-12-21 12:00")));
        assertEquals(0, DateUtil.weekDiff(DateUtil.parse(f, "2026-12-14 12:00"), DateUtil.parse(f, "2026-12-20 12:00")));
        assertEquals(-2, DateUtil.weekDiff(DateUtil.parse(f, "2026-12-17 12:00"), DateUtil.parse(f, "2026-12-03 12:00")));
    }
}
