/*
 * Checks convertByteString: below 1048576 bytes it shows KB with two decimals (512 → 0.50KB), from
 * there on MB, and 1.5 × 2^30 bytes shows as 1.50GB.
 */
package com.weldalin.musicpro.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void sizesUseKbMbAndGbInStepsOf1024() {
        assertEquals("0.50KB", StringUtil.convertByteString(512));
        assertEquals("1023.00KB", StringUtil.convertByteString(1047552));
        assertEquals("1.00MB", StringUtil.convertByteString(1048576));
        assertEquals("3.50MB", StringUtil.convertByteString(3670016));
        assertEquals("1.50GB", StringUtil.convertByteString(1610612736L));
    }
}
