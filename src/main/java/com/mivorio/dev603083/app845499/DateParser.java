/*
 * Tries each entry of PATTERNS in turn on the trimmed text and returns the first Date that parses,
 * so the order of the array decides which reading wins.
 */
package com.mivorio.dev603083.app845499;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates of feed items (RFC 822 as in RSS, or ISO 8601).
 */
public class DateParser {
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd"
    };

    /**
     * Returns null when the text matches none of the patterns.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            try {
                // Locale.US keeps English day and month names parsable in any device language.
                // parse(String) needs only a prefix of the text to match, so the bare date pattern
                // comes last; placed earlier, it would drop the time from a full timestamp.
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
