/*
 * Normalises the text first, then tries each pattern in order and takes the first that consumes
 * the whole string.
 */
package com.mivorio.dev476632.app481810;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses an episode's date as a feed gives it: an RFC 822 date ("Tue, 05 Mar 2019 10:00:00
 * +0000" or with a zone name such as GMT), an ISO 8601 date or date-time, a year and month
 * ("2019-03") or a bare year ("2019").
 */
public final class DateParser {
    /**
     * Order matters: longer patterns come before their prefixes. A shorter pattern such as "yyyy"
     * would also parse the start of "2019-03", but parse rejects it, because the whole text must
     * be consumed.
     */
    private static final String[] FORMATS = {
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm z",
            "d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd",
            "yyyy-MM",
            "yyyy",
    };

    private DateParser() {
    }

    /**
     * Never null: text no format matches gives the epoch (1 January 1970 UTC).
     */
    public static Date parse(String text) {
        // The day name adds nothing, and feeds sometimes get it wrong, so it is dropped.
        String value = text.trim().replaceFirst("^[A-Za-z]{3},\\s*", "");
        // ISO 8601 writes UTC as "Z" and offsets as "+01:00"; the formats above read "+0100".
        if (value.matches("\\d{4}-\\d\\d-\\d\\dT.*")) {
            if (value.endsWith("Z")) {
                value = value.substring(0, value.length() - 1) + "+0000";
            } else if (value.matches(".*[+-]\\d\\d:\\d\\d")) {
                // Drops the colon from the offset: "2019-03-05T10:00:00+01:00" becomes
                // "2019-03-05T10:00:00+0100", which the "yyyy-MM-dd'T'HH:mm:ssZ" pattern reads.
                value = value.substring(0, value.length() - 3) + value.substring(value.length() - 2);
            }
        }
        for (String pattern : FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // With lenient parsing off, out-of-range fields such as month 13 fail instead of
            // rolling into the next year.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // A partial match is rejected: "d MMM yyyy" parses the start of "5 Mar 2019 10:00" but
            // stops at index 10, so the loop moves on.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        // Callers cannot tell a date that failed to parse from a real date at the epoch.
        return new Date(0);
    }
}
