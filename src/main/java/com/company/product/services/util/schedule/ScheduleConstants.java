package com.company.product.services.util.schedule;

import com.company.product.utils.CollectionUtils;

import java.util.Set;

/**
 * Schedule constants
 */
public class ScheduleConstants {
    /**
     * This value is added to days masks to specify all 7 days of week.
     */
    public static final int DAY_MASK_ALL = 127; // 01111111 - all days selected
    /**
     * This value is added to days masks to specify all weekdays (Mon-Fri) of week.
     */
    public static final int DAY_MASK_WEEKDAYS = 31; // 00011111
    /**
     * This value is added to days masks to specify all weekend (Sat-Sun) of week.
     */
    public static final int DAY_MASK_WEEKENDS = ScheduleConstants.DAY_MASK_ALL - ScheduleConstants.DAY_MASK_WEEKDAYS; // 01100000

    /**
     * Constant to use in {@link Schedule#everyEachMonth}. It is also acceptable to use {@link MonthlyEveryType#DAY}.
     */
    public static final int EVERY_EACH_MONTH = 0;//treat as 1-st or 2-nd, 3-rd, day...
    /**
     * Constant to use in {@link Schedule#everyEachMonth}. It is also acceptable to use {@link MonthlyEveryType#LAST}.
     */
    public static final int LAST_OF_MONTH = 4;
    /**
     * Shown as the grace period in the missed-run warning; runs are counted as on time only within
     * one minute of now.
     */
    public static final int GRACE_PERIOD = 1;
    /**
     * {@link Schedule#everyMonthNo} value to set default (largest) month day number.
     */
    public static final int LAST_DAY_OF_MONTH = 0;
    /**
     * Maximum attempts in next run date calculation to figure out next schedule date.
     */
    public static final int MAX_RECALC_ATTEMPTS = 24;
    /**
     * Maximum attempts, a day each, in next run date calculation to figure out next schedule date.
     */
    public static final int MAX_RECALC_ATTEMPTS2 = 365;
    /**
     * Maximum days in next run date calculation to figure out next schedule date.
     */
    public static final int MAX_RECALC_DAYS = 3660; // about 10 years
    /**
     * Common null value
     */
    public static final int NULL_VALUE = -1;

    /**
     * Schedule types. See {@link Schedule#schedule}
     */
    public enum ScheduleType {
        /**
         * Only PERIODICALLY, DAILY and MONTHLY_YEARLY are listed in HAVE_NEXT_RUN.
         */
        DAILY, PERIODICALLY, NONE, MONTHLY_YEARLY, TRIGGER, WEEKLY, MONTHLY, YEARLY
    }


    public static final int MIN_EVERY = 1;
    public static final int MAX_EVERY_SECOND = 86400;
    public static final int MAX_EVERY_MINUTE = 1440;
    public static final int MAX_EVERY_HOUR = 24;
    public static final int MAX_EVERY_DAY = 9999;
    public static final int MAX_EVERY_WEEKS = 59;
    public static final int MAX_EVERY_MONTHS = 12;

    public enum EveryType {
        MINUTE, HOUR, SECOND, DAY
    }

    public static final String TIMEZONE_AUTOMATIC_DETECTION = "AUTOMATIC_DETECTION";

    /**
     * Specifies days of weeks setup for daily schedule.
     */
    public enum DAY_MASK {
        /**
         * Each day is one bit, so masks combine with OR. For example MON|WED = 1|4 = 5, and all
         * seven days add up to DAY_MASK_ALL = 127.
         */
        MON(1), // 00000001
        TUE(1 << 1), // 00000010
        WED(1 << 2), // 00000100
        THU(1 << 3), // 00001000
        FRI(1 << 4), // 00010000
        SAT(1 << 5), // 00100000
        SUN(1 << 6); // 01000000
        private int value;

        private DAY_MASK(final int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Schedule types that have a next run date.
     */
    public static Set<ScheduleType> HAVE_NEXT_RUN = CollectionUtils.set(ScheduleType.PERIODICALLY,
            ScheduleType.DAILY, ScheduleType.MONTHLY_YEARLY);

    public enum FIRST_DAY_OF_WEEK {
        SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY,
        SATURDAY
    }

    public enum MonthlyEveryType {
        FIRST, SECOND, THIRD, FOURTH, LAST, DAY
    }
    
    public enum TriggerRunType {
        IMMEDIATELY, DELAYED
    }
    
    public enum TriggerEvent {
        RUN_SUCCESS, RUN_FAILURE, RUN_STOP;
    }
}
