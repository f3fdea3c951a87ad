/*
 * Works through the quality button's dialog. A list choice sets the profile, the neutral button
 * opens the rotation list and the negative button opens the bitrate field. Results are read from
 * the preview size, toasts and the recorder once a recording starts. The front camera is reached
 * through the settings dialog.
 */
package com.branezo.droidtimelapsepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.hardware.Camera;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

/**
 * The quality, bitrate and rotation dialogs.
 */
public class QualityTest extends TimelapseTestBase {

    // Switch to the front camera through the settings
    private void switchToFrontCamera() {
        tap(R.id.button_settings);
        click(R.id.switchcam_button);
        // The switch can replace the activity instance, so it is fetched again from the controller
        // and given a new surface.
        activity = controller.get();
        createSurface();
    }

    @Test
    public void qualityChoiceChangesProfileAndPreview() throws Exception {
        launch();
        tap(R.id.button_quality);
        choose(2);
        // Item 2 is 720p, and the preview size follows the chosen profile.
        assertEquals("Разрешение видео: 1280 x 720\nЧастота кадров: 30 fps", toast());
        Camera.Size size = camera().getParameters().getPreviewSize();
        assertEquals(1280, size.width);
        assertEquals(720, size.height);
        fastFrames();
        record();
        assertEquals(720, recorder().getVideoHeight());
        // Height 720 takes 12000000 from the bitrate table.
        assertEquals(12000000, recorder().getVideoEncodingBitRate());
    }

    @Test
    public void frontCameraRefusesMissingQualityAndMirrorsRotation() throws Exception {
        launch();
        switchToFrontCamera();
        // The last camera opened must be id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        tap(R.id.button_quality);
        choose(1);
        // A quality the front camera lacks is refused with a toast, and the recording below still
        // uses 720 rows.
        assertEquals("FHD 1080p не поддерживается устройством", toast());
        // Portrait on the front camera is stored as 270, and the landscape display adds nothing
        press(DialogInterface.BUTTON_NEUTRAL);
        choose(1);
        fastFrames();
        record();
        assertEquals(720, recorder().getVideoHeight());
        assertEquals("270", recorder().getParameter("video-param-rotation-angle-degrees"));
    }

    @Test
    public void rearPortraitRecordsAQuarterTurn() throws Exception {
        launch();
        tap(R.id.button_quality);
        press(DialogInterface.BUTTON_NEUTRAL);
        choose(1);
        fastFrames();
        record();
        // Portrait on the rear camera records as a quarter turn, 90.
        assertEquals("90", recorder().getParameter("video-param-rotation-angle-degrees"));
    }

    // Open the bitrate dialog, set the field and confirm
    private EditText bitrate(String text) {
        tap(R.id.button_quality);
        // The negative button opens the bitrate dialog.
        press(DialogInterface.BUTTON_NEGATIVE);
        EditText field = (EditText) dialog().findViewById(R.id.bitrateEdit);
        field.setText(text);
        ok();
        return field;
    }

    @Test
    public void customBitrateGoesToManualSetup() throws Exception {
        launch();
        EditText field = bitrate("20000");
        // Shown in units of 1024 bit/s, the profile's bitrate and the hint for 1080p
        assertEquals("16601", field.getHint().toString());
        fastFrames();
        record();
        // 20000 units × 1024 gives 20480000 bit/s.
        assertEquals(20480000, recorder().getVideoEncodingBitRate());
        // A custom bitrate keeps the 1080p profile's height.
        assertEquals(1080, recorder().getVideoHeight());
    }

    @Test
    public void emptyOrZeroBitrateDropsIt() {
        launch();
        bitrate("20000");
        // An empty field clears the custom bitrate.
        bitrate("");
        controller.pause();
        // Pausing stores the settings. A default of true means false can only be a stored value.
        assertFalse(cameraPrefs(0).getBoolean("setBitrate", true));
        controller.resume();
        bitrate("20000");
        // Zero clears the custom bitrate the same way.
        bitrate("0");
        controller.pause();
        assertFalse(cameraPrefs(0).getBoolean("setBitrate", true));
    }
}
