/*
 * Stand-in for the phone the app runs on under Robolectric: a back camera and a front camera with
 * their time-lapse profiles, the media store and its scanner, held in landscape. The start and the
 * tests call setUp before they launch the app. The cameras' capabilities are PhoneCamera's and the
 * recorder is PhoneRecorder, both named in robolectric.properties.
 */
package com.branezo.droidtimelapsepro.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.view.Surface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;

public class Phone {

    public static void setUp() {
        // Held in landscape, as the app asks: the display turned a quarter from its natural portrait
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);

        // No client holds a camera yet
        PhoneCamera.opened.clear();
        // Back camera: every quality of the list
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addProfile(0, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH, 1920, 1080, 17000000);
        addProfile(0, CamcorderProfile.QUALITY_TIME_LAPSE_1080P, 1920, 1080, 17000000);
        addProfile(0, CamcorderProfile.QUALITY_TIME_LAPSE_720P, 1280, 720, 12000000);
        addProfile(0, CamcorderProfile.QUALITY_TIME_LAPSE_480P, 720, 480, 2000000);
        addProfile(0, CamcorderProfile.QUALITY_TIME_LAPSE_LOW, 176, 144, 192000);
        // Front camera: up to 720p
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        addProfile(1, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH, 1280, 720, 12000000);
        addProfile(1, CamcorderProfile.QUALITY_TIME_LAPSE_720P, 1280, 720, 12000000);
        addProfile(1, CamcorderProfile.QUALITY_TIME_LAPSE_480P, 720, 480, 2000000);
        addProfile(1, CamcorderProfile.QUALITY_TIME_LAPSE_LOW, 176, 144, 192000);

        // The media store and the scanner that fills it
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter scan = new IntentFilter("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        scan.addDataScheme("file");
        RuntimeEnvironment.getApplication().registerReceiver(new MediaScanner(), scan);
    }

    private static void addCamera(int cameraId, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(cameraId, info);
    }

    // An H.264 profile in MPEG-4 at 30 fps
    private static void addProfile(int cameraId, int quality, int width, int height, int bitRate) {
        ShadowCamcorderProfile.addProfile(cameraId, quality, ShadowCamcorderProfile.createProfile(
                0, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, bitRate, 30,
                width, height, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 1));
    }
}
