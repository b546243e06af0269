/*
 * Pins down the text rules behind sign-up and updates. ValidatorUtil decides which emails,
 * passwords and names are accepted and what counts as empty. VersionUtils compares version strings
 * part by part, and StringUtils makes random keys and capitalises labels.
 */
package com.torsatia.android.findsterduo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextRulesTest {

    @Test
    public void emailNeedsLocalPartAtAndDottedDomain() {
        for (String ok : new String[]{"a@b.co", "first.last+tag@mail.example.org", "x_y-z@sub-domain.example"}) {
            assertTrue(ok, ValidatorUtil.isValidEmail(ok));
        }
        // Rejected forms include null or empty input and no @ or dotted domain. So are an empty
        // local part, a one-letter top-level domain and a space, a leading, trailing or doubled
        // dot, a domain label starting with a hyphen, and a trailing space.
        for (String bad : new String[]{null, "", "plain", "a@b", "@b.com", "a@.com", "a@b.c", "a b@c.com",
                ".a@b.com", "a.@b.com", "a..b@c.com", "a@b..com", "a@-b.com", "a@b.com "}) {
            assertFalse(String.valueOf(bad), ValidatorUtil.isValidEmail(bad));
        }
    }

    @Test
    public void passwordNeedsEightCharactersNameMustNotBeBlank() {
        // Seven characters fail and eight pass.
        assertFalse(ValidatorUtil.validatePassword("1234567"));
        assertTrue(ValidatorUtil.validatePassword("12345678"));
        assertFalse(ValidatorUtil.validatePassword(null));
        assertTrue(ValidatorUtil.validateName("Rex"));
        // A blank name fails, yet isEmpty treats " " as not empty: only null and "" count.
        assertFalse(ValidatorUtil.validateName("   "));
        assertFalse(ValidatorUtil.validateName(null));
        assertTrue(ValidatorUtil.isEmpty(""));
        assertTrue(ValidatorUtil.isEmpty(null));
        assertFalse(ValidatorUtil.isEmpty(" "));
    }

    @Test
    public void versionsCompareNumericallyPartByPart() {
        // Parts compare as numbers: 2 < 11, "08" equals "8", and missing parts count as zero, so
        // "2.0" equals "2.0.0".
        assertTrue(VersionUtils.compareVersion("1.2", "1.11") < 0);
        assertTrue(VersionUtils.compareVersion("1.04", "1.05") < 0);
        assertTrue(VersionUtils.compareVersion("1.08", "1.8") == 0);
        assertEquals(0, VersionUtils.compareVersion("2.0", "2.0.0"));
        assertTrue(VersionUtils.compareVersion("2.0.1", "2.0") > 0);
        assertTrue(VersionUtils.compareVersion("10.0", "9.9") > 0);
        // Null and empty versions sort before any real one.
        assertTrue(VersionUtils.compareVersion(null, "1.2") < 0);
        assertTrue(VersionUtils.compareVersion("", "0.1") < 0);
    }

    @Test
    public void keysAreRandomAlphanumericAndLabelsCapitalised() {
        String key = StringUtils.randomString(8);
        assertTrue(key, key.matches("[A-Za-z0-9]{8}"));
        assertNotEquals(key, StringUtils.randomString(8));
        assertEquals("Login success", StringUtils.capitalFirstLetter("login success"));
        assertEquals("", StringUtils.capitalFirstLetter(""));
    }
}
