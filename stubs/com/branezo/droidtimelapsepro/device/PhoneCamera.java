/*
 * Stand-in for a phone's camera under Robolectric: Robolectric's camera with a phone's
 * capabilities laid over its parameters (focus modes, flash with torch, white balance, colour
 * effects, zoom, exposure and white-balance locks, and preview sizes that include the time-lapse
 * profiles' sizes). Like a phone, it serves one client at a time, hands out a copy of its
 * settings, which only setParameters changes, and reports the end of each autofocus.
 */
package com.branezo.droidtimelapsepro.device;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {

    // What the phone offers
    private static final String[][] OFFERED = {
            {"focus-mode-values", "auto,macro,continuous-picture,infinity"},
            {"flash-mode-values", "off,torch"},
            {"whitebalance-values", "auto,incandescent,fluorescent,daylight,cloudy-daylight"},
            {"effect-values", "none,mono,sepia,blackboard,whiteboard"},
            {"zoom-supported", "true"},
            {"max-zoom", "4"},
            {"zoom-ratios", "100,150,200,300,400"},
            {"auto-exposure-lock-supported", "true"},
            {"auto-whitebalance-lock-supported", "true"},
            {"preview-size-values", "176x144,320x240,640x480,720x480,1280x720,1920x1080"}
    };

    // The setting to start from where the current one is missing or not offered
    private static final String[][] START = {
            {"focus-mode", "auto"},
            {"flash-mode", "off"},
            {"whitebalance", "auto"},
            {"effect", "none"},
            {"zoom", "0"},
            {"auto-exposure-lock", "false"},
            {"auto-whitebalance-lock", "false"}
    };

    private static Camera current;

    // The camera each client opened last, by camera id
    static final Map<Integer, Camera> opened = new HashMap<>();

    @RealObject
    private Camera camera;

    // The camera opened last
    public static Camera current() {
        return current;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        // A camera that a client still holds refuses the next one
        Camera holder = opened.get(cameraId);
        if (holder != null && !((ShadowCamera) Shadow.extract(holder)).isReleased()) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        current = ShadowCamera.open(cameraId);
        opened.put(cameraId, current);
        return current;
    }

    // A fresh copy of the camera's settings, as a phone hands out: only setParameters changes them
    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        for (String[] offer : OFFERED) {
            parameters.set(offer[0], offer[1]);
        }
        for (String[] start : START) {
            String offered = parameters.get(start[0] + "-values");
            String setting = parameters.get(start[0]);
            if (setting == null || (offered != null && !Arrays.asList(offered.split(",")).contains(setting))) {
                parameters.set(start[0], start[1]);
            }
        }
        return copy(parameters);
    }

    // The camera keeps the settings as they are now, not the app's object
    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        // Any value is accepted, even one not offered, where a phone's camera throws on
        // unsupported settings; an unoffered value falls back to its START value on the next
        // getParameters.
        super.setParameters(copy(parameters));
    }

    private Camera.Parameters copy(Camera.Parameters parameters) {
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, camera));
        copy.unflatten(parameters.flatten());
        return copy;
    }

    @Implementation
    protected void autoFocus(final Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        // The lens settles and the camera reports it
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Focus always succeeds here, while a phone's callback reports false when the lens
                // could not focus.
                invokeAutoFocusCallback(true, camera);
            }
        });
    }
}
