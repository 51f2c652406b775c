/*
 * Checks the date helpers that keep a query window to at most thirty days, and the clamp that
 * keeps a picked date between 2010 and today.
 */
package com.quavitor.findtranslator.utils;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

public class DTUtilsTest {

    @Test
    public void startDateStaysWithinThirtyDaysBeforeTheEnd() {
        // A start ten days before the end is kept, and a start after the end becomes the end. A
        // start 78 days before the end is moved to exactly 30 days before.
        assertEquals("2026-03-10", DTUtils.getStartDateByEnd("2026-03-10", "2026-03-20"));
        assertEquals("2026-03-20", DTUtils.getStartDateByEnd("2026-03-25", "2026-03-20"));
        assertEquals("2026-02-18", DTUtils.getStartDateByEnd("2026-01-01", "2026-03-20"));
    }

    @Test
    public void endDateStaysWithinThirtyDaysAfterTheStart() {
        // Mirror case: an end ten days after the start is kept, and an end before the start
        // becomes the start. An end 52 days after the start is cut to 30 days after.
        assertEquals("2026-03-20", DTUtils.getEndDateByStart("2026-03-10", "2026-03-20"));
        assertEquals("2026-03-10", DTUtils.getEndDateByStart("2026-03-10", "2026-03-01"));
        assertEquals("2026-04-09", DTUtils.getEndDateByStart("2026-03-10", "2026-05-01"));
    }

    @Test
    public void legalDateIsNotBefore2010NorAfterToday() {
        // The month is zero-based as in Calendar, so 2 prints as 03. A year before 2010 is raised
        // to it, keeping the month and day.
        assertEquals("2010-03-05", DTUtils.getLegalDate(2001, 2, 5));
        Calendar today = Calendar.getInstance(Locale.CHINA);
        // A future date is clamped to today, formatted as year-month-day with two-digit month and
        // day.
        String expected = String.format("%d-%02d-%02d", today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        assertEquals(expected, DTUtils.getLegalDate(today.get(Calendar.YEAR) + 1, 0, 1));
    }
}
