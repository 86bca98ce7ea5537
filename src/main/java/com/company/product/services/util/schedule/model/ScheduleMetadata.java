/*
 * Holds the runtime state of one registered schedule: the schedule with its callback and account,
 * an enabled flag, the next run time, and run and skip counters. Lombok generates chained getters
 * and setters, equals and toString.
 */
package com.company.product.services.util.schedule.model;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;

import java.util.concurrent.atomic.AtomicLong;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter 
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class ScheduleMetadata {
	private DateTime nextRunTz;
	private Schedule schedule;
	private ScheduleCallback scheduleCallback;
	private AccountInfo accountInfo;
	private boolean enabled;
	/**
	 * Both counters are final, so Lombok generates only getters for them. They change only through
	 * the increment methods, and the atomic increments need no extra locking.
	 */
	private final AtomicLong runCount;
	private final AtomicLong skipCount;
	
	public ScheduleMetadata(
			Schedule schedule, 
			@N AccountInfo accountInfo, 
			ScheduleCallback scheduleCallback) {
		// New metadata starts enabled with zero counts, and the next run time stays null until it
		// is set.
		this.schedule = schedule;
		this.accountInfo = accountInfo;
		this.scheduleCallback = scheduleCallback;
		this.enabled = true;
		this.runCount = new AtomicLong(0l);
		this.skipCount = new AtomicLong(0l);
	}

	public void incrementRunCount() {
		this.runCount.incrementAndGet();
	}

	public void incrementSkipCount() {
		this.skipCount.incrementAndGet();
	}
}
