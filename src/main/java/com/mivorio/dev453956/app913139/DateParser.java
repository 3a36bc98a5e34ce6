package com.mivorio.dev453956.app913139;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates that podcast feeds give. */
public final class DateParser {
    /**
     * parse(String) accepts a match of the text's start, so the fuller forms come first; "yyyy"
     * last takes any text that begins with digits.
     */
    private static final String[] PATTERNS = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd", "yyyy"};

    private DateParser() {
    }

    /** An RSS date, an ISO date or a year; null when the text is none of these. */
    public static Date parse(String text) {
        for (String pattern : PATTERNS) {
            try {
                // A new formatter on each try because SimpleDateFormat is not thread-safe;
                // Locale.US reads English day and month names on any device.
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
