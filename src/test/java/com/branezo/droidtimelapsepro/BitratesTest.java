/*
 * Checks both conversions at every table height, then checks that heights between entries, or
 * below all of them, fall to the next lower entry.
 */
package com.branezo.droidtimelapsepro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The default bitrate of each frame height of the quality list, and of the heights between them.
 */
public class BitratesTest {

    @Test
    public void eachHeightHasItsBitrate() {
        int[] heights = {2160, 1080, 720, 480, 144};
        int[] bits = {48000000, 17000000, 12000000, 5000000, 192000};
        for (int i = 0; i < heights.length; i++) {
            assertEquals(bits[i], Bitrates.getBitrateBits(heights[i]));
            // The kbps value is the integer quotient, for example 17000000 / 1024 = 16601.
            assertEquals(bits[i] / 1024, Bitrates.getBitrateKbps(heights[i]));
        }
    }

    @Test
    public void heightsBetweenTakeTheLowerOne() {
        // 1088 lies between 1080 and 2160, so it takes 1080's rate.
        assertEquals(17000000, Bitrates.getBitrateBits(1088));
        // 240 lies between 144 and 480 and takes 144's rate. 120 is under every entry and falls
        // through the loop to the last one.
        assertEquals(192000, Bitrates.getBitrateBits(240));
        assertEquals(192000, Bitrates.getBitrateBits(120));
    }
}
