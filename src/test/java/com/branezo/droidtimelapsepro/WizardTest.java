/*
 * Checks the duration wizard, which turns a recording length and a video length into a frame
 * interval for the info overlay. Each test opens it, picks the recording length from the first
 * list, then the video length from the second; the interval spreads the recording over 30 frames
 * per video second, rounded up to tenths.
 */
package com.branezo.droidtimelapsepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;

/**
 * The duration wizard, from the camera dialog or a tap on the info overlay.
 */
public class WizardTest extends TimelapseTestBase {

    @Test
    public void wizardComputesFrameInterval() {
        launch();
        tap(R.id.button_cam);
        press(DialogInterface.BUTTON_NEUTRAL);
        // 1 h of recording into 30 s of video: 900 frames, 4 s apart
        choose(4);
        choose(3);
        assertTrue(info().startsWith("Интервал кадров: 4сек.\nПродолжительность видео : 30сек\nЗапись : 1ч\n"));
    }

    @Test
    public void intervalRoundsUpToTenths() {
        launch();
        tap(R.id.info_view);
        // 10 min into 7 s: 210 frames, 2857 ms rounded up to 2.9 s
        choose(2);
        choose(1);
        assertTrue(info().startsWith("Интервал кадров: 2.9сек\n"));
    }

    @Test
    public void videoOverAThirdOfRecordingIsRejected() {
        launch();
        tap(R.id.info_view);
        // 1 min of recording: 30 s is more than a third
        choose(0);
        choose(3);
        assertEquals("Длительность видео не может превышать 1/3 от продолжительности записи", toast());
        // A refused pick leaves the default interval and the endless video length in place.
        assertTrue(info().startsWith("Интервал кадров:1 сек.\nПродолжительность видео :Бесконечно"));
        // OK with the refused choice reopens the step; 3 s is a twentieth and passes
        ok();
        assertEquals("Длительность видео не может превышать 1/3 от продолжительности записи", toast());
        choose(0);
        // 60 s into 3 s is 90 frames, 666.7 ms apart, rounded up to 0.7 s.
        assertTrue(info().startsWith("Интервал кадров: 0.7сек\nПродолжительность видео : 3сек\n"));
    }
}
