package com.company.product.services.util.schedule.model;

import com.company.product.services.core.annotations.N;

import org.joda.time.DateTime;

/**
 * Hooks a runner calls around executing a schedule.
 */
public interface ScheduleCallback {
	
	/**
	 * Schedule is about to get executed
	 */
	public void execute(@N DateTime referenceTime);
	
	/**
	 * After determining the next run time, this is called
	 */
	public void onNextRunDateDetermined(@N DateTime nextRunDate);
	
	

}
