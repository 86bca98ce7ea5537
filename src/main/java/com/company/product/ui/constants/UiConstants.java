/*
 * Holds a single shared string constant for a fake password placeholder.
 */
package com.company.product.ui.constants;

public class UiConstants {

	public static final String FAKE_PASSWORD_PLACEHOLDER = "$FAKE_PASSWORD$";

}
