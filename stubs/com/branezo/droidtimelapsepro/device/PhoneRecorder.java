/*
 * Stand-in for a phone's video recorder under Robolectric: Robolectric's recorder, which also
 * keeps the parameters it is given (capture rate, orientation hint) and, as a phone's does,
 * creates the output file when it is prepared and fails to start once its camera is released. It
 * encodes nothing.
 */
package com.branezo.droidtimelapsepro.device;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Tracks the most recent recorder through a static field set in setOutputFile, so tests can reach
 * it via latest() and read the parameters it kept; each setParameter string is split at its first
 * '=' only.
 */
@Implements(MediaRecorder.class)
public class PhoneRecorder extends ShadowMediaRecorder {

    private static PhoneRecorder latest;
    private final Map<String, String> parameters = new HashMap<>();

    // The recorder given an output file last
    public static PhoneRecorder latest() {
        return latest;
    }

    // A parameter the recorder was given, such as "time-lapse-fps"
    public String getParameter(String name) {
        return parameters.get(name);
    }

    @Implementation
    protected void setParameter(String nameValuePair) {
        String[] pair = nameValuePair.split("=", 2);
        parameters.put(pair[0], pair[1]);
    }

    @Implementation
    protected void setOutputFile(String path) {
        super.setOutputFile(path);
        latest = this;
    }

    @Implementation
    protected void prepare() {
        try {
            new File(getOutputPath()).createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.prepare();
    }

    // It records from a camera that is still there
    @Implementation
    protected void start() {
        if (getCamera() != null && ((ShadowCamera) Shadow.extract(getCamera())).isReleased()) {
            throw new RuntimeException("start failed.");
        }
        super.start();
    }
}
