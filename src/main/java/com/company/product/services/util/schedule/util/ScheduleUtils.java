/*
 * Static helpers that convert a Schedule to and from two text forms. One is a semicolon-separated
 * daily string; the other is a versioned JSON wrapper written and read with the shared Gson
 * instance. The class also resolves time zones, checks whether the current moment falls in a
 * schedule's window, finds the start of a week and looks up recurrence limits. It keeps no state
 * between calls.
 */
package com.company.product.services.util.schedule.util;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants.EveryType;
import com.company.product.services.util.schedule.ScheduleConstants.FIRST_DAY_OF_WEEK;
import com.company.product.services.util.schedule.ScheduleConstants.ScheduleType;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.TimeZoneIds;
import com.company.product.utils.serialization.SerializationUtils;

import java.sql.Time;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class ScheduleUtils {
	
	/**
	 * Uses the JVM default zone when the schedule is disabled, has type NONE, or has a null or
	 * empty zone; otherwise it uses the given zone. Either result passes through
	 * TimeZoneIds.normalize.
	 */
	public static String resolveTimezone(
			boolean scheduleEnabled, 
			ScheduleType type,
			String timezone
	) {
		String timeZoneId = scheduleEnabled 
				? !ScheduleType.NONE.equals(type) && !StringUtils.isEmpty(timezone)
					? timezone 
					: TimeZone.getDefault().getID()
				: TimeZone.getDefault().getID();
			
		return TimeZoneIds.normalize(timeZoneId);
	}

	/**
	 * Same fallback without the enabled flag. A null zone counts as empty, so it also falls back
	 * to the default.
	 */
	public static String resolveTimezone(
			ScheduleType type,
			String timezone
	) {
		
		if (ScheduleType.NONE.equals(type) 
				|| StringUtils.isEmpty(timezone)) {
			timezone = TimeZone.getDefault().getID();
		}
			
		return TimeZoneIds.normalize(timezone);
	}


	public static boolean isOnSchedule(Schedule schedule) {
		DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(schedule.resolveTimezone());
		
		// For example, Joda's Wednesday is 3, which becomes index 2 for the mask lookup.
		int dayOfWeek = nowTz.getDayOfWeek() - 1; // joda: Monday = 1, shifted to zero-based
		
		Time nowTime = new Time(
				nowTz.getHourOfDay(), 
				nowTz.getMinuteOfHour(), 
				nowTz.getSecondOfMinute());
		
		// The start time must be strictly before now, so the exact start second does not count. A
		// null end time leaves the window open until midnight.
		return schedule.maskToSet().contains(dayOfWeek)
				&& schedule.getStartTime().before(nowTime)
				&& (schedule.getEndTime() == null || schedule.getEndTime().after(nowTime));
	}
	
	/**
	 * Expects "start;zone;on", optionally followed by an end time, a week interval, or both in
	 * that order. For example, "08:00:00;UTC;31" gives end null and every 1, and
	 * "08:00:00;UTC;31;2" gives every 2. Fewer than three parts, or an unparsable time or number,
	 * ends in an exception.
	 */
	public static Schedule fromDailyScheduleString(String schedule) {
		if (schedule == null) {
			return null;
		}
		
		String[] scheduleParts = schedule.split(";");
		Time startTime = Time.valueOf(scheduleParts[0]);
		String timezone = scheduleParts[1];
		Integer on = Integer.valueOf(scheduleParts[2]);
		Time endTime = null;
		int everyWeeks = 1;
		
		// With a single fourth part, a literal "null" there leaves both defaults in place.
		if (scheduleParts.length >= 5) {
			endTime = Time.valueOf(scheduleParts[3]);
			everyWeeks = Integer.parseInt(scheduleParts[4]);
		} else if (scheduleParts.length >= 4 
				&& scheduleParts[3] != null
				&& !"null".equalsIgnoreCase(scheduleParts[3])) {
			// a lone fourth part is either the week interval or the end time
			if (StringUtils.isNumeric(scheduleParts[3])) {
				everyWeeks = Integer.parseInt(scheduleParts[3]);
			} else {
				endTime = Time.valueOf(scheduleParts[3]);
			}
		}
		
		return Schedule.createDaily(
				null, null,
				startTime, endTime,
				timezone, on, null, null, everyWeeks);
	}
	
	public static Schedule fromUiScheduleString(String schedule) {
		return fromDailyScheduleString(schedule);
	}

	/**
	 * Writes the end time only when present, so the output has four or five parts and matches the
	 * parser's two branches. For example, start 08:00:00, zone UTC, on 31, no end and every 2
	 * gives "08:00:00;UTC;31;2". The zone is written as stored. Non-DAILY types throw.
	 */
	public static String toDailyScheduleString(Schedule schedule) {
		if (schedule == null) {
			return null;
		}
		
		if (!ScheduleType.DAILY.equals(schedule.getType())) {
			throw new FeatureNotSupportedException("invalid schedule type");
		}
		
		return schedule.getStartTime().toString() 
				+ ";"
				+ schedule.getTimezone()  
				+ ";"
				+ schedule.getOn()  
				+ (schedule.getEndTime() != null ? ";" + schedule.getEndTime() : "") 
				+ ";"
				+ schedule.getEvery(); 
	}
	
	/**
	 * Rewrites only the zone part. JSON strings (starting with "{"), empty input, "null" and
	 * strings with no ";" are returned unchanged.
	 */
	public static String normalizeDailyScheduleString(String schedule) {
		if (StringUtils.isEmpty(schedule) || "null".equals(schedule) || schedule.startsWith("{")) {
			return schedule;
		}
		
		// The limit of -1 keeps trailing empty parts, so the join restores every separator.
		String[] parts = schedule.split(";", -1);
		
		if (parts.length < 2) {
			return schedule;
		}
		
		String regionId = TimeZoneIds.normalize(parts[1]);
		
		// An already normalized zone returns the original instance.
		if (regionId.equals(parts[1])) {
			return schedule;
		}
		
		parts[1] = regionId;
		
		return String.join(";", parts);
	}
	
	public static Schedule fromScheduleString(String schedule) {
		if (schedule == null) {
			return null;
		}
		
		SerializedSchedule dto = SerializationUtils
				.getSharedGsonInstance()
				.fromJson(schedule, SerializedSchedule.class);
		
		// A wrapper whose version differs from VERSION_ID is rejected rather than read.
		if (!Objects.equals(dto.getVersion(), SerializedSchedule.VERSION_ID)) {
			throw new FeatureNotSupportedException("invalid schedule version");
		}
		
		Schedule result = dto.getSchedule();
		
		// Gson fills fields directly and bypasses setters, so the stored zone is passed back
		// through setTimezone to run its assignment logic.
		return result == null ? null : result.setTimezone(result.getTimezone());
	}

	public static String toScheduleString(Schedule schedule) {
		if (schedule == null) {
			return null;
		}
		
		SerializedSchedule dto = new SerializedSchedule()
				.setSchedule(schedule)
				.setVersion(SerializedSchedule.VERSION_ID);
		
		return SerializationUtils.getSharedGsonInstance().toJson(dto);
	}

	public static DateTime calculateFirstDayOfWeek(DateTime dateTz, FIRST_DAY_OF_WEEK firstDayOfWeek) {
		// Joda weeks run Monday (1) to Sunday (7), so this is the Monday of the same week with the
		// time of day kept.
		DateTime firstDayOfWeekTz = dateTz.withDayOfWeek(1);

		switch (firstDayOfWeek) {
		case MONDAY: 
			return firstDayOfWeekTz;
			
		case SUNDAY: 
			// For example, a Wednesday yields the Sunday three days earlier. A Sunday yields
			// itself, because the Monday of its Joda week lies ahead of it.
			return dateTz.getDayOfWeek() == 7 
					? dateTz 
					: firstDayOfWeekTz.minusDays(1);

		default:
			throw new FeatureNotSupportedException("Unsupported first day of week:" + firstDayOfWeek.toString());
		}
	}
	
	public static int maxRecurrenceFor(ScheduleType scheduleType) {
		switch (scheduleType) {
		case DAILY:
		// DAILY shares the weekly limit because a daily schedule's recurrence is counted in weeks,
		// as everyWeeks in the parser shows.
		case WEEKLY: return ScheduleConstants.MAX_EVERY_WEEKS;
		case MONTHLY: return ScheduleConstants.MAX_EVERY_MONTHS;
		default: 
			throw new FeatureNotSupportedException(
					"Schedule type carries no recurrence: " + scheduleType);
		}
	}
	
	public static int maxEveryFor(EveryType everyType) {
		switch (everyType) {
		case SECOND: return ScheduleConstants.MAX_EVERY_SECOND;
		case MINUTE: return ScheduleConstants.MAX_EVERY_MINUTE;
		case HOUR:	return ScheduleConstants.MAX_EVERY_HOUR;
		case DAY: return ScheduleConstants.MAX_EVERY_DAY;
		default: 
			throw new FeatureNotSupportedException(
					"Unsupported schedule \"every\" type: " + everyType);
		}
	}
}
