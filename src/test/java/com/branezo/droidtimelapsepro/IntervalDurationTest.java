/*
 * Each test sets a value through the rate or duration button. A value is either a preset chosen by
 * position or a custom value entered with the neutral button and a picker. The test then reads the
 * info overlay, a toast or the recorder. The overlay's speed is the interval in seconds times the
 * output frame rate. The record time is the video duration in frames times the interval.
 */
package com.branezo.droidtimelapsepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Frame interval and video duration, presets and custom values, and the info overlay's labels
 * that follow them.
 */
public class IntervalDurationTest extends TimelapseTestBase {

    @Test
    public void intervalPresetSetsCaptureRateAndLabels() throws Exception {
        launch();
        tap(R.id.button_rate);
        choose(4);
        assertTrue(info().startsWith("Интервал кадров: 5сек.\n"));
        // Speed is interval times frame rate, so 5 s × 30 fps gives 150x.
        assertTrue(info().endsWith("Скорость : 150x"));
        // Starting a recording is what hands the capture rate to the recorder.
        tap(R.id.button_start);
        assertEquals("0.206", recorder().getParameter("time-lapse-fps"));
    }

    @Test
    public void customIntervalWithTenths() {
        launch();
        tap(R.id.button_rate);
        press(DialogInterface.BUTTON_NEUTRAL);
        // Show the tenths and set 1 h 2 min 3.4 s
        click(R.id.button_showms);
        // The tenths picker starts hidden, and the show button reveals it.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.npms).getVisibility());
        ((NumberPicker) dialog().findViewById(R.id.npms)).setValue(4);
        // Picks hours, minutes and seconds: 1 h 2 min 3 s, plus the 4 tenths set above.
        pick(1, 2, 3);
        assertTrue(info().startsWith("Интервал кадров: 1ч. 2мин. 3.4сек\n"));
        // 3723.4 s × 30 fps gives 111702x.
        assertTrue(info().endsWith("Скорость : 111702x"));
        // A custom interval reopens its own dialog, with the tenths shown
        tap(R.id.button_rate);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.npms).getVisibility());
    }

    @Test
    public void customIntervalOfZerosIsRejected() {
        launch();
        tap(R.id.button_rate);
        press(DialogInterface.BUTTON_NEUTRAL);
        // An all-zero interval is refused with a toast, and the interval stays at the default 1 s.
        pick(0, 0, 0);
        assertEquals("Значение должно быть больше 0", toast());
        assertTrue(info().startsWith("Интервал кадров:1 сек.\n"));
        // The custom dialog opens again
        assertTrue(dialog().isShowing());
        // The reopened dialog has the tenths picker GONE again.
        assertEquals(View.GONE, dialog().findViewById(R.id.npms).getVisibility());
    }

    @Test
    public void durationPresetSetsLimitAndRecordTime() throws Exception {
        launch();
        tap(R.id.button_duration);
        choose(2);
        // 10 s of video at 30 fps is 300 frames, which take 5 min at 1 s apart.
        assertTrue(info().contains("Продолжительность видео : 10сек\nЗапись : 5мин\n"));
        fastFrames();
        // With the faster frames, the same 300 frames take 30 s.
        assertTrue(info().contains("Запись : 30сек\n"));
        record();
        // The video duration becomes the recorder's limit, in milliseconds.
        assertEquals(10000, recorder().getMaxDuration());
    }

    @Test
    public void customDurationAndZerosMeaningUnlimited() {
        launch();
        tap(R.id.button_duration);
        press(DialogInterface.BUTTON_NEUTRAL);
        pick(2, 0, 5);
        // 7205 s of video at 30 fps, 1 s apart: 216150 s = 2 days 12 h
        assertTrue(info().contains("Продолжительность видео : 2ч 5сек\nЗапись : 2дни 12ч\n"));
        tap(R.id.button_duration);
        // Once a custom duration is set, the button opens the custom dialog directly, so no
        // neutral press is needed.
        pick(0, 0, 0);
        // All zeros means no limit. It is confirmed by a toast, not refused as an all-zero
        // interval is.
        assertEquals("Бесконечно", toast());
        assertTrue(info().contains("Продолжительность видео :Бесконечно\nЗапись :Бесконечно\n"));
    }

    @Test
    public void customDurationTellsNewRecordTimeWithInfoOff() {
        // Turning the overlay off in the stored preferences before launch makes the custom
        // duration report its record time in a toast.
        RuntimeEnvironment.getApplication().getSharedPreferences("framelapsepro", 0).edit().putBoolean("showInfo", false).commit();
        launch();
        tap(R.id.button_duration);
        press(DialogInterface.BUTTON_NEUTRAL);
        pick(0, 1, 30);
        // 90 s of video is 2700 frames, which take 45 min at 1 s each.
        assertEquals("Длительность записи: 45мин", toast());
        tap(R.id.button_duration);
        pick(0, 0, 10);
        // 10 s of video is 300 frames, which take 5 min.
        assertEquals("Длительность записи: 5мин", toast());
    }

    @Test
    public void outputFrameRateChangesSpeedAndManualSetup() throws Exception {
        launch();
        tap(R.id.button_settings);
        press(DialogInterface.BUTTON_NEUTRAL);
        click(R.id.framerate_button);
        choose(1);
        // 1 s × 24 fps gives 24x.
        assertTrue(info().endsWith("Скорость : 24x"));
        fastFrames();
        record();
        assertEquals(24, recorder().getVideoFrameRate());
        // The frame rate comes from the manual setting, while the width stays at the 1080p
        // profile's 1920.
        assertEquals(1920, recorder().getVideoWidth());
    }
}
