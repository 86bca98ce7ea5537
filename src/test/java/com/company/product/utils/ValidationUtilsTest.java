/*
 * Checks the ValidationUtils assertions and predicates, with every call passing the message key
 * services.schedule.removed and the arguments "item" and 7. assertRejected requires an
 * IllegalArgumentException whose message is that key's text with these arguments filled in, so
 * each rejection here also checks message formatting.
 */
package com.company.product.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ValidationUtilsTest {
    private static final String KEY = "services.schedule.removed";

    private static void assertRejected(Executable check) {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, check);
        assertEquals("Schedule \"item\" removed, account 7.", e.getMessage());
    }

    @Test
    void emptiness() {
        assertDoesNotThrow(() -> ValidationUtils.assertNotEmpty("a", KEY, "item", 7));
        assertRejected(() -> ValidationUtils.assertNotEmpty("", KEY, "item", 7));
        assertRejected(() -> ValidationUtils.assertNotEmpty((String) null, KEY, "item", 7));
        // The extra bound 3 makes the two-character ab fail.
        assertRejected(() -> ValidationUtils.assertNotEmpty("ab", 3, KEY, "item", 7));
        // assertNotSet accepts null but rejects even an empty string.
        assertDoesNotThrow(() -> ValidationUtils.assertNotSet(null, KEY, "item", 7));
        assertRejected(() -> ValidationUtils.assertNotSet("", KEY, "item", 7));
        assertRejected(() -> ValidationUtils.assertNotEmpty(Collections.emptyList(), KEY, "item", 7));
        // assertOneTrue rejects an array holding only null and false.
        assertRejected(() -> ValidationUtils.assertOneTrue(new Boolean[]{null, false}, KEY, "item", 7));
    }

    @Test
    void ranges() {
        // The upper bound is inclusive: 5 passes for 1 to 5 and 6 fails. A null Integer fails
        // assertInRange but passes assertNullOrInRange.
        assertDoesNotThrow(() -> ValidationUtils.assertInRange(5, 1, 5, KEY, "item", 7));
        assertRejected(() -> ValidationUtils.assertInRange(6, 1, 5, KEY, "item", 7));
        assertRejected(() -> ValidationUtils.assertInRange((Integer) null, 1, 5, KEY, "item", 7));
        assertDoesNotThrow(() -> ValidationUtils.assertNullOrInRange(null, 1, 5, KEY, "item", 7));
        // The value is trimmed before its length is checked, so "  a  " counts as one character,
        // below the minimum 2.
        assertRejected(() -> ValidationUtils.assertTrimmedInRange("  a  ", 2, 5, KEY, "item", 7));
        // A list of three elements fails the bounds 0 to 2, so for a list the size is checked.
        assertRejected(() -> ValidationUtils.assertInRange(Arrays.asList(1, 2, 3), 0, 2, KEY, "item", 7));
    }

    @Test
    void ids() {
        // The String "12" is accepted as an id, while 0 and negative values are rejected, alone or
        // inside a list.
        assertDoesNotThrow(() -> ValidationUtils.assertValidId("12", KEY, "item", 7));
        assertRejected(() -> ValidationUtils.assertValidId(0L, KEY, "item", 7));
        assertRejected(() -> ValidationUtils.assertValidIdList(Arrays.asList(3L, -1L), KEY, "item", 7));
        assertTrue(ValidationUtils.isNullOrValidId((Long) null));
        assertFalse(ValidationUtils.isValidId((Long) null));
        assertRejected(() -> ValidationUtils.assertNullOrValidId(-2L, KEY, "item", 7));
    }

    @Test
    void vids() {
        // A vid is one or more name-number pairs joined by a hyphen and separated by commas; a
        // missing hyphen, a doubled hyphen, a missing number or a non-digit makes it invalid.
        assertTrue(ValidationUtils.isValidVid("a-5,b-7"));
        assertFalse(ValidationUtils.isValidVid("a5"));
        assertFalse(ValidationUtils.isValidVid("x--3"));
        assertFalse(ValidationUtils.isValidVid("a-1,b-"));
        assertRejected(() -> ValidationUtils.assertValidVid("a-x", KEY, "item", 7));
        assertDoesNotThrow(() -> ValidationUtils.assertNullOrValidVid(null, KEY, "item", 7));
        // b-0 makes the list fail, so a zero number is rejected.
        assertRejected(() -> ValidationUtils.assertValidVidList(Arrays.asList("a-1", "b-0"), KEY, "item", 7));
    }

    @Test
    void emailAndIpv4() {
        // a@b passes although it has no dot after the @.
        assertDoesNotThrow(() -> ValidationUtils.assertValidEmail("a@b", KEY, "item", 7));
        assertRejected(() -> ValidationUtils.assertValidEmail("ab", KEY, "item", 7));
        assertDoesNotThrow(() -> ValidationUtils.assertValidIpAddress("192.168.0.255", KEY, "item", 7));
        // Each octet must be at most 255, and an empty string fails.
        assertRejected(() -> ValidationUtils.assertValidIpAddress("256.1.1.1", KEY, "item", 7));
        assertRejected(() -> ValidationUtils.assertValidIpAddress("", KEY, "item", 7));
    }
}
