package com.fenlerel.msdict.viewer.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HtmlUtilsTest {

    @Test
    public void findsCodePointBeyondU20000() {
        assertEquals(1, HtmlUtils.findCodePoint("a\uD840\uDC00", 0, 3, new int[] {0x20000}, false));
    }
}
