/*
 * Checks MathUtil's size text (the largest of B, KB and MB not above the value, with one decimal,
 * an empty string for 0, a point even in a locale with a decimal comma) and its MD5 hex output.
 */
package com.sina.merp.utils;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void sizesTakeTheLargestUnitNotAboveTheValue() {
        assertEquals("512.0B", MathUtil.intSizeWithString(512));
        // 1536 is 1.5 × 1024, so KB is the largest unit not above it and the text is 1.5KB.
        assertEquals("1.5KB", MathUtil.intSizeWithString(1536));
        assertEquals("2.0MB", MathUtil.intSizeWithString(2 * 1048576));
        assertEquals("", MathUtil.intSizeWithString(0));
        assertEquals(1.5, MathUtil.FormatSize(1536, MathUtil.SIZETYPE_KB), 0.0);
    }

    @Test
    public void sizesReadTheSameInALocaleWithADecimalComma() {
        Locale before = Locale.getDefault();
        // Germany's default number format uses a decimal comma; finally restores the previous
        // default, so other tests keep their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1.5KB", MathUtil.intSizeWithString(1536));
            assertEquals("1.5KB", MathUtil.doubleSizeWithString(1536));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void md5IsThirtyTwoLowercaseHexDigits() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MathUtil.toMD5("abc"));
    }
}
