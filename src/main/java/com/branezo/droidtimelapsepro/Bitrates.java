/*
 * Maps a frame height to a default video bitrate by scanning the heights from highest to lowest
 * and taking the first one the height reaches. getBitrateKbps divides that result by 1024.
 */
package com.branezo.droidtimelapsepro;

/**
 * Default video bitrates for the frame heights of the quality list: 2160, 1080, 720, 480 and 144.
 * A height between two of them gets the bitrate of the lower one, and a height under 144 that of
 * 144.
 */
public class Bitrates {

    // Frame heights, highest first
    private static final int[] HEIGHTS = {2160, 1080, 720, 480, 144};
    // Bitrate of each height in bits per second
    private static final int[] BITS = {48000000, 17000000, 12000000, 5000000, 192000};

    // Default bitrate in bits per second
    public static int getBitrateBits(int frameHeight) {
        // For 1088 the scan passes 2160, stops at 1080 and returns 17000000.
        for (int i = 0; i < HEIGHTS.length; i++) {
            if (frameHeight >= HEIGHTS[i]) {
                return BITS[i];
            }
        }
        // Only heights under 144 get here, and they share 144's bitrate.
        return BITS[BITS.length - 1];
    }

    // Default bitrate in the bitrate dialog's unit of 1024 bit/s
    public static int getBitrateKbps(int frameHeight) {
        // Integer division truncates, so 17000000 / 1024 gives 16601.
        return getBitrateBits(frameHeight) / 1024;
    }
}
