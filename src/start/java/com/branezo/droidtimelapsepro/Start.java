/*
 * main hands the class to JUnitCore, so the Robolectric runner builds the Android environment
 * before the single @Test method runs. That method prepares the phone and grants the permissions.
 * It then drives MainActivity through setup and fires the surface callbacks by hand, so
 * CameraPreview starts the preview. After draining the main looper it prints each view's state and
 * draws the decor view into a PNG. The process exit status reports whether the run succeeded.
 */
package com.branezo.droidtimelapsepro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branezo.droidtimelapsepro.device.Phone;
import com.branezo.droidtimelapsepro.device.PhoneCamera;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: opens the app under Robolectric as a phone would. It sets up the phone from stubs/,
 * grants the two permissions as the permission screen would, launches MainActivity, creates the
 * preview surface, prints what the main screen shows and saves a picture of it as
 * target/main-screen.png. Robolectric's runner gives it the Android host; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // Going through JUnitCore instead of calling start directly is what lets
        // RobolectricTestRunner load the Android classes; a direct call would run with no Android
        // host.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 1 when the run failed, after each failure's stack trace has been printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The phone, and the permissions the user grants
        Phone.setUp();
        // Granting on the application before the activity is built means onResume finds both
        // permissions and does not send the user to PermissionActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Create, start, resume and show the main screen
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The preview's surface appears, as on a phone
        ViewGroup previewContainer = (ViewGroup) activity.findViewById(R.id.camera_preview);
        // The activity puts the CameraPreview as the container's first child. Robolectric creates
        // no real surfaces, so the fake holder's callbacks are driven by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((CameraPreview) previewContainer.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            // Follows surfaceCreated with surfaceChanged, as a phone would, using the container's
            // laid-out size. In CameraPreview this stops the preview and starts it again.
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, previewContainer.getWidth(), previewContainer.getHeight());
        }
        // Runs whatever the callbacks posted to the main thread before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        // What the main screen shows
        System.out.println("Info overlay:\n" + ((TextView) activity.findViewById(R.id.info_view)).getText());
        String[] names = {"button_start", "button_play", "button_quality", "button_rate", "button_duration",
                "button_cam", "button_settings", "info_view", "rec_timer", "prog_bar", "camera_grid"};
        for (String name : names) {
            // getIdentifier resolves each name to its id at runtime. isShown is true only when the
            // view and all its ancestors are visible.
            View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            System.out.println(name + ": " + (view.isShown() ? "visible" : "hidden"));
        }
        System.out.println("Camera previewing: " + shadowOf(PhoneCamera.current()).isPreviewing()
                + ", preview " + previewContainer.getWidth() + "x" + previewContainer.getHeight());

        // A picture of the screen
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist, because FileOutputStream does not create
        // directories.
        FileOutputStream out = new FileOutputStream("target/main-screen.png");
        // The quality value does not matter for PNG, which is lossless.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: target/main-screen.png");
    }
}
