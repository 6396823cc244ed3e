/*
 * Turns a duration in seconds into a short text of at most two units, with unit suffixes read from
 * string resources once in the constructor. format walks up from seconds through minutes, hours,
 * days, 30-day months and 12-month years, stopping at the first unit whose count stays under the
 * next limit; the precision flag only changes the under-an-hour results.
 */
package com.torlatra.atorrent.utils;

import android.content.Context;

import com.torlatra.torrent.prof.R;

public class DurationFormatter {
    public DurationFormatter(Context context, long durationSeconds) {
        this.context = context;
        this.durationSeconds = durationSeconds;
        secondUnit = context.getString(R.string.second_literal);
        minuteUnit = context.getString(R.string.minute_literal);
        hourUnit = context.getString(R.string.hour_literal);
        dayUnit = context.getString(R.string.day_literal);
        monthUnit = context.getString(R.string.month_literal);
        yearUnit = context.getString(R.string.year_literal);
    }

    private String twoDigits(long v) {
        return (v < 10) ? ("0" + v) : String.valueOf(v);
    }

    public String format(boolean precision) {
        if (durationSeconds < 60) {
            return precision ? ("< 1 " + minuteUnit)
                    : durationSeconds + secondUnit;
        }
        // Rounds to the nearest minute, so 89 seconds gives 1 and 90 gives 2; every branch from
        // hours up works from this rounded count.
        long result = Math.round((double) durationSeconds / 60L);
        if (result < 60) {
            // With precision the rounded minutes are shown alone; without it minutes and seconds
            // come from truncating division, so 125 seconds reads as 02 minutes 05 seconds.
            return precision 
                    ? (result + minuteUnit)
                            : (twoDigits(durationSeconds / 60) + minuteUnit
                                    + " " + twoDigits(durationSeconds % 60) + secondUnit);            
        }
        long minutes = result % 60;
        result = result / 60;
        if (result < 24) {
            return result + hourUnit + " " + twoDigits(minutes) + minuteUnit;
        }
        long hours = result % 24;
        result = result / 24;
        if (result < 30) {
            return result + dayUnit + " " + hours + hourUnit;
        }
        // Months are a flat 30 days and years 12 months: 400 days gives 10 spare days and 13
        // months, shown as 1 year 1 month.
        long days = result % 30;
        result = result / 30;
        return (result < 12) ? (result + monthUnit + " " + days + dayUnit)
        : (result / 12 + yearUnit + " " + result % 12 + monthUnit);
    }

    final Context context;
    final String secondUnit;
    final String minuteUnit;
    final String hourUnit;
    final String dayUnit;
    final String monthUnit;
    final String yearUnit;

    final long durationSeconds;
}
