/*
 * Drives full recordings through the base class helpers. It checks the fake recorder's state and
 * settings, the output file and its MediaStore row, the timer and progress bar, and the
 * notification. Each way a recording ends is checked for whether the file is kept and indexed: the
 * stop button, the duration limit, low battery or storage, back, focus loss and leaving by home.
 * Delay and auto-stop settings come from the camera and settings dialogs.
 */
package com.branezo.droidtimelapsepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branezo.droidtimelapsepro.device.PhoneRecorder;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Recording, its delay, timer, auto-stop, notification and the ways it ends.
 */
public class RecordingTest extends TimelapseTestBase {

    private boolean recording() {
        // The left buttons are hidden for as long as a recording runs, so their visibility tells
        // whether one is running.
        return !shown(R.id.layout_leftbuttons);
    }

    private int indexed(File file) {
        Cursor rows = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, "_data = ?", new String[]{file.getPath()}, null);
        // Counts the MediaStore rows for the file's path; 1 means the file was scanned exactly
        // once.
        int count = rows.getCount();
        rows.close();
        return count;
    }

    private int notifications() {
        // The number of notifications currently posted.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void recordingWithProfileIsKeptAndScanned() throws Exception {
        launch();
        fastFrames();
        record();
        PhoneRecorder recorder = recorder();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(1920, recorder.getVideoWidth());
        assertEquals(1080, recorder.getVideoHeight());
        assertEquals(30, recorder.getVideoFrameRate());
        assertEquals(17000000, recorder.getVideoEncodingBitRate());
        assertEquals("10.3", recorder.getParameter("time-lapse-fps"));
        assertEquals("0", recorder.getParameter("video-param-rotation-angle-degrees"));
        // 0 means no limit, matching the unlimited default duration.
        assertEquals(0, recorder.getMaxDuration());
        File file = new File(recorder.getOutputPath());
        assertEquals(folder(), file.getParentFile());
        // The file is named VID_ plus an 8-digit and a 6-digit group, ending in .mp4.
        assertTrue(file.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertTrue(recording());
        assertTrue(shown(R.id.rec_timer));
        assertEquals(1, notifications());

        tap(R.id.button_start);
        // Stopping releases the recorder, keeps the file, indexes it once and removes the
        // notification.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertFalse(recording());
        assertTrue(file.exists());
        assertEquals(1, indexed(file));
        assertEquals(0, notifications());
    }

    @Test
    public void timerShowsVideoTimeOfFramesCaptured() throws Exception {
        launch();
        fastFrames();
        // Video length 1 min: the progress bar counts the frames
        tap(R.id.button_duration);
        choose(4);
        record();
        waitMs(3500);
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.prog_bar);
        // 60 s × 30 fps gives 1800 frames.
        assertEquals(1800, progress.getMax());
        int frames = progress.getProgress();
        // After 3.5 s with the fast frames, more than 31 frames must have been captured.
        assertTrue(frames > 31);
        // The label shows the frames before the last one at 30 fps
        int ms = (frames - 1) * 1000 / 30;
        assertEquals(String.format(" %02d.%02d ", ms / 1000, ms % 1000 / 10),
                ((TextView) activity.findViewById(R.id.rec_timer)).getText().toString());
    }

    @Test
    public void stopInsideFirstFramesDropsFile() {
        launch();
        // Started without fastFrames, so the first frame is still pending.
        tap(R.id.button_start);
        File file = new File(recorder().getOutputPath());
        assertTrue(file.exists());
        // Back during the first frame leaves at once
        activity.onBackPressed();
        controller.pause().stop().destroy();
        // With too few frames captured, the file is deleted and a toast says why.
        assertFalse(file.exists());
        assertEquals("Ошибка, очень мало кадров захвачено!", toast());
    }

    // Start a recording with the 1 s autostart delay of the camera dialog
    private void startAfterDelay() {
        launch();
        fastFrames();
        tap(R.id.button_cam);
        click(R.id.button_delay);
        choose(1);
        tap(R.id.button_start);
    }

    @Test
    public void autostartDelayHoldsCapture() throws Exception {
        startAfterDelay();
        // During the delay the timer shows its delay label, and the recorder stays prepared but
        // not started.
        assertEquals("Задержка", ((TextView) activity.findViewById(R.id.rec_timer)).getText().toString());
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder().getState());
        // 2.5 s is longer than the 1 s delay.
        waitMs(2500);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
    }

    @Test
    public void delayedStartThatFailsSaysSoAndCloses() throws Exception {
        startAfterDelay();
        File file = new File(recorder().getOutputPath());
        // The camera goes away during the delay, so the recorder can't start
        camera().release();
        waitMs(2500);
        assertEquals("Что-то пошло не так!", toast());
        // The failed start removes the file and closes the activity.
        assertFalse(file.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customDelayIsStored() {
        launch();
        tap(R.id.button_cam);
        click(R.id.button_delay);
        press(DialogInterface.BUTTON_NEUTRAL);
        // 0 h 1 min 5 s is 65000 ms, stored with item position 4.
        pick(0, 1, 5);
        // Pausing stores the settings so they can be read back.
        controller.pause();
        assertEquals(65000, cameraPrefs(0).getInt("delay", -1));
        assertEquals(4, cameraPrefs(0).getInt("delayItem", -1));
    }

    @Test
    public void maxDurationReachedStops() throws Exception {
        launch();
        fastFrames();
        tap(R.id.button_duration);
        choose(1);
        record();
        // Item 1 of the duration list sets a 7000 ms limit.
        assertEquals(7000, recorder().getMaxDuration());
        File file = new File(recorder().getOutputPath());
        // Calls the recorder's info listener by hand, as the recorder would when it hits its
        // limit.
        recorder().getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        idle();
        assertEquals("Макс. продолжительность достигнута", toast());
        assertFalse(recording());
        // A recording stopped at its limit is still kept and indexed.
        assertEquals(1, indexed(file));
    }

    @Test
    public void lowBatteryStopsOnlyWithAutoStop() throws Exception {
        launch();
        fastFrames();
        record();
        // With auto-stop in its default state, low battery ends the recording.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        assertFalse(recording());
        // Idle: the monitor is gone and nothing happens
        activity.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        idle();
        // While idle, the broadcast must leave the activity running.
        assertFalse(activity.isFinishing());

        // Auto-stop off: the recording goes on
        tap(R.id.button_settings);
        press(DialogInterface.BUTTON_NEUTRAL);
        click(R.id.autoStop_switch);
        waitMs(300);
        record();
        activity.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        idle();
        // With auto-stop turned off, low storage is ignored.
        assertTrue(recording());
    }

    @Test
    public void monitorStopsOnlyARunningRecording() {
        launch();
        StorageAlertReceiver monitor = new StorageAlertReceiver(activity);
        // unregister on a monitor that was never registered does nothing.
        monitor.unregister();
        // With no recording running, onReceive starts nothing and does not close the activity.
        monitor.onReceive(activity, new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        assertFalse(recording());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void ledOffPostsNoNotification() throws Exception {
        launch();
        fastFrames();
        tap(R.id.button_settings);
        press(DialogInterface.BUTTON_NEUTRAL);
        // Turning the LED switch off means no notification is posted while recording.
        click(R.id.led_switch);
        record();
        assertTrue(recording());
        assertEquals(0, notifications());
    }

    @Test
    public void backWhileRecordingAsks() throws Exception {
        launch();
        fastFrames();
        record();
        activity.onBackPressed();
        idle();
        // Back while recording opens the exit dialog instead of leaving.
        assertEquals("Выход", ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        assertFalse(activity.isFinishing());
        // Confirming finishes the activity, and destroying it keeps and indexes the file.
        ok();
        assertTrue(activity.isFinishing());
        File file = new File(recorder().getOutputPath());
        controller.pause().stop().destroy();
        idle();
        assertEquals(1, indexed(file));
    }

    @Test
    public void focusLossStopsUnlessIgnored() throws Exception {
        launch();
        fastFrames();
        record();
        // By default, losing window focus leaves the recording running.
        activity.onWindowFocusChanged(false);
        assertTrue(recording());
        tap(R.id.button_start);
        waitMs(400);

        tap(R.id.button_settings);
        // Toggling the ignore switch makes a focus loss stop the recording.
        click(R.id.ignore_switch);
        record();
        activity.onWindowFocusChanged(false);
        idle();
        assertFalse(recording());
    }

    @Test
    public void homeStopsRecording() throws Exception {
        launch();
        fastFrames();
        record();
        File file = new File(recorder().getOutputPath());
        // userLeaving is what a press of home delivers; it stops the recording and indexes the
        // file.
        controller.userLeaving();
        idle();
        assertFalse(recording());
        assertEquals(1, indexed(file));
    }
}
