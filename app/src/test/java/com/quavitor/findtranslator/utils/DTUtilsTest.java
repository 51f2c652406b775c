package com.quavitor.findtranslator.utils;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

public class DTUtilsTest {

    @Test
    public void startDateStaysWithinThirtyDaysBeforeTheEnd() {
        assertEquals("2026-03-10", DTUtils.getStartDateByEnd("2026-03-10", "2026-03-20"));
        assertEquals("2026-03-20", DTUtils.getStartDateByEnd("2026-03-25", "2026-03-20"));
        assertEquals("2026-02-18", DTUtils.getStartDateByEnd("2026-01-01", "2026-03-20"));
    }

    @Test
    public void endDateStaysWithinThirtyDaysAfterTheStart() {
        assertEquals("2026-03-20", DTUtils.getEndDateByStart("2026-03-10", "2026-03-20"));
        assertEquals("2026-03-10", DTUtils.getEndDateByStart("2026-03-10", "2026-03-01"));
        assertEquals("2026-04-09", DTUtils.getEndDateByStart("2026-03-10", "2026-05-01"));
    }

    @Test
    public void earlierAndLaterOfTwoDates() {
        assertEquals("2026-03-01", DTUtils.getStartBeforeEnd("2026-03-05", "2026-03-01"));
        assertEquals("2026-03-05", DTUtils.getEndAfterStart("2026-03-05", "2026-03-01"));
    }

    @Test
    public void legalDateIsNotBefore2010NorAfterToday() {
        assertEquals("2010-03-05", DTUtils.getLegalDate(2001, 2, 5));
        Calendar today = Calendar.getInstance(Locale.CHINA);
        String expected = String.format("%d-%02d-%02d", today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        assertEquals(expected, DTUtils.getLegalDate(today.get(Calendar.YEAR) + 1, 0, 1));
    }

    @Test
    public void startOfDayAndLabels() {
        Calendar c = Calendar.getInstance(Locale.CHINA);
        c.set(2026, Calendar.MARCH, 5, 17, 42, 9);
        long start = DTUtils.getTimeMillisStartOfDay(c.getTimeInMillis());
        c.set(2026, Calendar.MARCH, 5, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        assertEquals(c.getTimeInMillis(), start);
        assertEquals("周四 3月5日", DTUtils.getDateString(start));
        assertEquals("2026/3/5", DTUtils.getFormatDate(start));
        assertEquals("", DTUtils.weekString(8));
    }
}
