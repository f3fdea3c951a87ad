/*
 * Opens the camera dialog from the main screen and drives its controls through the base class
 * helpers. Each result is read back from the shadowed camera's parameters. Each list test opens
 * one sub-dialog, checks the labels it offers and picks an item by position. The lock test shows
 * that the exposure and white balance locks are set on the camera only while a recording runs.
 */
package com.branezo.droidtimelapsepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The camera dialog's locks and modes, and a tap on the preview to focus.
 */
public class CameraDialogTest extends TimelapseTestBase {

    private void openCameraDialog() {
        // The camera dialog opens from a tap on the camera button on the main screen.
        tap(R.id.button_cam);
    }

    private void openFromCameraDialog(int button) {
        // Every sub-dialog is reached from the camera dialog, so that dialog is opened first.
        openCameraDialog();
        click(button);
    }

    private static List<String> items() {
        List<String> items = new ArrayList<>();
        // Reads the open list dialog's labels in order, so a test can compare the whole list as
        // one string.
        for (int i = 0; i < dialog().getListView().getCount(); i++) {
            items.add(item(i).toString());
        }
        return items;
    }

    @Test
    public void dialogShowsEveryControlThePhoneOffers() {
        launch();
        openCameraDialog();
        int[] controls = {R.id.exp_switch, R.id.awb_switch, R.id.button_delay, R.id.button_focus,
                R.id.button_white, R.id.button_color, R.id.button_exp};
        for (int control : controls) {
            // Each control must be VISIBLE, not just present in the layout.
            assertEquals(View.VISIBLE, dialog().findViewById(control).getVisibility());
        }
    }

    @Test
    public void fiveButtonsFitADialog320dpWide() {
        launch();
        openCameraDialog();
        // Forces the dialog window to 320 dp, converted to pixels with the display density. Idling
        // then lets layout run again before anything is measured.
        dialog().getWindow().setLayout((int) (320 * activity.getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT);
        idle();
        int[] buttons = {R.id.button_delay, R.id.button_focus, R.id.button_white, R.id.button_color, R.id.button_exp};
        for (int button : buttons) {
            View view = dialog().findViewById(button);
            // A zero width would mean the button was squeezed out. Its right edge must also stay
            // inside its parent.
            assertTrue(view.getWidth() > 0);
            assertTrue(view.getRight() <= ((View) view.getParent()).getWidth());
        }
    }

    @Test
    public void locksHoldOnlyWhileRecording() throws Exception {
        launch();
        openCameraDialog();
        click(R.id.exp_switch);
        click(R.id.awb_switch);
        ok();
        // Turning both switches on and confirming only stores the locks; the camera reports no
        // lock until a recording starts.
        assertFalse(camera().getParameters().getAutoExposureLock());
        fastFrames();
        record();
        assertTrue(camera().getParameters().getAutoExposureLock());
        assertTrue(camera().getParameters().getAutoWhiteBalanceLock());
        // Tapping start again stops the recording, and both locks must be released with it.
        tap(R.id.button_start);
        assertFalse(camera().getParameters().getAutoExposureLock());
        assertFalse(camera().getParameters().getAutoWhiteBalanceLock());
    }

    @Test
    public void focusModeListDropsContinuousAndApplies() {
        launch();
        openFromCameraDialog(R.id.button_focus);
        // The list holds no continuous focus mode, so position 2 is infinity.
        assertEquals("[auto, macro, infinity]", items().toString());
        choose(2);
        assertEquals("infinity", camera().getParameters().getFocusMode());
        // Out of auto and macro a tap does not focus
        assertFalse(tapFocuses());
    }

    // Tap the preview: whether the camera was asked to focus
    private boolean tapFocuses() {
        activity.findViewById(R.id.camera_preview).performClick();
        // Read right after the click, before idling, so it captures the request itself and not its
        // outcome.
        boolean focusing = shadowOf(camera()).hasRequestedAutoFocus();
        // The camera reports focus, and the hint goes
        idle();
        // Once the focus callback has been delivered, the hint must be hidden whether or not focus
        // was asked for.
        assertFalse(shown(R.id.focus_hint));
        return focusing;
    }

    @Test
    public void tapOnPreviewFocusesInAutoAndMacro() {
        launch();
        assertTrue(tapFocuses());
        // A second tap must focus again, so the first focus leaves nothing behind that blocks
        // another.
        assertTrue(tapFocuses());
        openFromCameraDialog(R.id.button_focus);
        choose(1);
        assertEquals("macro", camera().getParameters().getFocusMode());
        assertTrue(tapFocuses());
    }

    @Test
    public void whiteBalanceApplies() {
        launch();
        openFromCameraDialog(R.id.button_white);
        choose(3);
        assertEquals("daylight", camera().getParameters().getWhiteBalance());
    }

    @Test
    public void colourEffectsDropBoardsAndApply() {
        launch();
        openFromCameraDialog(R.id.button_color);
        // Only these three effects are listed, so position 2 is sepia.
        assertEquals("[none, mono, sepia]", items().toString());
        choose(2);
        assertEquals("sepia", camera().getParameters().getColorEffect());
    }

    @Test
    public void exposureMapsToCameraRange() {
        launch();
        openFromCameraDialog(R.id.button_exp);
        choose(0);
        // The first item sets a compensation of 6 and the fourth sets -3.
        assertEquals(6, camera().getParameters().getExposureCompensation());
        openFromCameraDialog(R.id.button_exp);
        choose(3);
        assertEquals(-3, camera().getParameters().getExposureCompensation());
    }
}
