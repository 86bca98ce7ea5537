/*
 * Checks message lookup in two bundles. Arguments are filled into a template, the English variant
 * gives the same text, and an unknown key comes back as the key itself, or as null from
 * getOptional. A key object built with arguments is resolved to text only when shown.
 */
package com.company.product.services.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LangTest {

    @Test
    void messagesAreFormattedWithTheirArgumentsAndAMissingKeyGivesTheKey() {
        // The second argument is itself a lookup of common.na, which supplies the "n/a" that
        // getEnglish is given literally below.
        assertEquals("Schedule \"Nightly\" removed, account n/a.",
                LangPlatformComponents.get("services.schedule.removed", "Nightly", LangPlatformComponents.get("common.na")));
        assertEquals("Schedule \"Nightly\" removed, account n/a.",
                LangPlatformComponents.getEnglish("services.schedule.removed", "Nightly", "n/a"));
        // The missing key is returned unchanged, and the argument 1 does not appear in it.
        assertEquals("no.such.key", LangPlatformComponents.get("no.such.key", 1));
        assertNull(LangPlatformComponents.getOptional("no.such.key"));
        assertEquals("Event X is unique and already raised; skipping.", Lang.get("services.event.skipping.not.unique", "X"));
        assertEquals("no.such.key", Lang.get("no.such.key"));
    }

    @Test
    void aKeyIsResolvedWhenShown() {
        // toKey keeps the key and its arguments 2 and 5; toString, toEnglishString and getString
        // each format them into "2 min 5 s".
        LangPlatformComponentsKey key = LangPlatformComponents.toKey("common.duration.m", 2, 5);

        assertEquals("2 min 5 s", key.toString());
        assertEquals("2 min 5 s", key.toEnglishString());
        assertEquals("2 min 5 s", LangPlatformComponents.getString(key));
        // A plain string with no key behind it is returned as given.
        assertEquals("plain", LangPlatformComponents.getEnglishString("plain"));
    }
}
