package com.company.product.utils;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.LangPlatformComponents;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtils {

    private static final String IPADDRESS_IPV4_PATTERN =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";


    /********************************** 1. general validations **************************************************************/
    //1.1 asserts that will fail validation if condition is true
    public static void assertFileSize(@N File file, int maxSize, String errorMsg, Object... msgParameters) {
        // A null file passes; only an existing file that is too long fails.
        if (file != null) {
            if (file.length() > maxSize) {
                throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
            }
        }
    }

    /**
     * Null elements count as false; an empty array always fails.
     */
    public static void assertOneTrue(Boolean[] values, String errorMsg, Object... msgParameters) {
        for(Boolean value : values) {
            if (value != null && value) {
                return;
            }
        }

        throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
    }


    //1.2.1 assert that fails validation if String is empty
    public static void assertNotEmpty(String value, String errorMsg, Object... msgParameters) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }

    /** 1.2.2 assert String not empty and min len resp.*/
    public static void assertNotEmpty(String value, int minLen, String errorMsg, Object... msgParameters) {
        // With minLen 0 or 1 this behaves like the two-argument check, because empty strings
        // already fail.
        if (value == null || value.isEmpty() ||value.length() < minLen) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }

    // 1.3 assert that fails validation if String is empty but not null
    public static void assertNotSet(String value, String errorMsg, Object... msgParameters) {
        // Fails only on an empty string, so null and any non-empty value pass.
        if (value != null && value.isEmpty()) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }

    //1.4.1 assert that fails validation if array length not in specified range
    public static void assertInRange(Object[] array, int minLength, int maxLength, String errorMsg, Object... msgParameters) {
        if (array == null || array.length < minLength || array.length > maxLength) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }

    /**
     * 1.4.2 assert that fails validation if Collection size not in specified range
     * @param collection Collection to be verified
     * @param minLength lower bound inclusive
     * @param maxLength upper bound inclusive
     */
    public static void assertInRange(Collection collection, int minLength, int maxLength, String errorMsg, Object... msgParameters) {
        if (collection == null || collection.size() < minLength || collection.size() > maxLength) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }

    //1.4.3.0 assert that fails validation if String length not in specified range
    public static void assertInRange(String value, int minLength, int maxLength, String errorMsg, Object... msgParameters) {
        if (value == null || value.length() < minLength || value.length() > maxLength) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }

    //1.4.3.1 assert that fails validation if String length after trim not in specified range, null String also fails
    public static void assertTrimmedInRange(String value, int minLength, int maxLength, String errorMsg, Object... msgParameters) {
        String trimmed;
        // The trimmed value is assigned only after the null check, so evaluation order matters;
        // whitespace-only input counts as length 0.
        if (value == null || (trimmed = value.trim()).length() < minLength || trimmed.length() > maxLength) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }

    /**1.4.4 assert Integer value is in specified range
    @param value must not be null and inside range inclusive*/
    public static void assertInRange(Integer value, int rangeStart, int rangeEnd, String errorMsg, Object... msgParameters) {
        // The Integer is unboxed for the comparison, so null must be rejected first.
        if (value == null || (value < rangeStart || value > rangeEnd)) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }

    //1.4.5 assert Long value is in specified range
    public static void assertInRange(Long value, long rangeStart, long rangeEnd, String errorMsg, Object... msgParameters) {
        if (value == null || (value < rangeStart || value > rangeEnd)) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }

    //1.5.1.1 assert that fails validation if array is null or empty
    public static void isNotEmpty(Object[] value, String errorMsg, Object... msgParameters) {
        if (value == null || value.length == 0) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }

    //1.5.1.2 assert that fails validation if array is null or empty
    public static void assertNotEmpty(Object[] value, String errorMsg, Object... msgParameters) {
        if (value == null || value.length == 0) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }

    //1.5.2 assert that fails validation if collection is null or empty
    public static void assertNotEmpty(Collection value, String errorMsg, Object... msgParameters) {
        if (value == null || value.size() == 0) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }

    //1.5.3 assert that fails validation if map is null or empty
    public static void assertNotEmpty(Map value, String errorMsg, Object... msgParameters) {
        if (value == null || value.size() == 0) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }

    //1.6 assert that fails validation if object is null
    public static void assertNotNull(Object value, String errorMsg, Object... msgParameters) {
        if (value == null) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }
    /********************* end 1 general validations *******************************************************/

    //2.0 assertion for values that cannot be null, must be exact type, cannot be derived
    public static void assertExactType(Object value, Class clazz, String errorMsg, Object... msgParameters) {
        // Subclass instances fail, since the runtime class must equal clazz exactly.
        if (value == null || !clazz.equals(value.getClass())) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }

    //2.1.1 assert that fails validation if id is null or < 1
    public static void assertValidId(Object value, String errorMsg, Object... msgParameters) {
        // The value's string form is parsed, so a non-numeric value throws NumberFormatException
        // instead of the localized error.
        if (value == null || Long.valueOf(value.toString()) <= 0) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }
    //2.1.2 assert that fails validation if any id is null or < 1
    public static void assertValidIdList(List value, String errorMsg, Object... msgParameters) {
        if (value == null) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
        for (Object obj : value) {
            // A null element causes a NullPointerException, not the localized error.
            if(Long.valueOf(obj.toString()) <= 0) {
                throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
            }
        }
    }
    //2.1.3 assert that fails validation if any id is null or < 1
    public static void assertValidId(Object[] values, String errorMsg, Object... msgParameters) {
        // A null array causes a NullPointerException; an empty array passes.
        for (Object object : values) {
            assertValidId(object, errorMsg, msgParameters);
        }
    }

    //2.1.5 assert value is between range or null
    public static void assertNullOrInRange(Integer value, int rangeStart, int rangeEnd, String errorMsg, Object... msgParameters) {
        if (value == null) {
            return;
        }

        // Null has already returned, so the delegate only checks the bounds.
        assertInRange(value, rangeStart, rangeEnd, errorMsg, msgParameters);
    }

    //2.1.6 assert that fails validation if id is not null and not positive
    public static void assertNullOrValidId(Identifiable identifiable, String errorMsg, Object... msgParameters) {
        if(!isNullOrValidId(identifiable)) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }

    //2.1.7 assert that fails validation if id is not null and not positive
    public static void assertNullOrValidId(Long id, String errorMsg, Object... msgParameters) {
        if(!isNullOrValidId(id)) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }

    //2.1.8 valid id if null or positive
    public static boolean isNullOrValidId(Identifiable identifiable) {
        // A non-null object with a null id is treated as valid.
        return identifiable == null || isNullOrValidId(identifiable.getId());
    }

    //2.1.9 valid id if null or positive
    public static boolean isNullOrValidId(Long id) {
        return id == null || id > 0;
    }

    //2.1.10 valid id if not null and positive
    public static boolean isValidId(Identifiable identifiable) {
        return identifiable != null && (identifiable.getId() != null && (identifiable.getId() > 0));
    }

    //2.1.11 valid id if not null and positive
    public static boolean isValidId(Long id) {
        return id != null && id > 0;
    }

    //2.1.12 assert VID positive and is not null
    public static void assertValidVid(String vid, String errorMsg, Object... msgParameters) {
        if (!isValidVid(vid)) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }
    //2.1.13 assert that fails validation if any vid is null or invalid
    public static void assertValidVidList(List<String> vidList, String errorMsg, Object... msgParameters) {
        if (vidList == null) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
        for(String vid : vidList) {
            if(!isValidVid(vid)) {
                throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
            }
        }
    }
    //2.1.14 assert VID is null or valid
    public static void assertNullOrValidVid(String vid, String errorMsg, Object... msgParameters) {
        if(vid != null) {
            assertValidVid(vid, errorMsg, msgParameters);
        }
    }

    //2.1.15 valid if every comma separated vid has a positive id after the '-'
    public static boolean isValidVid(String vids) {
        // Expects a comma-separated list like "a-5,b-7", where each item must hold a positive
        // number after its first '-'.
        if(vids == null) {
            return false;
        }

        String[] vidArray = vids.split(",");
        for(String vid : vidArray) {
            // The first '-' splits the item, so "x--3" parses "-3" and is rejected as
            // non-positive.
            int sepIdx = vid.indexOf("-");
            if(sepIdx == -1) {
                return false;
            }

            // A non-numeric or empty part after the dash is not a valid id.
            long id;
            try {
                id = Long.parseLong(vid.substring(sepIdx + 1));
            } catch (NumberFormatException e) {
                return false;
            }
            // An empty input string splits to one empty item with no '-', so it returns false.
            if(id <= 0) {
                return false;
            }
        }

        return true;
    }

    //2g.2 assert string not null and contains at sign
    public static void assertValidEmail(String email, String errorMsg, Object... msgParameters) {
        // Only requires a non-null string containing '@'; the format is not checked otherwise.
        if ((email == null) || !email.contains("@")) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }
    }

    //2g.1 assert the string is valid ip v4 address string
    public static void assertValidIpAddress(String value, String errorMsg, Object... msgParameters) {
        // The empty check runs first, so null never reaches the pattern matcher.
        assertNotEmpty(value, errorMsg, msgParameters);
        assertValidIpv4(value, errorMsg, msgParameters);
    }

    /** 2g.1a assert the string is valid ip v4 address string
     * @param value the string to test
     * @param errorMsg the error msg to return
     * @param msgParameters the error msg parameters
     * @exception IllegalArgumentException validation of the string fail
     * */
    private static void assertValidIpv4(String value, String errorMsg, Object... msgParameters) {
        validatePattern(value, IPADDRESS_IPV4_PATTERN, errorMsg, msgParameters);
    }

    /** 2g.1b verify string value match patter, throws IllegalArgumentException if not*/
    private static void validatePattern(String value, String pattern, String errorMsg, Object... msgParameters) {
        // The pattern is compiled again on every call.
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(value);
        if(!m.matches()) {
            throw new IllegalArgumentException(LangPlatformComponents.get(errorMsg, msgParameters));
        }

    }
}
