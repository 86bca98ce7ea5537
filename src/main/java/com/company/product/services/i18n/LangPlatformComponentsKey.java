/*
 * Carries a message key with its arguments so the text is resolved only when needed, for instance
 * when the record is concatenated or printed. Its get and getEnglish use the arguments passed in,
 * while toString passes the record's own arguments through LangPlatformComponents.getString.
 */
package com.company.product.services.i18n;

import com.company.product.services.i18n.keys.I18nKey;

public record LangPlatformComponentsKey(String key, Object... arguments) implements I18nKey {

    public static LangPlatformComponentsKey of(String key) {
        return new LangPlatformComponentsKey(key);
    }

    @Override
    public String toString() {
        return LangPlatformComponents.getString(this);
    }

    public String toEnglishString() {
        return LangPlatformComponents.getEnglishString(this);
    }

    @Override
    public String getEnglish(Object[] newArguments) {
        return LangPlatformComponents.getEnglish(key, newArguments);
    }

    @Override
    public String get(Object[] newArguments) {
        return LangPlatformComponents.get(key, newArguments);
    }
}
