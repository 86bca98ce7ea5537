package com.company.product.services.i18n.keys;

/**
 * A message key with its arguments, resolved to text when shown.
 */
public interface I18nKey {
    /**
     * The arguments kept with the key; get and getEnglish take the ones to format with.
     */
    Object[] arguments();

    String get(Object[] newArguments);

    String getEnglish(Object[] newArguments);
}
