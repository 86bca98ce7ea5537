/*
 * A JSON envelope that pairs a Schedule with a format version. ScheduleUtils writes it with
 * VERSION_ID and checks the version when reading it back.
 */
package com.company.product.services.util.schedule.util;

import com.company.product.services.util.schedule.model.Schedule;

import lombok.Getter;

public class SerializedSchedule {
	public static final int VERSION_ID = 1;
	@Getter private int version;
	@Getter private Schedule schedule;

	public SerializedSchedule setVersion(int version) {
		this.version = version;
		return this;
	}
	
	public SerializedSchedule setSchedule(Schedule schedule) {
		this.schedule = schedule;
		return this;
	}
}
