package com.company.product.services.event.core.interfaces;

import com.company.product.services.event.core.dto.EventJobInfo;

/**
 * Interface which should be implemented in case of alarm should contain job
 */
public interface JobAware {

    /**
     * Get existing job info for Identifiable
     * 
     * @return
     */
    EventJobInfo getJobInfo();

    /**
     * Set job info of Identifiable
     * @param jobInfo
     */
    void setJobInfo(EventJobInfo jobInfo);
}
