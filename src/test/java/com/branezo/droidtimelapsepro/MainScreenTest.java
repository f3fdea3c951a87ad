/*
 * Checks the screen's state after launch through the container's child, the shadowed camera and
 * the overlay text. It also checks two cases where the preview restarts or the screen gives up: a
 * camera taken by another app before resume, and a newly created surface.
 */
package com.branezo.droidtimelapsepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen with the camera open, its preview and the info overlay.
 */
public class MainScreenTest extends TimelapseTestBase {

    @Test
    public void mainScreenShowsPreviewAndInfo() throws Exception {
        launch();
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.camera_preview);
        // The activity adds the CameraPreview as the container's first child.
        assertTrue(container.getChildAt(0) instanceof CameraPreview);
        assertTrue(shadowOf(camera()).isPreviewing());
        // Held in landscape, the back sensor mounted at 90 degrees needs no turn
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);
        assertEquals(0, shadowOf(camera()).getDisplayOrientation());
        // The preview has the profile's size and the container its aspect ratio
        Camera.Size size = camera().getParameters().getPreviewSize();
        assertEquals(1920, size.width);
        assertEquals(1080, size.height);
        // The container spans the root's width, and its height follows the preview's aspect ratio
        // with integer division. A container 1920 px wide is 1080 px high.
        assertEquals(activity.findViewById(R.id.root_view).getWidth(), container.getWidth());
        assertEquals(container.getWidth() * 1080 / 1920, container.getHeight());
        // These are the defaults: a 1 s interval and no video limit, so no record limit either,
        // and a speed of 1 s × 30 fps = 30x.
        assertEquals("Интервал кадров:1 сек.\nПродолжительность видео :Бесконечно\nЗапись :Бесконечно\nСкорость : 30x", info());
        assertTrue(shown(R.id.info_view));
        assertFalse(shown(R.id.camera_grid));
        assertFalse(shown(R.id.rec_timer));
    }

    @Test
    public void cameraHeldByAnotherAppOnResumeSaysSoAndCloses() {
        launch();
        controller.pause();
        // Another app takes the camera while this one is away
        Camera other = Camera.open(0);
        controller.resume();
        assertEquals("Камера недоступна", toast());
        assertTrue(activity.isFinishing());
        // Released so the camera is free again after the test.
        other.release();
    }

    @Test
    public void previewSurfaceRestartsThePreview() {
        launch();
        // With the preview stopped, creating the surface must start it again through the
        // callbacks.
        camera().stopPreview();
        createSurface();
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void gridShowsWhenOn() {
        // The grid setting is read from the stored preferences at launch, so it is written before
        // launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("framelapsepro", 0).edit().putBoolean("showGrid", true).commit();
        launch();
        View grid = activity.findViewById(R.id.camera_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
    }
}
