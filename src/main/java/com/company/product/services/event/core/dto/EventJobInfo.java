/*
 * Describes the job context of an event: the job id, an optional execution id and schedule name,
 * the initiating user, and optionally a token into a step's deferred alarm ledger. Instances come
 * from the static factories, each of which fills one combination of fields. The initiating user is
 * the only field that can change after construction, through a chained setter that returns this.
 */
package com.company.product.services.event.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Accessors(chain = true)
public class EventJobInfo {
    private final Long jobId;
    private final Long jobExecutionId;
    private final String jobScheduleName;
    @Setter
    private Long initiatedByUserId;
    /**
     * Token of the step's deferred alarm delivery ledger, or {@code null} when alarms are not deferred.
     */
    private final DeferredAlarmDelivery.Token deferredAlarmDelivery;
    /**
     * Shared instance with every field null.
     */
    public static EventJobInfo EMPTY = new EventJobInfo(null, null, null, null);

    private EventJobInfo(Long jobId, Long jobExecutionId, String jobScheduleName, DeferredAlarmDelivery.Token deferredAlarmDelivery) {
        this.jobId = jobId;
        this.jobExecutionId = jobExecutionId;
        this.jobScheduleName = jobScheduleName;
        this.deferredAlarmDelivery = deferredAlarmDelivery;
    }

    public static EventJobInfo create(Long jobId, Long jobExecutionId) {
        return new EventJobInfo(jobId, jobExecutionId, null, null);
    }

    public static EventJobInfo create(Long jobId) {
        return new EventJobInfo(jobId, null, null, null);
    }

    public static EventJobInfo create(Long jobId, String jobScheduleName) {
        return new EventJobInfo(jobId, null, jobScheduleName, null);
    }

    /**
     * Copies this info with the token attached and carries the initiating user over, since the
     * constructor does not take it. The receiver itself is not changed.
     */
    public EventJobInfo withDeferredAlarmDelivery(DeferredAlarmDelivery.Token token) {
        return new EventJobInfo(jobId, jobExecutionId, jobScheduleName, token)
                .setInitiatedByUserId(initiatedByUserId);
    }

    @Override
    public String toString() {
        // The token is printed as stepId#attempt instead of the ledger object. For example, step
        // 42 on its second attempt prints 42#2.
        return "EventJobInfo{" +
                "jobId=" + jobId +
                ", jobExecutionId=" + jobExecutionId +
                ", jobScheduleName=" + jobScheduleName +
                ", initiatedByUserId=" + initiatedByUserId +
                ", deferredAlarmDelivery=" + (deferredAlarmDelivery == null ? null
                        : deferredAlarmDelivery.getHandle().getStepId() + "#" + deferredAlarmDelivery.getAttempt()) +
                '}';
    }
}
