/*
 * Holds the event severity levels, each ranked by an integer from 1 for DEBUG up to 4 for ERROR,
 * and the two event kinds.
 */
package com.company.product.services.event;

public final class PlatformEventConstants {

    private PlatformEventConstants() {
    }

    public enum SEVERITY {
        DEBUG(1), INFO(2), WARNING(3), ERROR(4);

        private final int value;

        SEVERITY(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum TYPE {EVENT, ALARM}
}
