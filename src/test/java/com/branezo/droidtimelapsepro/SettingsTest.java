/*
 * Drives the settings dialog and the other-settings dialog behind its neutral button, and checks
 * what each control changes: window flags, overlay views, camera parameters, started intents,
 * stored preferences and the recording folder. Each test launches the app, opens a dialog with a
 * tap, then works it with click, press and choose, which always act on the latest dialog. Values
 * meant to outlive the activity are checked after restart or read from the stored preferences,
 * app-wide and per camera.
 */
package com.branezo.droidtimelapsepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/**
 * The settings, the other settings, and what persists across restarts.
 */
public class SettingsTest extends TimelapseTestBase {

    private void openSettings() {
        tap(R.id.button_settings);
    }

    private void openOtherSettings() {
        openSettings();
        press(DialogInterface.BUTTON_NEUTRAL);
    }

    /**
     * Reads the message of whichever dialog opened last, so it follows the help dialog into the
     * guide and then the FAQ.
     */
    private String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void settingsApplyAndPersistAcrossRestart() {
        launch();
        openSettings();
        // Sleep clears the keep-screen-on flag, grid shows the grid overlay and sound stores
        // soundOn as true; each effect is read straight from the window, the view or the
        // preferences.
        click(R.id.sleep_switch);
        click(R.id.grid_switch);
        click(R.id.sound_switch);
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertTrue(shown(R.id.camera_grid));
        tap(R.id.button_rate);
        choose(5);
        // The restart makes a new activity, so the checks below see only what was stored.
        restart();
        assertTrue(shown(R.id.camera_grid));
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertTrue(activity.getSharedPreferences("framelapsepro", 0).getBoolean("soundOn", false));
        assertTrue(info().startsWith("Интервал кадров: 10сек.\n"));
    }

    @Test
    public void cameraSwitchKeepsEachCamerasSettings() {
        launch();
        tap(R.id.button_rate);
        choose(4);
        openSettings();
        // With two cameras the button switches at once, without a list; camera 1 opens with the
        // default interval because intervals are kept per camera, and switching back brings camera
        // 0's 5 s back.
        click(R.id.switchcam_button);
        activity = controller.get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(info().startsWith("Интервал кадров:1 сек.\n"));
        openSettings();
        click(R.id.switchcam_button);
        activity = controller.get();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(info().startsWith("Интервал кадров: 5сек.\n"));
    }

    @Test
    public void moreCamerasOpenAChooser() {
        // A third camera with its own time-lapse profile makes the switch button offer a list
        // instead of toggling; the list labels cameras from 1.
        Camera.CameraInfo third = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(2, third);
        ShadowCamcorderProfile.addProfile(2, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH, 2, 2, 5000000, 30, 1280, 720, 3, 96000, 48000, 1));
        launch();
        openSettings();
        click(R.id.switchcam_button);
        assertEquals("Камера 3", item(2).toString());
        choose(2);
        assertEquals(2, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void linksOpenTheirPages() {
        launch();
        openSettings();
        // Settings are opened anew before each link, and each check reads the next activity the
        // app started.
        click(R.id.more_apps_button);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/apps/dev"));
        openSettings();
        click(R.id.community_button);
        click(R.id.fbButton);
        assertEquals("fb://page/PAGE_ID", shadowOf(activity).getNextStartedActivity().getDataString());
        openSettings();
        click(R.id.about_button);
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("https://vendor.example/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
        openSettings();
        click(R.id.about_button);
        press(DialogInterface.BUTTON_NEGATIVE);
        // The support mail is started inside a chooser, so its mailto intent is read from the
        // chooser's EXTRA_INTENT.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@vendor.example", email.getDataString());
    }

    @Test
    public void helpLeadsToGuideAndFaq() {
        launch();
        openSettings();
        click(R.id.help_button);
        assertEquals(activity.getString(R.string.help_msg), message());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(activity.getString(R.string.guide), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.faq), message());
    }

    @Test
    public void resetWipesPreferences() {
        launch();
        tap(R.id.button_rate);
        // Picking 5 s first gives camera 0's preferences an entry for the reset to wipe.
        choose(4);
        openSettings();
        click(R.id.reset_button);
        ok();
        activity = controller.get();
        // Both the app-wide file and camera 0's file must be empty, and the overlay must show the
        // 1 s default again.
        assertTrue(activity.getSharedPreferences("framelapsepro", 0).getAll().isEmpty());
        assertTrue(cameraPrefs(0).getAll().isEmpty());
        assertTrue(info().startsWith("Интервал кадров:1 сек.\n"));
    }

    @Test
    public void otherSettingsApplyToCameraAndScreen() {
        launch();
        openOtherSettings();
        click(R.id.perf_switch);
        // camera() hands out a copy of the settings the app last passed to setParameters, so this
        // sees only what the switch applied.
        assertTrue(camera().getParameters().get("recording-hint").equals("true"));
        click(R.id.info_switch);
        assertEquals(View.GONE, activity.findViewById(R.id.info_view).getVisibility());
        // The flash switch shows because the phone's camera offers torch among its flash modes.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.flash_switch).getVisibility());
        click(R.id.flash_switch);
        assertEquals("torch", camera().getParameters().getFlashMode());
        click(R.id.flash_switch);
        assertEquals("off", camera().getParameters().getFlashMode());
    }

    @Test
    public void customFolderTakesRecordings() throws Exception {
        launch();
        File custom = new File(folder().getParentFile(), "Custom");
        custom.mkdirs();
        openOtherSettings();
        click(R.id.storagedir_button);
        press(DialogInterface.BUTTON_NEUTRAL);
        // The picker lists the parent and the folders in DCIM
        for (int i = 0; i < dialog().getListView().getCount(); i++) {
            if (item(i).toString().equals("Custom")) {
                choose(i);
            }
        }
        ok();
        // The chosen folder is shown with Framelapse appended, and the recording must land in that
        // subfolder.
        assertEquals(custom.getPath() + "/Framelapse", ((TextView) dialog().findViewById(R.id.customdir_path)).getText().toString());
        // The 0.1 s preset keeps the start button's cool-down short enough for record() to wait
        // out.
        fastFrames();
        record();
        assertEquals(new File(custom, "Framelapse"), new File(recorder().getOutputPath()).getParentFile());
    }

    @Test
    public void zoomFromSettingsAndTwoFingers() throws Exception {
        launch();
        openOtherSettings();
        click(R.id.zoomview_button);
        SeekBar bar = (SeekBar) dialog().findViewById(R.id.zoom_bar);
        assertEquals(4, bar.getMax());
        bar.setProgress(2);
        assertEquals(2, camera().getParameters().getZoom());
        // Step 2 picks the third zoom ratio, 200, shown as 200 / 100 = 2.0x.
        assertEquals("  2.0x", ((TextView) dialog().findViewById(R.id.zoom_text)).getText().toString());
        dialog().dismiss();
        waitMs(1200);

        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        long now = SystemClock.uptimeMillis();
        // A second finger going down on the preview (pointer index 1, id 1) reopens the zoom
        // dialog at the camera's current step.
        activity.findViewById(R.id.camera_preview).dispatchTouchEvent(MotionEvent.obtain(now, now,
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
        assertTrue(dialog().isShowing());
        assertEquals(2, ((SeekBar) dialog().findViewById(R.id.zoom_bar)).getProgress());
    }
}
