/*
 * Small helpers that build mutable collections from varargs and test whether a collection holds
 * anything.
 */
package com.company.product.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CollectionUtils {

    @SafeVarargs
    public static <T> Set<T> set(T... items) {
        // LinkedHashSet keeps first-seen order and drops later duplicates: set(b, a, b) gives [b,
        // a].
        return new LinkedHashSet<>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> List<T> arl(T... items) {
        // The items are copied into an ArrayList, so unlike the Arrays.asList view the result can
        // grow and shrink.
        return new ArrayList<>(Arrays.asList(items));
    }

    public static boolean isNotNullAndNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
