/*
 * Declares a getter and setter for raw byte-array custom information.
 */
package com.company.product.services.event.core.interfaces;

public interface CustomInfoAware {

    byte[] getCustomInfo();
    
    void setCustomInfo(byte[] customInfo);
}
