package com.telrator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Texts of times and counts: the stopwatch reading, scale and cursor labels, dates of saved results and the
 * frames left to record.
 */
public class StringFunctions {

    /**
     * Minutes and seconds (hours only when there are any) with Digits digits of the second after the point,
     * cut and not rounded, as a stopwatch shows them. For example 61234 ms with 2 digits gives "1:01.23".
     */
    public static String MillisecondsToString(long Milliseconds, int Digits) {
        // Integer division drops the milliseconds here. Hours show from 3600 s on: for example
        // 3605000 ms gives "1:00:05".
        long Seconds = Milliseconds / 1000;
        String s;
        if (Seconds >= 3600)
            s = String.format(Locale.US, "%d:%02d:%02d", Seconds / 3600, Seconds / 60 % 60, Seconds % 60);
        else
            s = String.format(Locale.US, "%d:%02d", Seconds / 60, Seconds % 60);
        if (Digits > 0)
            s = s + "." + String.format(Locale.US, "%03d", Milliseconds % 1000).substring(0, Math.min(Digits, 3));
        return s;
    }

    public static String MillisecondsToDatetime(long Milliseconds) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // uses the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(Milliseconds));
    }

    /**
     * The frames still left to record, never below zero.
     */
    public static String RemainingFramesTime(int MaxFramesCount, int FrameCounter) {
        return String.valueOf(Math.max(MaxFramesCount - FrameCounter, 0));
    }
}
