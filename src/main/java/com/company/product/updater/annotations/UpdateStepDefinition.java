package com.company.product.updater.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to register an application version step definition.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UpdateStepDefinition {
    /**
     * start version
     *
     * @return from
     */
    public String from();

    /**
     * end version
     *
     * @return to
     */
    public String to();

    /**
     * Updater description
     *
     * @return description
     */
    public String description();
}
