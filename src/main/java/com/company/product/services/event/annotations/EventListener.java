/*
 * Marker annotation for methods, kept at runtime so it can be found by reflection. It carries no
 * attributes.
 */
package com.company.product.services.event.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventListener {
}
