/*
 * Gives every test the same phone and a small set of user actions. setUpPhone prepares the phone
 * and grants camera and storage permissions before each test; launch builds MainActivity and fires
 * the preview's surface callbacks by hand, and closeApp runs it down afterwards. Every action ends
 * by idling the main looper so what it posted runs before the test checks anything. The dialog
 * helpers act on the latest dialog Robolectric saw, so a test must open one before clicking inside
 * it.
 */
package com.branezo.droidtimelapsepro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.branezo.droidtimelapsepro.device.Phone;
import com.branezo.droidtimelapsepro.device.PhoneCamera;
import com.branezo.droidtimelapsepro.device.PhoneRecorder;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * Launches the app on the phone from stubs/ with both permissions granted, and drives it as a user
 * does: taps, dialog choices and picker values.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TimelapseTestBase {

    /**
     * Set by launch and replaced by restart; both stay null in a test that never launches.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpPhone() {
        Phone.setUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void closeApp() {
        // Skips tests that never launched and an activity that is already destroyed, so the
        // lifecycle is run down only once.
        if (controller != null && !activity.isDestroyed()) {
            // finish comes first so the activity reports isFinishing through pause, stop and
            // destroy, as when a user leaves it.
            activity.finish();
            controller.pause().stop().destroy();
        }
    }

    // Start the app and let the preview's surface appear
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        createSurface();
        return activity;
    }

    protected void createSurface() {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.camera_preview);
        // The preview is the first child of the camera_preview container; its fake holder keeps
        // the callbacks the app registered.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((CameraPreview) container.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Robolectric never creates a surface, so each callback gets created and then changed
            // at 320 x 180, the order a real surface follows.
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, 320, 180);
        }
        idle();
    }

    // Leave the app and come back, as after a restart
    protected MainActivity restart() {
        activity.finish();
        controller.pause().stop().destroy();
        return launch();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Let real time pass for the app's timers, then run what they posted
    protected static void waitMs(long ms) throws InterruptedException {
        Thread.sleep(ms);
        idle();
    }

    protected void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    // Tap a view of the open dialog
    protected static void click(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void choose(int item) {
        // The clicked view is null, and position and id are both the item's index.
        dialog().getListView().performItemClick(null, item, item);
        idle();
    }

    protected static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    protected static void ok() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    protected static CharSequence item(int index) {
        return (CharSequence) dialog().getListView().getAdapter().getItem(index);
    }

    // Set the pickers of the open time dialog and confirm
    protected static void pick(int hours, int minutes, int seconds) {
        ((NumberPicker) dialog().findViewById(R.id.nph)).setValue(hours);
        ((NumberPicker) dialog().findViewById(R.id.npm)).setValue(minutes);
        ((NumberPicker) dialog().findViewById(R.id.nps)).setValue(seconds);
        ok();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String info() {
        return ((TextView) activity.findViewById(R.id.info_view)).getText().toString();
    }

    protected boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static Camera camera() {
        return PhoneCamera.current();
    }

    protected static PhoneRecorder recorder() {
        return PhoneRecorder.latest();
    }

    protected SharedPreferences cameraPrefs(int cameraId) {
        // The file name is the Android release followed by the camera id, so camera 1 on release 9
        // would use "91".
        return activity.getSharedPreferences(Build.VERSION.RELEASE + cameraId, 0);
    }

    protected static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Framelapse");
    }

    // Frame interval preset 0.1 s, so a recording's cool-down is short
    protected void fastFrames() {
        tap(R.id.button_rate);
        choose(0);
    }

    // Start recording, and wait for the start button's cool-down
    protected void record() throws InterruptedException {
        tap(R.id.button_start);
        View start = activity.findViewById(R.id.button_start);
        // Polls up to 250 times at 20 ms, at most 5 s, for the button to turn clickable; if it
        // never does, the method returns without failing.
        for (int i = 0; i < 250 && !start.isClickable(); i++) {
            Thread.sleep(20);
        }
        idle();
    }
}
