/*
 * Turns the gap between a start time and a given end time into a localized phrase: a count of
 * minutes, hours or days followed by "ago", a "just now" phrase, or, once the gap reaches a set
 * limit, the start time formatted as a timestamp. Builder collects the unit list, limit, timestamp
 * format and start time, and the constructor copies them and fills in defaults. formatTimeSpan
 * picks a unit with getBestInterval, divides the span by it and passes the count to generateSpan,
 * which builds the text from plural resources.
 */
package com.selbero.azimov.builders;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.util.DateUtil;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Generate strings like 4 hours ago, 4 hours ago based on long timestemp of time
 */
public class DateFormatter {

    private List<DateInterval> intervals;
    private DateFormat timeStampFormat = DateUtil.ISO_DATETIME_FORMAT;
    /**
     * Has no default, and getBestInterval reads its timeInMillis on every call, so the builder
     * must set it.
     */
    private DateInterval limitDateInterval;
    /**
     * The span is measured from this value, and timestamp output formats this value rather than
     * the end time.
     */
    private long startTimeOfSpan = 0;

    DateFormatter(Builder builder) {
        intervals = builder.intervals;
        limitDateInterval = builder.limitDateInterval;
        if (builder.timeStampFormat != null) {
            timeStampFormat = builder.timeStampFormat;
        }
        startTimeOfSpan =builder.startTimeOfSpan;
        if (intervals == null) {
            // The default holds every constant in declaration order, which is ascending duration,
            // as getBestInterval requires.
            intervals = Arrays.asList(DateInterval.values());
        }
    }

    public void setStartTimeOfSpan(long startTime) {
        startTimeOfSpan = startTime;
    }

    public String formatTimeSpan(long endTimeOfSpan) {
        long timeSpan = endTimeOfSpan - startTimeOfSpan;
        String formattedTimeSpan;
        DateInterval bestInterval = getBestInterval(timeSpan);
        if (bestInterval != DateInterval.TIMESTAMP) {
            // Integer division truncates, so 150 minutes with HOURS gives 2.
            int reduceTimeSpan = (int) getReduceTimeSpan(timeSpan, bestInterval);
            formattedTimeSpan = generateSpan(reduceTimeSpan, bestInterval);
        } else {
            formattedTimeSpan = generateTimeStamp();
        }
        return formattedTimeSpan;
    }

    private String generateTimeStamp() {
        return timeStampFormat.format(new Date(startTimeOfSpan));
    }

    private String generateSpan(int reduceTimeSpan, DateInterval bestInterval) {
        // The count both selects the plural form and fills the format argument.
        String quantity = Controller.getInstance().getResources().getQuantityString(bestInterval.pluralString, reduceTimeSpan, reduceTimeSpan);
        if (bestInterval != DateInterval.NOW) {
            quantity += " " + Controller.getInstance().getString(R.string.ago);
        }
        return quantity;
    }

    private long getReduceTimeSpan(long timeSpan, DateInterval bestInterval) {
        // NOW has timeInMillis 0, so it maps to 0 here instead of being used as a divisor.
        return bestInterval == null ? -1 : bestInterval == DateInterval.NOW ? 0 : timeSpan / bestInterval.timeInMillis;
    }

    /**
     * Walks the intervals in list order and keeps the last unit that fits at least twice into the
     * span. It stops at the first unit that does not fit twice, so the list must be ascending.
     * With limit DAYS, 90 minutes is 5,400,000 ms: MINUTES gives 90 and is kept, HOURS gives 1, so
     * MINUTES is returned. Spans under two minutes, and negative spans, stay NOW. Spans at or past
     * the limit become TIMESTAMP.
     */
    private DateInterval getBestInterval(long timeSpan) {
        DateInterval interval;
        if (timeSpan < ( limitDateInterval.timeInMillis  )) {
            interval = DateInterval.NOW;
            for (DateInterval interval1 : intervals) {
                if (interval1 != DateInterval.NOW && interval1 != DateInterval.TIMESTAMP) {
                    if (timeSpan/interval1.timeInMillis>1) {
                        interval = interval1;
                    } else {
                        return interval;
                    }
                }
            }
        } else {
            interval = DateInterval.TIMESTAMP;
        }
        return interval;
    }

    public static class Builder {

        private List<DateInterval> intervals;
        private DateInterval limitDateInterval;
        private DateFormat timeStampFormat;
        private long startTimeOfSpan;

        public Builder setDateIntervals(List<DateInterval> intervals) {
            this.intervals = intervals;
            return this;
        }

        public Builder setLimitDateInterval(DateInterval last) {
            this.limitDateInterval = last;
            return this;
        }

        public Builder setTimeStampFormat(DateFormat timeStampFormat) {
            this.timeStampFormat = timeStampFormat;
            return this;
        }

        public Builder setStartTimeOfSpan(long startTime) {
            startTimeOfSpan = startTime;
            return  this;
        }

        public  DateFormatter build() {
            return new DateFormatter(this);
        }

    }

    public enum DateInterval {

        NOW(0, R.plurals.just_now),
        MINUTES(1000 * 60, R.plurals.minutes),
        HOURS(1000 * 60 * 60, R.plurals.hours),
        DAYS(1000 * 60 * 60 * 24, R.plurals.days),
        /**
         * The -1 values mark TIMESTAMP as a non-unit; the loop skips it, so it is never used for
         * division or a resource lookup.
         */
        TIMESTAMP(-1, -1);


        private final long timeInMillis;
        private final int pluralString;

        DateInterval(long time, int purualString) {
            this.timeInMillis = time;
            pluralString = purualString;
        }
    }

}
