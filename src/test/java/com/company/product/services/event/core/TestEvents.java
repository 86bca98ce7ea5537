/*
 * Test event classes whose differences lie mostly in their @EventObject attributes. Alarm carries
 * a text, two numeric parameters, related vids and job info, and UniqueAlarm reuses all of it
 * under a unique id. SilentEvent and TransientEvent only give a fixed English text. Alarm's
 * constructor fixes the text and parameters, while related vids and job info stay null until their
 * setters are called.
 */
package com.company.product.services.event.core;

import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;

/**
 * Event classes of the tests.
 */
final class TestEvents {
    enum Source { TESTS, OTHER }

    /**
     * The private constructor keeps this holder of nested classes from being instantiated.
     */
    private TestEvents() {
    }

    /**
     * Three severities are declared here, unlike the WARNING-only UniqueAlarm.
     */
    @EventObject(uuid = "alarm-uuid", id = "test.alarm", supportedSeverities = {SEVERITY.INFO, SEVERITY.WARNING, SEVERITY.ERROR})
    static class Alarm implements BasicEvent, ParameterAware, RelatedEntityAware, JobAware {
        private final String text;
        private final Long lParam;
        private final Long rParam;
        // Unlike the final fields, these two are left null by the constructor and filled later
        // through the RelatedEntityAware and JobAware setters.
        private String[] relatedVids;
        private EventJobInfo jobInfo;

        Alarm(String text, Long lParam, Long rParam) {
            this.text = text;
            this.lParam = lParam;
            this.rParam = rParam;
        }

        @Override
        public String toEnglishString() {
            // The text is prefixed, so new Alarm("disk", 1L, 2L) reads "alarm disk"; toString
            // reuses it so assertion failures show the same words.
            return "alarm " + text;
        }

        @Override
        public String toString() {
            return toEnglishString();
        }

        @Override
        public Long getLParam() {
            return lParam;
        }

        @Override
        public Long getRParam() {
            return rParam;
        }

        @Override
        public String[] getRelatedVids() {
            return relatedVids;
        }

        @Override
        public void setRelatedVids(String... relatedVids) {
            // The varargs array is stored as passed, and a call with no arguments stores an empty
            // array.
            this.relatedVids = relatedVids;
        }

        @Override
        public EventJobInfo getJobInfo() {
            return jobInfo;
        }

        @Override
        public void setJobInfo(EventJobInfo jobInfo) {
            this.jobInfo = jobInfo;
        }
    }

    /**
     * Only the annotation differs from Alarm: unique is set and WARNING is the only supported
     * severity, while all behaviour is inherited.
     */
    @EventObject(uuid = "unique-uuid", id = "test.unique", unique = true, supportedSeverities = SEVERITY.WARNING)
    static class UniqueAlarm extends Alarm {
        UniqueAlarm(String text, Long lParam, Long rParam) {
            super(text, lParam, rParam);
        }
    }

    /**
     * Marked silent through isSilent; it has no parameters, related vids or job info.
     */
    @EventObject(uuid = "silent-uuid", id = "test.silent", isSilent = true)
    static class SilentEvent implements BasicEvent {
        @Override
        public String toEnglishString() {
            return "silent";
        }
    }

    /**
     * Marked transient through isTransient; otherwise it is shaped like SilentEvent.
     */
    @EventObject(uuid = "transient-uuid", id = "test.transient", isTransient = true)
    static class TransientEvent implements BasicEvent {
        @Override
        public String toEnglishString() {
            return "transient";
        }
    }
}
