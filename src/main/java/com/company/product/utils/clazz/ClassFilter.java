/*
 * A predicate for ClassUtils.getClasses; a class passes only on Boolean.TRUE.
 */
package com.company.product.utils.clazz;

public interface ClassFilter {
    Boolean isValidClass(Class clazz);
}
