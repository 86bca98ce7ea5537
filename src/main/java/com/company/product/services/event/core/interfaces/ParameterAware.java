/*
 * Declares read access to two boxed Long values, lParam and rParam.
 */
package com.company.product.services.event.core.interfaces;

public interface ParameterAware {

    Long getLParam();

    Long getRParam();
}
