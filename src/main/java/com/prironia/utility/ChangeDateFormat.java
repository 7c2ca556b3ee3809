/*
 * Converts between the date shapes the app handles: epoch numbers are formatted directly, and date
 * strings are parsed with one pattern and rewritten with another. Some epoch methods take
 * milliseconds and others take seconds that they multiply by 1000. Each method is static and
 * builds its own SimpleDateFormat and Calendar, so calls share no state and need no order. Apart
 * from getYearBetweenTwoDate, each method that parses one string into another starts its Calendar
 * at the current moment and overwrites it only when parsing succeeds. Text that fails to parse
 * therefore yields the present date or time in the output pattern, while the two methods returning
 * long yield 0.
 */
package com.prironia.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Static helpers that turn epoch values or date strings into display strings. Every formatter is
 * built per call with Locale.US, so month and day names stay English whatever the device locale
 * (getDateFromDateTimePortugues alone writes Portuguese ones), and times use the device default
 * time zone.
 */
public class ChangeDateFormat {

    /**
     * Reads the string as epoch milliseconds. Long.parseLong throws NumberFormatException on null
     * or non-numeric text, and nothing in this method catches it, so the exception reaches the
     * caller.
     */
    public static String getDate(String milliSeconds) {
        // Create a DateFormatter object for displaying date in specified format.
        long milli = Long.parseLong(milliSeconds);
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milli);
        // EEE gives the three-letter English weekday and MMM the three-letter month, such as Thu
        // and Jan.
        return formatter.format(calendar.getTime());
    }

    /**
     * Moves a dashed day-month-year string with the month spelled out into year-month-day order,
     * writing the month as two digits.
     */
    public static String getYYYYMMDD_from_DDMMMYYYY(String sDate) {

        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MMMM-yyyy", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        try {
            // On a ParseException the stack trace is printed and the calendar keeps the current
            // time, so the method returns the current date instead of failing.
            Date date = inputFormat.parse(sDate);
            calendar.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputFormat.format(calendar.getTime());
    }

    /**
     * Same milliseconds input and exception behaviour as getDate, but the output has no weekday
     * and no comma.
     */
    public static String getDate2(String milliSeconds) {
        // Create a DateFormatter object for displaying date in specified format.
        long milli = Long.parseLong(milliSeconds);
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.US);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milli);
        return formatter.format(calendar.getTime());
    }

    /**
     * Writes the time of day on the 12-hour clock with an English AM or PM marker from aa, so
     * 14:05 becomes "02:05 PM"; noon and midnight both show the hour as 12.
     */
    public static String getTime(String milliSeconds) {
        // Create a DateFormatter object for displaying date in specified format.
        long milli = Long.parseLong(milliSeconds);
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm aa", Locale.US);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milli);
        return formatter.format(calendar.getTime());
    }

    /**
     * kk counts hours from 1 to 24, so a moment at 00:15:30 prints as "24:15:30" while 13:00
     * prints as "13:00:00"; HH would print 00 for the first.
     */
    public static String getTimeIn24(String milliSeconds) {
        // Create a DateFormatter object for displaying date in specified format.
        long milli = Long.parseLong(milliSeconds);
        SimpleDateFormat formatter = new SimpleDateFormat("kk:mm:ss", Locale.US);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milli);
        return formatter.format(calendar.getTime());
    }

    /**
     * Parses a year-month-day string to the epoch milliseconds of the start of that day in the
     * device time zone; unparsable text returns 0.
     */
    public static long getDateInMili(String sDate) {

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        long milDate = 0;

        try {
            Date date = inputFormat.parse(sDate);
            milDate = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return milDate;

    }

    /**
     * The input must hold the whole date and time for the parse to succeed, but only the month,
     * day and two-digit year reach the output, separated by slashes.
     */
    public static String getCreateDate(String dateTime) {

        // yy reads a two-digit year, which SimpleDateFormat places within the span from 80 years
        // before to 20 years after the moment the formatter is created.
        SimpleDateFormat ymdFormat = new SimpleDateFormat("yy-MM-dd kk:mm:ss", Locale.US);

        SimpleDateFormat outputFormat = new SimpleDateFormat("MM/dd/yy", Locale.US);


        Calendar calendar = Calendar.getInstance();
        try {
            Date date = ymdFormat.parse(dateTime);
            calendar.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }


        return outputFormat.format(calendar.getTime());
    }


    /**
     * Rewrites a dashed day-month-year string with a numeric month as year-month-day;
     * getDateDDMMYYYY does the reverse.
     */
    public static String getDateYYYYMMDD(String date) {

        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);


        Calendar calendar = Calendar.getInstance();
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing: day 32 of month 01 comes out as day 01 of month 02.
            Date dd = inputFormat.parse(date);
            calendar.setTimeInMillis(dd.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }


        return outputFormat.format(calendar.getTime());
    }

    /**
     * Reverse of getDateYYYYMMDD: year-month-day goes in and dashed day-month-year comes out, and
     * a failed parse again yields the current date.
     */
    public static String getDateDDMMYYYY(String date) {

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);


        Calendar calendar = Calendar.getInstance();
        try {
            Date dd = inputFormat.parse(date);
            calendar.setTimeInMillis(dd.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }


        return outputFormat.format(calendar.getTime());
    }

    /**
     * Returns only the three-letter English weekday of the epoch-millisecond value, such as "Mon".
     */
    public static String getDay(String milliSeconds) {
        // Create a DateFormatter object for displaying date in specified format.
        long milli = Long.parseLong(milliSeconds);
        SimpleDateFormat formatter = new SimpleDateFormat("EEE", Locale.US);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milli);
        return formatter.format(calendar.getTime());
    }

    /**
     * The whole date and time must parse, but only the short English month, the day and the year
     * appear in the output, with a comma before the year.
     */
    public static String getDateFromDateTime(String dateTime) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = inputFormat.parse(dateTime);
            calendar.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputFormat.format(calendar.getTime());
    }

    /**
     * Takes the same input as getDateFromDateTime but drops the year, leaving the short month and
     * the two-digit day.
     */
    public static String getMonthAndDate(String dateTime) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = inputFormat.parse(dateTime);
            calendar.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputFormat.format(calendar.getTime());
    }

    /**
     * Keeps only the time part and writes it on the 12-hour clock, so a time of 18:30:00 gives
     * "06:30 PM".
     */
    public static String getTimeFromDateTime(String dateTime) {
        // Input hours are read on the 24-hour clock, from 00 to 23.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = inputFormat.parse(dateTime);
            calendar.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputFormat.format(calendar.getTime());
    }

    /**
     * Parses a year-month-day string and writes the day, the short English month and the
     * four-digit year, separated by spaces.
     */
    public static String getDateMonthFromDate(String sDate) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = inputFormat.parse(sDate);
            calendar.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputFormat.format(calendar.getTime());
    }

    /**
     * Puts the date and the 12-hour time in one string with a comma before the time; an input time
     * of 00:45:00 comes out as "12:45 AM".
     */
    public static String getNewDateTimeFromDateTime(String dateTime) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm aa", Locale.US);
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = inputFormat.parse(dateTime);
            calendar.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputFormat.format(calendar.getTime());
    }

    /**
     * Like getDateMonthFromDate but with a comma after the month, the same shape getDateFromSec
     * writes.
     */
    public static String getNewDateTimeFromDate(String sDate) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM, yyyy", Locale.US);
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = inputFormat.parse(sDate);
            calendar.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputFormat.format(calendar.getTime());
    }


    /**
     * The value is epoch seconds, scaled by 1000 before use, so "1500" becomes 1500000 ms. Java
     * long multiplication does not check for overflow, so values above Long.MAX_VALUE / 1000 wrap
     * around silently.
     */
    public static String getDateFromMili(String seconds) {
        // Create a DateFormatter object for displaying date in specified format.

        long milli = Long.parseLong(seconds) * 1000;

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milli);
        return formatter.format(calendar.getTime());
    }


    /**
     * Same seconds input as getDateFromMili, but written month first, as month/day/year.
     */
    public static String getDateFromMilisecondNew(String seconds) {
        // Create a DateFormatter object for displaying date in specified format.

        long milli = Long.parseLong(seconds) * 1000;

        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milli);
        return formatter.format(calendar.getTime());
    }

    /**
     * The parameter holds seconds, for example "1" becomes 1000 ms.
     */
    public static String getDateFromSec(String seconds) {

        long sec = Long.parseLong(seconds);

        long milli = sec * 1000;

        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM, yyyy", Locale.US);


        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milli);

        return outputFormat.format(calendar.getTime());
    }

    /**
     * Scales seconds to milliseconds as getDateFromSec does, then follows the date with the
     * 12-hour time and its AM/PM marker.
     */
    public static String getDateTimeFromSec(String seconds) {

        long sec = Long.parseLong(seconds);

        long milli = sec * 1000;

        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM, yyyy, hh:mm aa", Locale.US);


        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milli);

        return outputFormat.format(calendar.getTime());
    }

    /**
     * Parses the month/day/year shape that getDateFromMilisecondNew writes into epoch milliseconds
     * for the start of that day in the device zone; a parse failure returns 0.
     */
    public static long getMilliSecFromDate(String date) {

        SimpleDateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        long milDate = 0;

        try {
            Date dd = inputFormat.parse(date);
            milDate = dd.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return milDate;

    }

    /**
     * The input is read with English rules and the output uses the pt-PT locale, so only the month
     * abbreviation changes language. The output hh has no AM/PM marker, so 15:00 and 03:00 both
     * print the hour as 03.
     */
    public static String getDateFromDateTimePortugues(String dateTime) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
        Locale locale = new Locale("pt", "PT");
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy hh:mm", locale);
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = inputFormat.parse(dateTime);
            calendar.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputFormat.format(calendar.getTime());
    }

    /**
     * Reads a 24-hour time with seconds and writes it on the 12-hour clock, so "14:05:00" becomes
     * "02:05 PM". The date fields default to the start of the epoch and never reach the output.
     */
    public static String getTimeForamteHHMMA(String time) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = inputFormat.parse(time);
            calendar.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputFormat.format(calendar.getTime());
    }

    /**
     * Writes a year-month-day string in the short English month, day and year shape with a comma,
     * the same output as getDateFromDateTime but from a date-only input.
     */
    public static String getDateTimeMonthAM(String sDate) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = inputFormat.parse(sDate);
            calendar.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputFormat.format(calendar.getTime());
    }


    /**
     * Subtracts year numbers only and ignores month and day, so if the birthday falls later in the
     * year than today, the result is one more than the years completed. For example, a birth year
     * 30 below the current one gives "30" on any day of the current year.
     */
    public static String getYearBetweenTwoDate(String birthDate) {
        Date date = null;
        int year = 0, currentYear = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        Calendar calendar = Calendar.getInstance();
        try {
            date = sdf.parse(birthDate);
            currentYear = calendar.get(Calendar.YEAR);
            System.out.println("year current:- " + currentYear);
            year = Integer.parseInt(yearFormat.format(date));
            System.out.println("year:- " + year);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If parsing failed, both years are still 0, so the result is "0".
        return "" + (currentYear - year);
    }

    /**
     * Uses the same patterns and behaves the same as getTimeForamteHHMMA.
     */
    public static String getNewTimeTwlveHrFormat(String time) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm aa", Locale.US);


        Calendar calendar = Calendar.getInstance();
        try {
            Date date = inputFormat.parse(time);
            calendar.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputFormat.format(calendar.getTime());
    }

    /**
     * Adds the given number of days to the current moment and keeps the time of day; a negative
     * count moves back. Calendar.add handles rollover, so adding 1 on the last day of a month
     * lands on day 1 of the next month. This formatter uses the default locale, not Locale.US.
     */
    public static String getFutureDate(int day) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = new GregorianCalendar();
        c.add(Calendar.DATE, day);
        Date date = c.getTime();
        return format.format(date);

    }

    /**
     * Parses the input the same way as getDateFromDateTime, but puts the day first and writes no
     * comma.
     */
    public static String getHistory(String dateTime){
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = inputFormat.parse(dateTime);
            calendar.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputFormat.format(calendar.getTime());
    }

}
