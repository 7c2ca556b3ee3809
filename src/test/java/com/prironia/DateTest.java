/*
 * Checks the app's date helpers against a fixed phone clock, so each expected string is the same
 * on any machine. Before each test the default time zone is set to UTC, the locale to US and the
 * clock to NOW; after it, the saved zone and locale are put back. The DateHelper tests step back
 * from NOW to show where the output changes from a time to a weekday, then a month and day, then a
 * full date. The ChangeDateFormat tests cover epoch inputs, each input pattern, noon in 12-hour
 * form, what a parse failure returns, year counting and a Portuguese month.
 */
package com.prironia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.prironia.utility.ChangeDateFormat;
import com.prironia.utility.DateHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The date helpers. DateHelper reads the phone's clock, which these tests set (the helpers'
 * package is instrumented for that); the time zone and the default locale are pinned.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.prironia.utility")
public class DateTest {
    /** Wednesday 18 March 2026, 15:00 UTC. */
    private static final long NOW = 1773846000000L;
    private static final long HOUR = 3600000L;
    /**
     * DAY is 86,400,000 ms, which is what getDateInMili must return for 1970-01-02 at UTC
     * midnight.
     */
    private static final long DAY = 24 * HOUR;
    /**
     * The previous defaults, kept so that unpin can restore them for later tests in the same JVM.
     */
    private TimeZone zone;
    private Locale locale;

    @Before
    public void pin() {
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        // With UTC, NOW reads 15:00, so NOW - 6 h formats as 09:00 AM; US gives English month and
        // weekday names and AM/PM markers.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
        // DateHelper measures each date's distance from this clock value.
        SystemClock.setCurrentTimeMillis(NOW);
    }

    @After
    public void unpin() {
        // This runs even when a test fails, so the pinned zone and locale never leak into later
        // tests.
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    private static String formatted(long millis) {
        // The second constructor argument is null in both helpers.
        return new DateHelper(new Date(millis), null).getFormatteddate();
    }

    private static String message(long millis) {
        return new DateHelper(new Date(millis), null).messageFormat();
    }

    @Test
    public void formattedDateGoesFromTimeToWeekdayToDate() {
        // NOW - 6 h is the same day, so only the time shows. NOW - 1 day (Tue 17 Mar) and NOW - 7
        // days (Wed 11 Mar) show a weekday. NOW - 8 days (10 Mar) shows month and day. NOW - 78
        // days (30 Dec 2025) falls in another year, so the year is added.
        assertEquals("09:00 AM", formatted(NOW - 6 * HOUR));
        assertEquals("Tuesday", formatted(NOW - DAY));
        assertEquals("Wednesday", formatted(NOW - 7 * DAY));
        assertEquals("Mar 10", formatted(NOW - 8 * DAY));
        assertEquals("Feb 25", formatted(NOW - 21 * DAY));
        assertEquals("Dec 30, 2025", formatted(NOW - 78 * DAY));
        // A date later on the same day also shows only the time.
        assertEquals("04:00 PM", formatted(NOW + HOUR));
    }

    @Test
    public void messageFormatNamesNoWeekday() {
        assertEquals("09:00 AM", message(NOW - 6 * HOUR));
        // Unlike getFormatteddate, yesterday shows as a month and day instead of a weekday.
        assertEquals("Mar 17", message(NOW - DAY));
        assertEquals("Feb 25", message(NOW - 21 * DAY));
        assertEquals("Dec 30, 2025", message(NOW - 78 * DAY));
        assertEquals("04:00 PM", message(NOW + HOUR));
    }

    @Test
    public void epochValuesAreMillisecondsOrSeconds() {
        assertEquals("Thu, 01 Jan 1970", ChangeDateFormat.getDate("0"));
        // Midnight is written as 24:00:00, not 00:00:00.
        assertEquals("24:00:00", ChangeDateFormat.getTimeIn24("0"));
        // 86400 gives 2 Jan 1970 in both calls, so both read it as seconds: 86400 s is one day.
        // The first prints day before month and the second month before day.
        assertEquals("02/01/1970", ChangeDateFormat.getDateFromMili("86400"));
        assertEquals("01/02/1970", ChangeDateFormat.getDateFromMilisecondNew("86400"));
    }

    @Test
    public void eachInputPatternIsRead() {
        assertEquals("2020-01-05", ChangeDateFormat.getYYYYMMDD_from_DDMMMYYYY("05-January-2020"));
        assertEquals(DAY, ChangeDateFormat.getDateInMili("1970-01-02"));
        // The input is read as year-month-day with a two-digit year and printed as month/day/year,
        // so 20-03-15 becomes 03/15/20.
        assertEquals("03/15/20", ChangeDateFormat.getCreateDate("20-03-15 14:30:00"));
        assertEquals("18 Mar 2026, 01:05 PM", ChangeDateFormat.getNewDateTimeFromDateTime("2026-03-18 13:05:00"));
        assertEquals("01:05 AM", ChangeDateFormat.getTimeForamteHHMMA("01:05:00"));
        assertEquals(DAY, ChangeDateFormat.getMilliSecFromDate("01/02/1970"));
        // A round trip: the result of getDateYYYYMMDD is fed back through getDateDDMMYYYY and must
        // give the original string.
        assertEquals("18-03-2026", ChangeDateFormat.getDateDDMMYYYY(ChangeDateFormat.getDateYYYYMMDD("18-03-2026")));
    }

    @Test
    public void twentyFourHourNoonStaysInThePm() {
        // Hour 12 of a 24-hour input must stay 12 PM and not turn into 12 AM or 00.
        assertEquals("12:30 PM", ChangeDateFormat.getTimeFromDateTime("2026-03-18 12:30:00"));
        assertEquals("18 Mar 2026, 12:30 PM", ChangeDateFormat.getNewDateTimeFromDateTime("2026-03-18 12:30:00"));
        assertEquals("12:30 PM", ChangeDateFormat.getTimeForamteHHMMA("12:30:00"));
        assertEquals("12:30 PM", ChangeDateFormat.getNewTimeTwlveHrFormat("12:30:00"));
    }

    @Test
    public void aParseFailureGivesTodayOrZero() {
        // On a string that cannot be parsed, this helper returns the current date in yyyy-MM-dd
        // form instead.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()),
                ChangeDateFormat.getYYYYMMDD_from_DDMMMYYYY("not a date"));
        // The millisecond helpers return 0 on a parse failure, and getYearBetweenTwoDate returns
        // "0".
        assertEquals(0, ChangeDateFormat.getDateInMili("not a date"));
        assertEquals(0, ChangeDateFormat.getMilliSecFromDate("not a date"));
        assertEquals("0", ChangeDateFormat.getYearBetweenTwoDate("not a date"));
    }

    @Test
    public void yearsBetweenCountCalendarYears() {
        // Only calendar years are subtracted. In 2026, 2000-12-31 gives 26, although before 31
        // December only 25 whole years have passed.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2000),
                ChangeDateFormat.getYearBetweenTwoDate("2000-12-31"));
    }

    @Test
    public void thePortugueseDateHasAPortugueseMonth() {
        // The month is Portuguese even though the default locale is US, so this helper must use
        // its own locale; only the prefix is checked.
        assertTrue(ChangeDateFormat.getDateFromDateTimePortugues("2026-02-18 01:05:00").startsWith("18 fev"));
    }
}
