/*
 * Annotation for types that declares an event's uuid and id plus its behaviour flags, kept at
 * runtime for reflective reading. When a flag is left out, INFO is the only supported severity,
 * and the event is non-transient, non-silent, dismissible, not unique, not critical and supports
 * jobs.
 */
package com.company.product.services.event.annotations;

import com.company.product.services.event.PlatformEventConstants.SEVERITY;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)

public @interface EventObject {
    String uuid();

    String id();

    SEVERITY[] supportedSeverities() default {SEVERITY.INFO};

    boolean isTransient() default false;

    boolean isSilent() default false;

    boolean dismissible() default true;

    boolean unique() default false;

    boolean isCritical() default false;

    boolean supportsJobs() default true;
}
