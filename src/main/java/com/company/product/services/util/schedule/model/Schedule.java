/*
 * Holds the settings of one schedule: its kind, time-of-day window, timezone, day mask, repeat
 * interval, monthly fields, trigger fields and run flags. Static factories build a fresh instance
 * through chained setters, each of which returns this, so a schedule is built and adjusted in one
 * expression. setEffectiveDate reads type and timezone when called, so it has to run after both
 * are set; every factory here calls it after them. getDayOfMonth turns the last-day marker into a
 * real day count using the current clock in the resolved timezone. equals and hashCode compare the
 * configuration but leave out the trigger fields and calculateFromNow.
 */
package com.company.product.services.util.schedule.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants.DAY_MASK;
import com.company.product.services.util.schedule.ScheduleConstants.EveryType;
import com.company.product.services.util.schedule.ScheduleConstants.MonthlyEveryType;
import com.company.product.services.util.schedule.ScheduleConstants.ScheduleType;
import com.company.product.services.util.schedule.ScheduleConstants.TriggerEvent;
import com.company.product.services.util.schedule.ScheduleConstants.TriggerRunType;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.TimeZoneIds;

import java.sql.Time;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Schedule{

	private String uuid;
	private String name;
	private DateTime referenceTime;
	private DateTime effectiveDate;
	private ScheduleType type;
	private Time startTime;
	private Time endTime;
	private EveryType everyType;
	private String timezone;
	/**
	 * Bit mask of selected days; maskToSet counts a day as selected only when all bits of its
	 * DAY_MASK value are present here.
	 */
	private Integer on;
	private Integer every;
	private String triggerItem;
	private Long triggerItemSchedule;
	private TriggerRunType triggerRunType;
	/**
	 * Nullable; clone copies the array, but the elements are shared because an array clone is
	 * shallow.
	 */
	private TriggerEvent[] triggerEvents;
	private MonthlyEveryType monthlyEveryType;
	private Integer dayOfWeek;
	private Integer dayOfMonth;
	private Integer month;
	/**
	 * Read through isSilent and, inverted, through canChat; beSilent and beChatty are the fluent
	 * switches.
	 */
	private boolean silent = false;
	private boolean calculateFromNow;
	private boolean runNow = false;
	private boolean runOnce = false;
	
	public Schedule() {
		this.calculateFromNow = false;
	}
	
	/**
	 * Copies every field directly instead of through the setters. As a result, effectiveDate is
	 * not truncated or shifted again, and the raw dayOfMonth keeps the last-day marker rather than
	 * a resolved count. The timezone is still passed through the same normalization the setter
	 * uses. A null input returns null.
	 */
	public static Schedule clone(Schedule schedule) {
		if(schedule==null)
			return null;
		Schedule result = new Schedule();
		result.uuid = schedule.uuid;
		result.name = schedule.name;
		result.type = schedule.type;
		// Time is mutable, so each schedule gets its own instance and changing the copy's start or
		// end does not reach the source.
		result.startTime = schedule.startTime != null ? (Time) schedule.startTime.clone() : null;
		result.endTime = schedule.endTime != null ? (Time) schedule.endTime.clone() : null;
		result.everyType = schedule.everyType;
		result.monthlyEveryType = schedule.monthlyEveryType;
		result.timezone = TimeZoneIds.normalize(schedule.timezone);
		result.on = schedule.on;
		result.every = schedule.every;
		
		result.dayOfMonth = schedule.dayOfMonth;
		result.dayOfWeek = schedule.dayOfWeek;
		result.month = schedule.month;
		
		result.runNow = schedule.runNow;
		result.silent = schedule.silent;
		result.runOnce = schedule.runOnce;
		result.triggerEvents = schedule.triggerEvents != null ? schedule.triggerEvents.clone() : null;
		result.triggerItem = schedule.triggerItem;
		result.triggerItemSchedule = schedule.triggerItemSchedule;
		result.triggerRunType = schedule.triggerRunType;
		
		result.referenceTime = schedule.referenceTime != null ? new DateTime(schedule.referenceTime) : null;
		result.effectiveDate = schedule.effectiveDate != null ? new DateTime(schedule.effectiveDate) : null;
		result.calculateFromNow = schedule.calculateFromNow;
		return result;
	}

	/**
	 * Generates a random UUID, leaves the effective date null and repeats every 1, through the
	 * overload chain below.
	 */
	public static Schedule createDaily(String name, Time start, @N Time end, String timezone, Integer on, DateTime lastRunDateTime){
		return createDaily(UUID.randomUUID().toString(), name, start, end, timezone, on, lastRunDateTime, null);
	}

	public static Schedule createDaily(String uuid, String name, Time start, @N Time end, String timezone, Integer on, DateTime lastRunDateTime){
		return createDaily(uuid, name, start, end, timezone, on, lastRunDateTime, null);
	}
	
	public static Schedule createDaily(String uuid, String name, Time start, @N Time end, String timezone, Integer on, DateTime lastRunDateTime, DateTime effectiveDate){
		return createDaily(uuid, name, start, end, timezone, on, lastRunDateTime, effectiveDate, 1);
	}

	/**
	 * Daily schedules carry no everyType. setEffectiveDate runs last, so the start of day is
	 * placed in the timezone resolved from DAILY and the given zone.
	 */
	public static Schedule createDaily(String uuid, String name, Time start, @N Time end, String timezone, Integer on, DateTime lastRunDateTime, DateTime effectiveDate, Integer every){
		return new Schedule()
				.setType(ScheduleType.DAILY)
				.setStartTime(start)
				.setEndTime(end)
				.setEveryType(null)
				.setTimezone(timezone)
				.setOn(on)
				.setEvery(every)
				.setName(name)
				.setReferenceTime(lastRunDateTime)
				.setUuid(uuid)
				.setEffectiveDate(effectiveDate);
	}

	/**
	 * Same build as createDaily, but typed WEEKLY and with the caller's everyType instead of null.
	 */
	public static Schedule createWeeklyScheduleRetention(String uuid, String name, Time start, @N Time end, String timezone,
			Integer on, DateTime lastRunDateTime, DateTime effectiveDate, Integer every, EveryType everyType) {
		return new Schedule()
				.setType(ScheduleType.WEEKLY)
				.setStartTime(start)
				.setEndTime(end)
				.setEveryType(everyType)
				.setTimezone(timezone)
				.setOn(on).
				setEvery(every)
				.setName(name)
				.setReferenceTime(lastRunDateTime)
				.setUuid(uuid)
				.setEffectiveDate(effectiveDate);
	}

	/**
	 * Adds the monthly fields after the effective date. This order is harmless because
	 * setEffectiveDate depends only on type and timezone, which are set earlier in the chain.
	 */
	public static Schedule createMonthlyScheduleRetention(String uuid, String name, Time start, @N Time end, String timezone,
			Integer on, DateTime lastRunDateTime, DateTime effectiveDate, Integer every, EveryType everyType, Integer dayOfWeek, 
			Integer dayOfMonth, Integer month, MonthlyEveryType monthlyEveryType ) {
		return new Schedule()
				.setType(ScheduleType.MONTHLY)
				.setStartTime(start)
				.setEndTime(end)
				.setEveryType(everyType)
				.setTimezone(timezone)
				.setOn(on).
				setEvery(every)
				.setName(name)
				.setReferenceTime(lastRunDateTime)
				.setUuid(uuid)
				.setEffectiveDate(effectiveDate)
				.setDayOfWeek(dayOfWeek)
				.setDayOfMonth(dayOfMonth)
				.setMonth(month)
				.setMonthlyEveryType(monthlyEveryType);
	}

	/**
	 * Creates a periodical schedule that runs on every day of the week, in the
	 *   default timezone.
	 */
	public static Schedule createPeriodical(String name, EveryType everyType, int every){
		return createPeriodical(UUID.randomUUID().toString(), name, everyType, every, null, null);
	}
	
	public static Schedule createPeriodical(UUID uuid, String name, EveryType everyType, int every){
		return createPeriodical(uuid.toString(), name, everyType, every, null, null);
	}
	public static Schedule createPeriodical(UUID uuid, String name, EveryType everyType, int every, DateTime referenceTime){
		return createPeriodical(uuid.toString(), name, everyType, every, referenceTime, null);
	}

	public static Schedule createPeriodical(String uuid, String name, EveryType everyType, int every, DateTime referenceTime){
		return createPeriodical(uuid, name, everyType, every, referenceTime, null);
	}

	/**
	 * Starts at midnight with no end time and selects every day through DAY_MASK_ALL. The timezone
	 * ID is taken from the default zone at the moment of the call, so later changes to the default
	 * do not affect this schedule.
	 */
	public static Schedule createPeriodical(String uuid, String name, EveryType everyType, int every, DateTime referenceTime, DateTime effectiveDate){
		return new Schedule()
				.setType(ScheduleType.PERIODICALLY)
				.setStartTime(new Time(0,0,0))
				.setEndTime(null)
				.setEveryType(everyType)
				.setTimezone(DatetimeUtils.getDefaultTimezone().getID())
				.setOn(ScheduleConstants.DAY_MASK_ALL)
				.setEvery(every)
				.setName(name)
				.setUuid(uuid)
				.setReferenceTime(referenceTime)
				.setEffectiveDate(effectiveDate);
	}

	/**
	 * Same as the previous overload, except the caller supplies the time of day and the timezone
	 * ID instead of midnight and the default zone.
	 */
	public static Schedule createPeriodical(String uuid, String name, EveryType everyType, int every, DateTime referenceTime, DateTime effectiveDate, Time time, String timezoneId){
		return new Schedule()
				.setType(ScheduleType.PERIODICALLY)
				.setStartTime(time)
				.setEndTime(null)
				.setEveryType(everyType)
				.setTimezone(timezoneId)
				.setOn(ScheduleConstants.DAY_MASK_ALL)
				.setEvery(every)
				.setName(name)
				.setUuid(uuid)
				.setReferenceTime(referenceTime)
				.setEffectiveDate(effectiveDate);
	}

	/**
	 * The result depends on the type as well as the stored zone, so it can differ from
	 * getTimezone; the effective-date and last-day logic all go through this resolution.
	 */
	public String resolveTimezone() {
		return ScheduleUtils.resolveTimezone(getType(), timezone);
	}

	/**
	 * Requires on to be non-null, because auto-unboxing would throw otherwise. The set holds enum
	 * ordinals, not mask values. For example, if on is the OR of the first and third DAY_MASK
	 * values, the result is {0, 2}.
	 */
	public Set<Integer> maskToSet(){
		Set<Integer> set = new HashSet<Integer>(7);
		for (DAY_MASK val : DAY_MASK.values())
			if ((on & val.getValue()) == val.getValue())
				set.add(val.ordinal());
		return set;
	}

	/**
	 * Holds every ordinal from 0 up to one less than the number of DAY_MASK constants, matching
	 * what maskToSet returns for a mask with all day bits set.
	 */
	public static Set<Integer> allDaysSet(){
		Set<Integer> set = new HashSet<Integer>(7);
		for (DAY_MASK val : DAY_MASK.values())
			set.add(val.ordinal());
		return set;
	}

	public Schedule beChatty() {
		this.silent = false;
		return this;
	}

	public Schedule beSilent() {
		this.silent = true;
		return this;
	}

	public Schedule calculateFromNow() {
		this.calculateFromNow = true;
		return this;
	}

	/*
	 * To verify the effective date we need to have the date in corresponding to
	 * the resolved timezone
	 */
	public DateTime getEffectiveDate() {
		if (this.effectiveDate == null) {
			return null;
		}
		// The conversion happens on each read, so the zone follows the current type and timezone,
		// not the ones in force when the date was stored. The instant itself is unchanged; only
		// the zone it is shown in changes.
		return this.effectiveDate
				.toDateTime(DatetimeUtils.toDateTimeZone(ScheduleUtils.resolveTimezone(getType(), this.timezone)));
	}

	/*
	 * Keep the day, month, year with the resolved timezone. We can check the
	 * day/month/year with the date time left in the resolved timezone
	 */
	public Schedule setEffectiveDate(DateTime effectiveDate) {
		if (effectiveDate != null) {
			DateTimeZone tzs = DatetimeUtils.toDateTimeZone(ScheduleUtils.resolveTimezone(getType(), this.timezone));
			// First cuts the input to the start of its day in the input's own zone, then keeps
			// those local fields but moves them to the resolved zone. This changes the instant:
			// 15:30 on some day in UTC+2 becomes midnight of that same calendar date in the
			// resolved zone. A null argument leaves the stored value in place, so clearing
			// requires setEffectiveDateRaw(null).
			this.effectiveDate = effectiveDate.withTimeAtStartOfDay().withZoneRetainFields(tzs);
		}
		return this;
	}
	
	/**
	 * Stores the value with no truncation and no zone change, so callers must supply an already
	 * normalized date if the comparisons elsewhere are to work on calendar days.
	 */
	public Schedule setEffectiveDateRaw(DateTime effectiveDate) {
		this.effectiveDate = effectiveDate;
		return this;
	}

	
	public boolean isCalculateFromNow() {
		return calculateFromNow;
	}

	public boolean isDailyWeekly(){
		return ScheduleType.DAILY.equals(type) || ScheduleType.WEEKLY.equals(type);
	}
	
	/**
	 * MONTHLY_YEARLY, MONTHLY and YEARLY all count here; isDailyWeekly and isPeriodic cover other
	 * types.
	 */
	public boolean isMonthlyYearly(){
		return ScheduleType.MONTHLY_YEARLY.equals(type) || ScheduleType.MONTHLY.equals(type) || ScheduleType.YEARLY.equals(type);
	}

	public boolean isPeriodic(){
		return ScheduleType.PERIODICALLY.equals(type);
	}

	public boolean isTrigger() {
		return ScheduleType.TRIGGER.equals(type);
	}

	public Schedule setName(String name) {
		this.name = name;
		return this;
	}

	public String getUuid() {
		return uuid;
	}

	public Schedule setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public ScheduleType getType() {
		return type;
	}

	public Schedule setType(ScheduleType type) {
		this.type = type;
		return this;
	}

	public Time getStartTime() {
		return startTime;
	}

	public Schedule setStartTime(Time startTime) {
		this.startTime = startTime;
		return this;
	}

	public Time getEndTime() {
		return endTime;
	}

	public Schedule setEndTime(Time endTime) {
		this.endTime = endTime;
		return this;
	}

	public EveryType getEveryType() {
		return everyType;
	}

	public Schedule setEveryType(EveryType everyType) {
		this.everyType = everyType;
		return this;
	}

	public String getTimezone() {
		return timezone;
	}

	public Schedule setTimezone(String timezone) {
		this.timezone = TimeZoneIds.normalize(timezone);
		return this;
	}

	public Integer getOn() {
		return on;
	}

	public Schedule setOn(Integer on) {
		this.on = on;
		return this;
	}

	public Integer getEvery() {
		return every;
	}

	public Schedule setEvery(Integer every) {
		this.every = every;
		return this;
	}

	public MonthlyEveryType getMonthlyEveryType() {
		return monthlyEveryType;
	}

	public Schedule setMonthlyEveryType(MonthlyEveryType monthlyEveryType) {
		this.monthlyEveryType = monthlyEveryType;
		return this;
	}

	public Integer getDayOfWeek() {
		return dayOfWeek;
	}

	public Schedule setDayOfWeek(Integer dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
		return this;
	}

	/**
	 * Checks the raw field, so it still reports the marker even though getDayOfMonth hides it
	 * behind a resolved count.
	 */
	public boolean isLastDateOfMonth () {
		// 0 indicates last date of month
		return (null != dayOfMonth && ScheduleConstants.LAST_DAY_OF_MONTH == dayOfMonth);
	}
	
	/**
	 * The getter does not always return what was set: for the marker it returns the length of a
	 * month. equals, hashCode and clone use the raw field instead.
	 */
	public Integer getDayOfMonth() {
		if(null != dayOfMonth && ScheduleConstants.LAST_DAY_OF_MONTH == dayOfMonth) {
			// 0 indicates last date of month
			return getLastDayOfMonth();
		}
		
		return dayOfMonth;
	}

	private int getLastDayOfMonth() {
		// The year is always the current year in the resolved timezone, and the month comes from
		// the month field when it is non-zero, otherwise from the current month. For example,
		// month 2 gives 28 or 29 depending on the current year. A month outside 1 to 12 makes
		// YearMonth.of throw.
		DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(resolveTimezone());
		int targetMonth = ((null != getMonth() && 0 != getMonth()) ? getMonth(): nowTz.getMonthOfYear());
		return YearMonth.of(nowTz.getYear(), targetMonth).lengthOfMonth();
	}
	
	public Schedule setDayOfMonth(Integer dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
		return this;
	}

	public Integer getMonth() {
		return month;
	}

	public Schedule setMonth(Integer month) {
		this.month = month;
		return this;
	}

	public String getName() {
		return name;
	}

	public boolean isSilent() {
		return silent;
	}

	public Schedule setSilent(boolean silent) {
		this.silent = silent;
		return this;
	}

	public Schedule setCalculateFromNow(boolean calculateFromNow) {
		this.calculateFromNow = calculateFromNow;
		return this;
	}
	
	public Schedule setRunNow(boolean runNow){
		this.runNow = runNow;
		return this;
	}
	
	public Schedule setRunOnce(boolean runOnce){
		this.runOnce = runOnce;
		return this;
	}
	
	/**
	 * Plain inverse of silent, offered next to isSilent.
	 */
	public boolean canChat() {
		return !this.silent;
	}

	public boolean isRunNow() {
		return runNow;
	}

	/**
	 * Fluent shortcut that only sets the flag to true; setRunNow can also clear it.
	 */
	public Schedule runNow() {
		this.runNow = true;
		return this;
	}

	public Schedule setReferenceTime(DateTime referenceTime) {
		this.referenceTime = referenceTime;
		return this;
	}

	public DateTime getReferenceTime() {
		return referenceTime;
	}

    /**
     *
     * @return nullable
     */
    public TriggerEvent[] getTriggerEvents() {
        return triggerEvents;
    }

    public Schedule setTriggerEvents(TriggerEvent[] triggerEvents) {
        this.triggerEvents = triggerEvents;
        return this;
    }

    public String getTriggerItem() {
        return triggerItem;
    }

    public Schedule setTriggerItem(String triggerItem) {
        this.triggerItem = triggerItem;
        return this;
    }

    public Long getTriggerItemSchedule() {
        return triggerItemSchedule;
    }

    public Schedule setTriggerItemSchedule(Long triggerItemSchedule) {
        this.triggerItemSchedule = triggerItemSchedule;
        return this;
    }
    
    public TriggerRunType getTriggerRunType() {
		return triggerRunType;
	}

	public Schedule setTriggerRunType(TriggerRunType triggerRunType) {
		this.triggerRunType = triggerRunType;
		return this;
	}

	public boolean isRunOnce() {
		return runOnce;
	}
    
	/**
	 * Fluent shortcut that only sets runOnce to true; setRunOnce can also clear it.
	 */
	public Schedule runOnce() {
		this.runOnce = true;
		return this;
	}
	
	/**
	 * Reads the stored field, not the zone-converted getter; isAfter compares instants, so the
	 * zone does not change the result. An effective date equal to the reference time gives false,
	 * as does a missing effective date. A missing reference time gives true whenever an effective
	 * date exists.
	 */
	public boolean isEffectiveDateAfterLastRun () {
		return (effectiveDate != null && (referenceTime == null || effectiveDate.isAfter(referenceTime)));
	}
	

	/**
	 * Leaves out triggerItem, triggerItemSchedule, triggerRunType, triggerEvents and
	 * calculateFromNow, so two schedules that differ only in those fields are equal. Joda DateTime
	 * equality checks the chronology, including the zone, as well as the instant. This means a raw
	 * effective date in another zone does not equal one set through setEffectiveDate.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Schedule schedule = (Schedule) o;

		if (runNow != schedule.runNow)
			return false;
		if (runOnce != schedule.runOnce)
			return false;
		if (silent != schedule.silent)
			return false;
		if (dayOfMonth != null ? !dayOfMonth.equals(schedule.dayOfMonth) : schedule.dayOfMonth != null)
			return false;
		if (dayOfWeek != null ? !dayOfWeek.equals(schedule.dayOfWeek) : schedule.dayOfWeek != null)
			return false;
		if (endTime != null ? !endTime.equals(schedule.endTime) : schedule.endTime != null)
			return false;
		if (every != null ? !every.equals(schedule.every) : schedule.every != null)
			return false;
		if (everyType != schedule.everyType)
			return false;
		if (month != null ? !month.equals(schedule.month) : schedule.month != null)
			return false;
		if (monthlyEveryType != schedule.monthlyEveryType)
			return false;
		if (name != null ? !name.equals(schedule.name) : schedule.name != null)
			return false;
		if (on != null ? !on.equals(schedule.on) : schedule.on != null)
			return false;
		if (referenceTime != null ? !referenceTime.equals(schedule.referenceTime) : schedule.referenceTime != null)
			return false;
		if (startTime != null ? !startTime.equals(schedule.startTime) : schedule.startTime != null)
			return false;
		if (timezone != null ? !timezone.equals(schedule.timezone) : schedule.timezone != null)
			return false;
		if (type != schedule.type)
			return false;
		if (uuid != null ? !uuid.equals(schedule.uuid) : schedule.uuid != null)
			return false;
		if (effectiveDate != null ? !effectiveDate.equals(schedule.effectiveDate) : schedule.effectiveDate != null)
			return false;

		return true;
	}

	/**
	 * Hashes exactly the fields equals compares, so equal schedules give equal hashes. Any field
	 * added to equals must be added here as well.
	 */
	@Override
	public int hashCode() {
		int result = uuid != null ? uuid.hashCode() : 0;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (referenceTime != null ? referenceTime.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (startTime != null ? startTime.hashCode() : 0);
		result = 31 * result + (endTime != null ? endTime.hashCode() : 0);
		result = 31 * result + (everyType != null ? everyType.hashCode() : 0);
		result = 31 * result + (timezone != null ? timezone.hashCode() : 0);
		result = 31 * result + (on != null ? on.hashCode() : 0);
		result = 31 * result + (every != null ? every.hashCode() : 0);
		result = 31 * result + (monthlyEveryType != null ? monthlyEveryType.hashCode() : 0);
		result = 31 * result + (dayOfWeek != null ? dayOfWeek.hashCode() : 0);
		result = 31 * result + (dayOfMonth != null ? dayOfMonth.hashCode() : 0);
		result = 31 * result + (month != null ? month.hashCode() : 0);
		result = 31 * result + (silent ? 1 : 0);
		result = 31 * result + (runNow ? 1 : 0);
		result = 31 * result + (runOnce ? 1 : 0);
		result = 31 * result + (effectiveDate != null ? effectiveDate.hashCode() : 0);
		return result;
	}

	/**
	 * Unlike equals, this includes the trigger fields, printing the trigger events element by
	 * element, so two equal schedules can print differently.
	 */
	@Override
	public String toString() {
		return "Schedule{" +
				"uuid='" + uuid + '\'' +
				", name='" + name + '\'' +
				", referenceTime=" + referenceTime +
				", type=" + type +
				", startTime=" + startTime +
				", endTime=" + endTime +
				", everyType=" + everyType +
				", timezone='" + timezone + '\'' +
				", on=" + on +
				", every=" + every +
				", triggerItem='" + triggerItem + '\'' +
				", triggerSchedule='" + triggerItemSchedule + '\'' +
				", triggerRunType=" + triggerRunType +
				", triggerEvents=" + Arrays.toString(triggerEvents) +
				", monthlyEveryType=" + monthlyEveryType +
				", dayOfWeek=" + dayOfWeek +
				", dayOfMonth=" + dayOfMonth +
				", month=" + month +
				", silent=" + silent +
				", runNow=" + runNow +
				", runOnce=" + runOnce +
				", effectiveDate=" + effectiveDate +
				'}';
	}
}
