/*
 * Records time-lapse video with the legacy Camera and MediaRecorder APIs, in a single activity
 * that also hosts its settings dialogs. onCreate loads the app-wide preferences, opens the saved
 * camera, restores that camera's settings and builds the UI; onResume then sizes the preview and
 * attaches it. The start button runs prepareRecorder, which unlocks the camera and configures the
 * recorder from a time-lapse profile and the chosen frame interval. startRecording and
 * beginCapture then start capture, optionally after a delay, while a Timer drives the on-screen
 * counter; stopRecording undoes these steps and locks the camera again. Dialogs edit shared fields
 * such as frameIntervalMs, maxDurationMs and fps, refreshInfo turns them into the info labels, and
 * onPause saves everything to an app-wide file and a per-camera file, or wipes both when
 * clearOnExit is set.
 */
package com.branezo.droidtimelapsepro;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Camera, recorder, timer and UI state are kept in fields that lifecycle callbacks, dialog
 * listeners and Timer tasks read and write directly, so changing a field's meaning affects many
 * methods at once.
 */
public class MainActivity extends AppCompatActivity {

    // Camera control
    private static int cameraId;
    /**
     * Camera id saved under the nextCam key by savePreferences and read back into the static
     * cameraId by loadPreferences, so a camera switch takes effect only after the activity is
     * recreated.
     */
    private int nextCamera;
    /**
     * Set by the camera dialog switch; the white balance lock is applied by applyLocks when
     * capture begins, and undone when recording stops, and only if the camera reports support.
     */
    private boolean awbLock;
    /**
     * Set by the camera dialog switch; like awbLock, it only records the choice, and the exposure
     * lock is applied at capture start and released at stop.
     */
    private boolean expLock;
    /**
     * When true, prepareRecorder configures the recorder by hand through configureRecorder and
     * uses customBitrate instead of the profile bitrate.
     */
    private boolean customBitrateSet;
    /**
     * Bits per second: the bitrate dialog multiplies the entered value by 1024, so an entry of
     * 5000 becomes 5120000, and it shows the stored value divided by 1024.
     */
    private int customBitrate;

    // Main camera components
    private boolean recording;
    /**
     * Null when no camera is open; releaseCamera nulls it and onResume reopens it, and while the
     * recorder owns it the camera stays unlocked until stopRecording locks it again.
     */
    private Camera camera;
    /**
     * A new recorder is created by prepareRecorder for each recording and nulled by
     * releaseRecorder, which many paths call and which skips a null recorder.
     */
    private MediaRecorder recorder;
    /**
     * Working copy of the camera settings; dialogs change it and push it with applyParameters,
     * stopRecording reloads it from the camera, and saveCameraSettings stores it flattened per
     * camera.
     */
    private Camera.Parameters parameters;
    /**
     * Chosen preview size; its aspect ratio drives the container sizing in previewLayoutUpdater,
     * and setupPreviewSize and restartPreview overwrite its width and height with the profile size
     * before searching.
     */
    private Camera.Size previewSize;
    /**
     * Surface view added to previewContainer in onResume; prepareRecorder hands its surface to the
     * recorder as the preview display.
     */
    private CameraPreview preview;

    // Application controls
    private boolean captureBusy;
    /**
     * When true, onPause wipes both preference stores instead of saving them; reset, fatal camera
     * errors and failed parameter pushes set it.
     */
    private boolean clearOnExit;
    /**
     * True lets the screen time out; false keeps FLAG_KEEP_SCREEN_ON set through applyWindowFlags.
     */
    private boolean screenLock;
    /**
     * When false, losing window focus while recording stops the recording in onWindowFocusChanged.
     */
    private boolean ignoreNotif;
    /**
     * Set true by onResume and false by onPause when a recording continues in the background;
     * stopRecording releases the camera, the preview and the wake lock only when it is false.
     */
    private boolean stopped;
    /**
     * Keeps a new autofocus from starting before the callback of the previous one clears it.
     */
    private boolean focusing;
    /**
     * Enables the shutter sound in startFrameTimer; the settings switch creates or releases
     * soundPool to match.
     */
    private boolean soundOn;

    // Display and media
    private Camera.ErrorCallback errorCallback;
    /**
     * File of the current recording; the failure paths delete it, and a successful stop sends it
     * to the media scanner.
     */
    private File outputFile;

    // Color effects
    private int colorEffectItem;
    /**
     * Name of the active color effect, refreshed from the parameters each time the effect dialog
     * opens.
     */
    private String colorEffect;

    // Exposure settings
    private int expItem;

    // Autofocus
    private String focusMode;
    /**
     * Index of the current focus mode in the filtered list shown by the focus dialog; it keeps its
     * old value when the current mode is missing from that list.
     */
    private int focusItem;
    /**
     * Clears focusing and hides the hint when an autofocus pass ends, successful or not.
     */
    private Camera.AutoFocusCallback autoFocusCallback;
    /**
     * Square hint sized to a quarter of the preview in previewLayoutUpdater, shown while autofocus
     * runs.
     */
    private ImageView focusHint;
    /**
     * Posted through the hint view instead of being called directly, so the visibility change is
     * queued on the view's thread.
     */
    private Runnable showFocusHint;
    private Runnable hideFocusHint;

    // White balance
    private String whiteBalance;
    /**
     * Index of the current white balance in the supported list, refreshed each time the dialog
     * opens.
     */
    private int whiteBalanceItem;

    // Timer components
    private Timer frameTimer;
    /**
     * Fires beginCapture once after delayMs; it is nulled after firing or when stopRecording
     * cancels it.
     */
    private Timer delayTimer;
    /**
     * Cool-down timer started by disableStartTemporarily; when it fires it clears captureBusy and
     * makes the start button clickable again.
     */
    private Timer clickTimer;
    /**
     * Built in initUi; each frame tick posts it to the UI thread to refresh recTimer, advance
     * frameCount and step the progress bar.
     */
    private Runnable timerUpdater;
    /**
     * Output-video time shown by recTimer: the frames captured so far (frameCount) at fps.
     */
    private int elapsedMs;
    /**
     * Ticks of the frame timer since capture began; timerUpdater derives elapsedMs from it.
     */
    private int frameCount;

    // UI elements
    private FrameLayout gridLayer;
    /**
     * Its measured size bounds the preview container in previewLayoutUpdater.
     */
    private RelativeLayout rootView;
    /**
     * Holds the setting buttons that are hidden during recording and shown again when idle.
     */
    private LinearLayout leftButtons;
    private FrameLayout previewContainer;
    /**
     * Shows output-video time during recording, or a delay notice until the first tick.
     */
    private TextView recTimer;
    /**
     * Shown only when a duration limit is set; its maximum is the expected output frame count.
     */
    private ProgressBar progressBar;
    /**
     * Info overlay with the interval, duration, record length and speed labels; tapping it while
     * idle opens the duration wizard.
     */
    private TextView infoView;
    /**
     * Start/stop toggle; its image follows the recording state and a touch listener blocks it
     * while captureBusy is set.
     */
    private ImageButton startButton;
    private ImageButton playButton;
    private ImageButton qualityButton;
    private ImageButton rateButton;
    private ImageButton durationButton;
    private ImageButton settingsButton;
    private ImageButton camButton;
    /**
     * Time-lapse camcorder profile chosen by setVideoQuality; while it is null, the start button
     * refuses to record.
     */
    private CamcorderProfile profile;

    // App state persistence
    private boolean autoStop;
    /**
     * Shows the grid overlay layer; the settings switch applies the change at once.
     */
    private boolean showGrid;
    /**
     * Shows infoView; when false, refreshInfo still updates the label fields, and toasts report
     * the values instead.
     */
    private boolean showInfo;
    private boolean perfMode;
    /**
     * Registered in beginCapture and unregistered in stopRecording, in both cases only when
     * autoStop is on.
     */
    private StorageAlertReceiver autoStopMonitor;
    /**
     * Chooses the parent folder of the output folder: the public DCIM folder when false,
     * storageDir when true.
     */
    private boolean customDir;
    /**
     * Parent path used when customDir is set; restoreCameraSettings fills it with the DCIM path on
     * a first run.
     */
    private String storageDir;
    private boolean ledOn;
    /**
     * Sound id returned by SoundPool.load and played on each frame tick when sound is on.
     */
    private int captureSoundId;
    /**
     * Version string read from preferences; the init default marks a first run.
     */
    private String appVersion;
    /**
     * Label strings built by refreshInfo and saved per camera, so the overlay can show them at
     * startup before any recomputation.
     */
    private String frameInfo;
    private String durationInfo;
    private String recordInfo;
    private String speedInfo;
    /**
     * Count of resumes, raised in onResume; together with runCount it limits how often hint toasts
     * appear.
     */
    private int appCount;
    /**
     * Count of recordings started, raised in startRecording and used by showHintToast.
     */
    private int runCount;

    // Frame capture settings
    private int frameIntervalMs;
    /**
     * Index in the interval preset list; 9 marks a custom value and makes the rate button open the
     * custom picker.
     */
    private int frameItem;
    /**
     * Limit on the output video length passed to MediaRecorder.setMaxDuration; 0 means unlimited.
     */
    private int maxDurationMs;
    /**
     * Index in the duration preset list; 10 marks a custom value and makes the duration button
     * open the custom picker.
     */
    private int durationItem;
    /**
     * Wait before capture begins, in ms; 0 starts capture at once.
     */
    private int delayMs;
    /**
     * Index in the delay preset list; 4 marks a custom value, which makes the camera dialog open
     * the custom picker.
     */
    private int delayItem;

    // Video settings
    private int videoItem;
    /**
     * 0 means the profile frame rate; any other value forces manual recorder configuration with
     * fps.
     */
    private int playbackItem;
    /**
     * Degrees added to the orientation hint, one of 0, 90, 180 or 270; its list index mapping
     * differs between front and rear cameras.
     */
    private int videoRotation;
    /**
     * Preview rotation computed by setCameraDisplayOrientation; prepareRecorder adds it to
     * videoRotation for the file's orientation hint.
     */
    private int displayOrientation;
    /**
     * 4K flag; when set, the recorder uses 3840x2160, manual configuration and the 2160p bitrate
     * table entry.
     */
    private boolean use4k;
    /**
     * Output frame rate; it divides frameCount in the timer label and multiplies the duration in
     * several labels, so it has to stay above 0.
     */
    private int fps;
    /**
     * Cleared on each quality change; when set, it forces prepareRecorder to configure the
     * recorder by hand instead of applying the profile.
     */
    private boolean qualityFailed;

    // Root layout size
    private int layoutWidth;
    /**
     * Root size read inside previewLayoutUpdater after layout; kept as fields but only used inside
     * that runnable.
     */
    private int layoutHeight;

    // System services
    private PowerManager powerManager;
    /**
     * Partial wake lock acquired on resume and when a recording continues in the background,
     * released when an idle pause or a background stop frees the camera.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Posts and cancels the recording notification with id 1, and cancels all of them on fatal
     * errors.
     */
    private NotificationManager notificationManager;
    /**
     * Holds the shutter sound while soundOn is true and is null otherwise; stopFrameTimer does not
     * touch it.
     */
    private SoundPool soundPool;

    // Duration dialog
    private int durationValue;
    /**
     * Wizard state shared by the two wizard dialogs: durationValue holds seconds and durationIndex
     * the list position, passed back when the user returns to the first step.
     */
    private int durationIndex;

    // Layout optimization
    private Runnable previewLayoutUpdater;

    // Video zoom
    private boolean zoomActive;

    // Start the preview layout size calculation
    private void postPreviewLayout() {
        // Start layout update if preview size is set
        if (previewSize != null) {
            // Posting defers the size math until the container has been laid out, so rootView
            // reports its real width and height; without a preview size there is no ratio to fit.
            previewContainer.post(previewLayoutUpdater);
        }
    }

    // Apply all camera settings at once
    private void applyParameters() {
        // Apply camera parameters
        try {
            // Camera.setParameters throws when a value is rejected or the camera is gone; the
            // activity then ends with clearOnExit set, so onPause wipes the stored parameters and
            // they are not reloaded next time.
            camera.setParameters(parameters);
        } catch (Exception e) {
            // Camera no longer available
            Toast.makeText(this, "Что-то пошло не так!", Toast.LENGTH_SHORT).show();
            clearOnExit = true;
            finish();
        }
    }

    // Stop active recording
    private void stopRecording() {
        // MediaRecorder.stop throws a RuntimeException when no valid data was recorded;
        // IllegalStateException is caught first because it is a subclass, and each failure path
        // deletes the unusable file and ends the activity.
        try {
            // Stop recording
            recorder.stop();
        } catch (IllegalStateException e) {
            // Recording was not started
            if (outputFile != null && outputFile.delete()) {
                Toast.makeText(this, "Запись остановили, прежде чем она началась", Toast.LENGTH_SHORT).show();
                // Clearing recording here keeps the later media scan from registering a file that
                // was just deleted.
                recording = false;
            }
            finish();
        } catch (RuntimeException e) {
            // Recording too short
            if (outputFile != null && outputFile.delete()) {
                Toast.makeText(this, "Запись остановлена \u200b\u200bслишком рано", Toast.LENGTH_SHORT).show();
                recording = false;
            }
            finish();
        } catch (Exception e) {
            // Encoder error
            if (outputFile != null && outputFile.delete()) {
                recording = false;
            }
            Toast.makeText(this, "Что-то пошло не так!", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Cancel pending delayed start
        if (captureBusy) {
            // captureBusy is still true during the start delay and the click cool-down, so a stop
            // inside that window cancels both timers; a timer that was already nulled throws and
            // the exception is swallowed.
            try {
                delayTimer.cancel();
                delayTimer.purge();
                delayTimer = null;
            } catch (Exception e) {
                // Timer not running
            }

            try {
                clickTimer.cancel();
                clickTimer.purge();
                clickTimer = null;
            } catch (Exception e) {
                // Timer not running
            }
            // Recording interrupted before frames captured
            if (recording) {
                // Stopping while still busy means too few frames were captured, so the file is
                // dropped and the activity closes.
                if (outputFile != null && outputFile.delete()) {
                    Toast.makeText(this, "Ошибка, очень мало кадров захвачено!", Toast.LENGTH_SHORT).show();
                    recording = false;
                }
            }
            finish();
        }

        // Clean up encoder
        releaseRecorder();

        // Register finished file
        if (recording) {
            // Only a recording that survived the checks above reaches the media scanner.
            scanMediaFile(outputFile);
        }

        // Restore auto modes if locked
        try {
            // Reclaim camera for preview
            camera.lock();
            // Reset parameters for safe restart
            parameters = camera.getParameters();
            // Restore auto exposure and white balance if locked
            if (expLock || awbLock) {
                // applyLocks(false) releases the exposure and white balance locks that
                // beginCapture set, using the freshly read parameters.
                applyLocks(false);
            }

            // Cancel LED indicator if active
            if (ledOn) {
                // Removes the recording notification that beginCapture posted when the LED option
                // was on.
                cancelNotification();
            }
        } catch (Exception e) {
            // Camera not available
        }

        // Stop frame timer
        stopFrameTimer();

        // Reset state
        recording = false;

        // Remove auto stop monitor
        if (autoStop) {
            // Matches the register call in beginCapture; both depend on autoStop, so the flag must
            // not change between them.
            autoStopMonitor.unregister();
        }

        // Update button to start state
        startButton.setImageResource(R.drawable.start);

        // Restore main UI elements
        showIdleUi();

        // Release camera if activity closed
        if (!stopped) {
            // Release camera
            releaseCamera();

            // Remove preview from layout
            try {
                // The activity is paused at this point, so the preview surface is removed with the
                // camera instead of waiting for onResume.
                previewContainer.removeAllViews();
            } catch (Exception e) {
                // Already removed
            }

            // End persistence if active
            if (wakeLock.isHeld()) {
                // The camera and wake lock were kept past onPause only to finish the recording, so
                // both are freed here; in the foreground they stay for the next preview.
                wakeLock.release();
            }
        }
    }

    // Begin video recording:
    private void startRecording() {
        // Update recording state
        recording = true;

        // Count recordings for hints
        runCount++;

        // Update start button
        startButton.setImageResource(R.drawable.rec);

        // Show delay indicator if needed
        if (delayMs == 0) {
            // With no delay the label starts at zero; otherwise a delay notice stays until the
            // first frame tick overwrites it.
            recTimer.setText(" 00.00 ");
        } else {
            recTimer.setText("Задержка");
        }

        // Adjust the ui
        showRecordingUi();

        // Mark capture as busy
        captureBusy = true;

        // Start immediately if no delay
        if (delayMs == 0) {
            // captureBusy is set first, so a stop during the cool-down still finds the busy flag
            // and cancels the timers.
            beginCapture();
        } else {
            // Begin capture after delay
            delayTimer = new Timer();
            // With a delay, the Timer thread posts beginCapture to the UI thread after delayMs,
            // and the timer cancels itself. If the user stops first, stopRecording cancels it,
            // because the captureBusy window covers the delay.
            delayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            beginCapture();
                        }
                    });
                    // Cancel timer after delay
                    delayTimer.cancel();
                    delayTimer.purge();
                    delayTimer = null;
                }
            }, delayMs);
        }
    }

    // Start the camera
    private void beginCapture() {
        // Begin camera capture
        try {
            // recorder.start begins capture; on failure the file is deleted, recording is cleared
            // and clearOnExit is set, so settings are wiped before the activity ends.
            recorder.start();
        } catch (Exception e) {
            // Camera error, reset
            clearOnExit = true;
            if (outputFile != null) {
                outputFile.delete();
            }
            recording = false;
            Toast.makeText(this, "Что-то пошло не так!", Toast.LENGTH_SHORT).show();
            stopRecording();
            finish();
        }

        // Finalize capture
        if (recording) {
            try {
                // The frame timer only drives the on-screen counter and sound; the recorder paces
                // frames from its own capture rate, so the two can drift apart.
                startFrameTimer();

                // Lock exposure and white balance if enabled
                if (expLock || awbLock) {
                    // applyLocks(true) locks only the features that are both supported and
                    // switched on.
                    applyLocks(true);
                }

                // Trigger autofocus
                autoFocus();

                // Show LED indicator if active
                if (ledOn) {
                    // The notification sets lights so a device LED can blink while the screen is
                    // off.
                    showNotification();
                }

                // Activate storage monitor
                if (autoStop) {
                    // The storage monitor is active only during capture; stopRecording unregisters
                    // it under the same autoStop check.
                    autoStopMonitor.register();
                }
            } catch (Exception e) {
                // Camera error ignored
            }
        }
    }

    // Initialize frame capture timer
    private void startFrameTimer() {
        frameTimer = new Timer();
        // elapsedMs counts output-video time, not wall time: each tick counts one frame of playback
        // and elapsedMs becomes frameCount * 1000 / fps, so 30 ticks at 30 fps show 01.00. fps
        // must be non-zero.
        elapsedMs = 0;
        // Reset frame count
        frameCount = 0;
        // The first tick fires at once (delay 0) and then every interval. Ticks run on the Timer
        // thread, so the label update is posted through runOnUiThread.
        // Begin timer with fixed interval
        frameTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ticks run on the Timer thread, while timerUpdater touches views, so it is posted
                // to the UI thread.
                runOnUiThread(timerUpdater);
                if (soundOn && frameIntervalMs >= 1000) {
                    // The shutter sound plays only for intervals of one second or more: 1000 ms
                    // plays on each tick, 500 ms stays silent.
                    soundPool.play(captureSoundId, 1, 1, 1, 0, 1);
                }
            }
        }, 0, frameIntervalMs);
    }

    // Stop frame capture timer
    private void stopFrameTimer() {
        try {
            // frameTimer is null when capture never began, and the resulting exception is
            // swallowed so stopRecording can go on.
            frameTimer.cancel();
            frameTimer.purge();
            frameTimer = null;
        } catch (Exception e) {
            // Already stopped
        }

        // Reset elapsed time
        elapsedMs = 0;
    }

    // Prevent rapid button clicks during video creation:
    private void disableStartTemporarily() {
        // Disable start button during cool down
        captureBusy = true;
        // Both the busy flag and the non-clickable state block the start button: the touch
        // listener consumes touches while busy.
        startButton.setClickable(false);
        clickTimer = new Timer();
        // The cool-down is 300 ms after a stop; after a start it is the delay plus one frame
        // interval plus 300 ms, e.g. 2000 + 1000 + 300 = 3300 ms, so a stop is accepted only after
        // the delay and one full interval have passed.
        clickTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Reset cool down timer
                if (clickTimer != null) {
                    clickTimer.cancel();
                    clickTimer.purge();
                }
                clickTimer = null;
                // Restore button interaction
                captureBusy = false;
                startButton.setClickable(true);

            }
        },  (recording ? (delayMs + frameIntervalMs) : 0) + 300);
    }

    // Display recording LED indicator
    private void showNotification() {
        // Lights make devices with an indicator LED blink while recording; notification id 1 lets
        // cancelNotification remove exactly this notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.rate)
                .setContentTitle("Framelapse")
                .setContentText("Запись.")
                .setLights(0xFF0033FF, 1400, 1800);
        notificationManager.notify(1, builder.build());
    }

    // Remove recording LED indicator
    private void cancelNotification() {
        notificationManager.cancel(1);
    }

    // Show main recording user interface
    private void showRecordingUi() {
        // Settings buttons are hidden so nothing changes the camera or recorder while capture
        // runs.
        leftButtons.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
        recTimer.setVisibility(View.VISIBLE);
        if (maxDurationMs > 0) {
            progressBar.setProgress(0);
            // The maximum equals the frames expected in the output, e.g. 30 fps with a 10000 ms
            // limit gives 300, matching one progress step per frame tick; integer division drops
            // partial seconds.
            progressBar.setMax(fps * (maxDurationMs / 1000));
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    // Show idle user interface
    private void showIdleUi() {
        recTimer.setVisibility(View.INVISIBLE);
        if (maxDurationMs > 0) {
            // Only a limited recording showed the bar, so only then is it hidden again.
            progressBar.setVisibility(View.INVISIBLE);
        }
        leftButtons.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
    }

    // Display camera control dialog
    private void showCameraDialog() {
        View view = getLayoutInflater().inflate(R.layout.camview, null);

        // Exposure lock switch
        Switch expSwitch = (Switch) view.findViewById(R.id.exp_switch);
        // The switches only record the choice; the locks are applied when capture starts and
        // released when it stops.
        if (parameters.isAutoExposureLockSupported()) {
            expSwitch.setChecked(expLock);
            expSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        expLock = true;
                    } else {
                        expLock = false;
                    }
                }
            });
        } else {
            // Exposure lock not supported
            expSwitch.setVisibility(View.GONE);
        }

        // White balance lock switch
        Switch awbSwitch = (Switch) view.findViewById(R.id.awb_switch);
        // Hidden when the camera cannot lock white balance, so the flag keeps its saved value.
        if (parameters.isAutoWhiteBalanceLockSupported()) {
            awbSwitch.setChecked(awbLock);
            awbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        awbLock = true;
                    } else {
                        awbLock = false;
                    }
                }
            });

        } else {
            // White balance lock not supported
            awbSwitch.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        // Wizard button
        builder.setNeutralButton("Мастер", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Start the duration wizard
                showRecordingLengthDialog(-1, -1);
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        // Autostart button
        ImageButton delayButton = (ImageButton) view.findViewById(R.id.button_delay);
        // A custom delay (item 4) reopens the custom picker instead of the preset list.
        delayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show delay dialog
                if (delayItem == 4) {
                    showCustomDelayDialog();
                } else {
                    showDelayDialog();
                }
            }
        });

        // Autofocus button
        ImageButton focusButton = (ImageButton) view.findViewById(R.id.button_focus);
        // Only show if multiple focus modes available
        if (parameters.getSupportedFocusModes().size() <= 1) {
            // Hidden when the camera offers one focus mode or none to choose from.
            focusButton.setVisibility(View.GONE);
        } else {
            focusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Show autofocus mode dialog
                    showFocusModeDialog();
                }
            });
        }

        // White balance button
        ImageButton whiteButton = (ImageButton) view.findViewById(R.id.button_white);
        // A null white balance means the camera exposes no white balance setting.
        if (parameters.getWhiteBalance() == null) {
            whiteButton.setVisibility(View.GONE);
        } else {
            whiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Show white balance dialog
                    showWhiteBalanceDialog();
                }
            });
        }

        // Color effects button
        ImageButton colorButton = (ImageButton) view.findViewById(R.id.button_color);
        // Only show if multiple effects available
        if (parameters.getSupportedColorEffects() == null || parameters.getSupportedColorEffects().size() <= 1) {
            // Hidden when the camera has no effects list or only one effect.
            colorButton.setVisibility(View.GONE);
        } else {
            colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Show effect selection dialog
                    showColorEffectDialog();
                }
            });
        }

        // Exposure mode button
        ImageButton expButton = (ImageButton) view.findViewById(R.id.button_exp);
        // Both bounds zero means the camera has no exposure compensation.
        if (parameters.getMaxExposureCompensation() == 0 && parameters.getMinExposureCompensation() == 0) {
            expButton.setVisibility(View.GONE);
        } else {
            expButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Show exposure mode dialog
                    showExposureDialog();
                }
            });
        }

        // Show the camera dialog
        dialog.show();
    }

    // Show playback controls
    private void showPlayDialog() {
        View view = getLayoutInflater().inflate(R.layout.playview, null);

        // Initialize dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        // Latest video button
        ImageButton latestButton = (ImageButton) view.findViewById(R.id.latestButton);
        // Each action closes this chooser once its target has been opened.
        latestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play latest file
                playLatestVideo();
                dialog.dismiss();
            }
        });

        // Delete latest button
        ImageButton deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm delete for latest file
                confirmDeleteLatest();
                dialog.dismiss();
            }
        });

        // Gallery video button
        ImageButton galleryButton = (ImageButton) view.findViewById(R.id.galleryButton);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pick external video
                pickVideoForPlay();
                dialog.dismiss();
            }
        });

        // Delete all button
        ImageButton deleteAllButton = (ImageButton) view.findViewById(R.id.deleteAllButton);
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show delete options
                showDeleteDialog();
                dialog.dismiss();
            }
        });

        // Gallery text
        TextView galleryText = (TextView) view.findViewById(R.id.galleryText);
        galleryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Select external video
                pickVideoForPlay();
                dialog.dismiss();
            }
        });

        // Latest text
        TextView latestText = (TextView) view.findViewById(R.id.latestText);
        latestText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play latest file
                playLatestVideo();
                dialog.dismiss();
            }
        });

        // Display dialog
        dialog.show();
    }

    // Open latest video in player
    private void playLatestVideo() {
        // getLatestVideoFile picks the last name in sort order, which is the newest recording
        // given the timestamp names.
        File file = getLatestVideoFile();
        if (file != null) {
            // Launch video player with uri
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The player receives a media store content URI built from the file's id, not the file
            // path.
            intent.setDataAndType(getVideoUri(file.toString()), "video/*");
            try {
                startActivity(intent);
            } catch (Exception e) {
                // Thrown when no installed activity handles the view intent for video.
                Toast.makeText(this, "Видео плеер не найден.\nУстановите видеоплеер!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Воспр. последнюю запись интервального видео.\nПапка пуста!", Toast.LENGTH_SHORT).show();
        }
    }

    // Show confirmation for latest file deletion
    private void confirmDeleteLatest() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Действительно хотите удалить последние видео?");
        builder.setTitle("Удалить");
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Delete latest file
                File file = getLatestVideoFile();
                // The latest file is looked up again when the user confirms, so a recording
                // finished in between is the one removed.
                if (file != null) {
                    deleteVideoFile(file);
                } else {
                    Toast.makeText(MainActivity.this, "Файл не найден", Toast.LENGTH_SHORT).show();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Open gallery for video selection
    private void pickVideoForPlay() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        try {
            // Request code 1 makes onActivityResult play the picked video; pickVideoForDelete uses
            // code 2 to delete it.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            Toast.makeText(this, "Видео галерея не найдена", Toast.LENGTH_SHORT).show();
        }
    }

    // Open gallery for deletion
    private void pickVideoForDelete() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        try {
            // Request code 2 routes the picked video to deletion in onActivityResult.
            startActivityForResult(intent, 2);
        } catch (Exception e) {
            Toast.makeText(this, "Видео галерея не найдена", Toast.LENGTH_SHORT).show();
        }
    }

    // Display delete options
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Действительно хотите удалить интервальное видео?");
        builder.setTitle("Удалить");
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton("Удалить все", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Confirm delete all files
                confirmDeleteAll();
            }
        });
        // Picking goes through the gallery, so any video it offers can be chosen, not only files
        // from the output folder.
        builder.setPositiveButton("Выбрать", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                pickVideoForDelete();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Confirm all files deletion
    private void confirmDeleteAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Удалить все");
        builder.setMessage("Уверены, что хотите удалить все интервальные видео? Это действие нельзя отменить.");
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // deleteAllVideos returns false for an empty folder, which shows the not-found
                // toast.
                if (deleteAllVideos()) {
                    Toast.makeText(MainActivity.this, "Удалены все интервальные видео", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "Файл не найден", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.show();
    }

    // Delete all video files
    private boolean deleteAllVideos() {
        boolean result = false;
        File storageDir;
        // Same folder resolution as createOutputFile and getLatestVideoFile: DCIM or storageDir,
        // each with the app folder appended.
        if (!customDir) {
            storageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM), "Framelapse");
        } else {
            storageDir = new File(this.storageDir + File.separator + "Framelapse");
        }

        // A missing folder is created first; only a folder that has entries can make the result
        // true.
        if (storageDir.exists() || storageDir.mkdirs()) {
            File[] files = storageDir.listFiles();
            if (files.length != 0) {
                for (File file : files) {
                    // Each entry goes to deleteSilently, which also removes its media store row,
                    // so the gallery does not keep stale items.
                    deleteSilently(file);
                }
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    // Show video quality dialog
    private void showQualityDialog() {
        // Quality choices; the first label depends on 2160p support
        final CharSequence[] resItems = {
                CamcorderProfile.hasProfile(cameraId,
                        CamcorderProfile.QUALITY_2160P) ? "UHD 2160p 4K" : "Рекомендуем", "FHD 1080p", "HD 720p", "SD 480p", "LD 144p"
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Разрешение видео");
        // The preselected item is videoItem; after an unsupported saved quality it is -1 and
        // nothing is preselected.
        builder.setSingleChoiceItems(resItems, videoItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The five items map to the time-lapse profiles from high to low in
                // setVideoQuality; an unsupported one leaves the dialog open with a toast.
                if (setVideoQuality(which)) {
                    dialog.dismiss();
                    // Drop custom bitrate
                    customBitrateSet = false;
                    // Changing quality drops any custom bitrate; resetCustomBitrate turns a fixed
                    // 2160p bitrate back on only in 4K mode.
                    resetCustomBitrate();
                    if (videoItem != which) {
                        videoItem = which;
                        // With the default playback rate, fps follows the new profile's frame
                        // rate, so the speed and record-length labels stay correct.
                        if (playbackItem == 0 && fps != profile.videoFrameRate) {
                            fps = profile.videoFrameRate;
                            refreshInfo();
                        }
                        // The preview is resized only when the choice actually changed, since
                        // restartPreview stops and restarts it.
                        restartPreview();
                    }
                    // The toast reports 3840x2160 in 4K mode and the profile size otherwise, with
                    // the current fps.
                    if (use4k) {
                        showToast("Разрешение видео: 3840 x 2160\nЧастота кадров:" + fps + " fps");
                    } else {
                        showToast("Разрешение видео: " + profile.videoFrameWidth + " x " + profile.videoFrameHeight + "\nЧастота кадров: " + fps + " fps");
                    }
                } else {
                    Toast.makeText(MainActivity.this,
                            resItems[which] + " не поддерживается устройством",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton("Битрейт", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Show bitrate dialog
                showBitrateDialog();
            }
        });
        // Orientation button
        builder.setNeutralButton("Вращение", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Show rotation options
                showRotationDialog();
            }
        });

        // Display the dialog
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Clear custom bitrate settings
    private void resetCustomBitrate() {
        // Bitrates.getBitrateBits(2160) supplies the 4K bitrate in bits per second, matching the
        // unit of customBitrate.
        if (profile != null) {
            // Use default 4K bitrate when quality changes
            if (use4k) {
                customBitrateSet = true;
                customBitrate = Bitrates.getBitrateBits(2160);
            }
        }
    }

    // Configure custom video bitrate
    private void showBitrateDialog() {
        // Get dialog layout and bitrate field
        View layout = getLayoutInflater().inflate(R.layout.bitrate, null);
        final EditText edit = (EditText) layout.findViewById(R.id.bitrateEdit);
        // The field shows kbps: the custom value when one is set, otherwise the profile bitrate
        // divided by 1024.
        if (customBitrateSet) {
            edit.setText("" + (customBitrate / 1024));
        } else {
            if (profile != null) edit.setText("" + (profile.videoBitRate / 1024));
        }
        if (profile != null) {
            // The hint shows the table default for the profile height, or for 2160 lines in 4K
            // mode.
            int defaultKbps = Bitrates.getBitrateKbps(profile.videoFrameHeight);
            edit.setHint("" + (use4k ? Bitrates.getBitrateKbps(2160) : defaultKbps));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle("Битрейт видео");
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Editable text = edit.getText();
                // An empty field or a value of 0 or less clears the custom bitrate and goes back
                // to the profile or 4K default.
                if (text != null && text.length() > 0) {
                    int value = Integer.parseInt(text.toString());
                    if (value > 0) {
                        customBitrateSet = true;
                        // The entry is taken as kbps, e.g. 8000 becomes 8192000 bits per second.
                        customBitrate = value * 1024;
                    } else {
                        customBitrateSet = false;
                        resetCustomBitrate();
                    }
                } else {
                    customBitrateSet = false;
                    resetCustomBitrate();
                }
            }
        });
        builder.show();
    }

    // Configure output frame rate
    private void showFrameRateDialog() {
        final CharSequence[] fpsItems = {"По умолчанию (Рекомендуется)", "24 fps", "25 fps", "30 fps"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Частота кадров видео");
        builder.setSingleChoiceItems(fpsItems, playbackItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 follows the profile rate; the others set a fixed rate and make
                // prepareRecorder configure the recorder by hand, because playbackItem becomes
                // non-zero.
                switch (which) {
                    case 0:
                        fps = profile.videoFrameRate;
                        break;
                    case 1:
                        fps = 24;
                        break;
                    case 2:
                        fps = 25;
                        break;
                    case 3:
                        fps = 30;
                        break;
                    default:
                        break;
                }
                // refreshInfo runs only when the choice changed, since the speed and record-length
                // labels depend on fps.
                if (playbackItem != which) {
                    playbackItem = which;
                    refreshInfo();
                }
                Toast.makeText(MainActivity.this, "Разрешение видео: " + profile.videoFrameWidth + " x " + profile.videoFrameHeight + "\nЧастота кадров: " + fps + " fps", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Configure video orientation
    private void showRotationDialog() {
        final CharSequence[] rotItems = {
                "Пейзаж (По умолч.)",
                "Портрет",
                "Обратный пейзаж",
                "Обратный портрет"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Поворот видео");
        // Check camera direction
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        // Front cameras swap the two portrait choices: portrait maps to 270 and reverse portrait
        // to 90, while the rear camera uses 90 and 270.
        boolean frontCam = (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        int selected = 0;
        // Front camera selector
        if (frontCam) {
            // Inverse of the mapping in the click handler below, so the saved rotation preselects
            // its item.
            switch (videoRotation) {
                case 0:
                    selected = 0;
                    break;
                case 90:
                    selected = 3;
                    break;
                case 180:
                    selected = 2;
                    break;
                case 270:
                    selected = 1;
                    break;
                default:
                    break;
            }
            builder.setSingleChoiceItems(rotItems, selected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            videoRotation = 0;
                            break;
                        case 1:
                            videoRotation = 270;
                            break;
                        case 2:
                            videoRotation = 180;
                            break;
                        case 3:
                            videoRotation = 90;
                            break;
                        default:
                            videoRotation = 0;
                            break;
                    }
                    dialog.dismiss();
                }
            });
        } else {
            // Rear camera selector
            switch (videoRotation) {
                // Rear cameras use the degrees in list order: item index times 90.
                case 0:
                    selected = 0;
                    break;
                case 90:
                    selected = 1;
                    break;
                case 180:
                    selected = 2;
                    break;
                case 270:
                    selected = 3;
                    break;
                default:
                    break;
            }
            builder.setSingleChoiceItems(rotItems, selected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            videoRotation = 0;
                            break;
                        case 1:
                            videoRotation = 90;
                            break;
                        case 2:
                            videoRotation = 180;
                            break;
                        case 3:
                            videoRotation = 270;
                            break;
                        default:
                            videoRotation = 0;
                            break;
                    }
                    dialog.dismiss();
                }
            });
        }
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Initial duration selection screen
    private void showRecordingLengthDialog(final int vidDurSec, final int durIndex) {
        // Returning from the second step passes back the earlier seconds and index; -1 starts
        // fresh at item 0, whose value is 60 seconds.
        if (vidDurSec != -1 && durIndex != -1) {
            durationValue = vidDurSec;
            durationIndex = durIndex;
        } else {
            durationValue = 60;
            durationIndex = 0;
        }

        final CharSequence[] vidDurItems = new CharSequence[]{
                "1 мин.",
                "5 мин.",
                "10 мин.",
                "30 мин.",
                "1 ч.",
                "2 ч.",
                "6 ч.",
                "12 ч.",
                "1 день",
                "3 дня"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Длительность записи");
        builder.setSingleChoiceItems(vidDurItems, durationIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Items are minutes and are converted to seconds below, e.g. item 4 gives 60
                // minutes, which is 3600 seconds; item 9 gives 4320 minutes, which is 259200
                // seconds.
                switch (which) {
                    case 0:
                        durationValue = 1;
                        break;
                    case 1:
                        durationValue = 5;
                        break;
                    case 2:
                        durationValue = 10;
                        break;
                    case 3:
                        durationValue = 30;
                        break;
                    case 4:
                        durationValue = 1 * 60;
                        break;
                    case 5:
                        durationValue = 2 * 60;
                        break;
                    case 6:
                        durationValue = 6 * 60;
                        break;
                    case 7:
                        durationValue = 12 * 60;
                        break;
                    case 8:
                        durationValue = 24 * 60;
                        break;
                    case 9:
                        durationValue = 3 * 24 * 60;
                        break;
                    default:
                        durationValue = 1;
                        break;
                }
                durationValue = durationValue * 60;
                durationIndex = which;
                // Selecting an item moves straight to the second step; the Next button does the
                // same with the preselected values.
                showVideoLengthDialog(durationValue, durationIndex);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton("Следующий", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                showVideoLengthDialog(durationValue, durationIndex);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Set up the scroll up/down indicators of a dialog layout.
     *
     * @param layout   dialog layout holding the indicator views
     * @param scroller scroll view
     * @param upMask   indicators to show
     * @param downMask indicator mask
     */
    private static void setupScrollIndicators(ViewGroup layout, NestedScrollView scroller, final int upMask, final int downMask) {
        View upIcon = layout.findViewById(R.id.scrollIndicatorUp);
        View downIcon = layout.findViewById(R.id.scrollIndicatorDown);

        // API 23+:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later the scroll view draws its own indicators, so the layout's icon
            // views are removed.
            ViewCompat.setScrollIndicators(scroller, upMask, downMask);
            // Built-in indicators used; remove the layout's icons
            if (upIcon != null) {
                layout.removeView(upIcon);
            }
            if (downIcon != null) {
                layout.removeView(downIcon);
            }
            return;
        }

        // Below API 23 an icon is kept only when its flag is in the mask; a later scroll listener
        // shows it while there is content beyond that edge.
        if (upIcon != null && (upMask & View.SCROLL_INDICATOR_TOP) == 0) {
            layout.removeView(upIcon);
            upIcon = null;
        }
        if (downIcon != null && (upMask & View.SCROLL_INDICATOR_BOTTOM) == 0) {
            layout.removeView(downIcon);
            downIcon = null;
        }

        // With both icons gone there is nothing to update, so no listener is attached.
        if (upIcon == null && downIcon == null) {
            return;
        }

        // The listener keeps visibility in step while scrolling; the posted run sets the initial
        // state after layout, when the scroll range is known.
        if (scroller != null) {
            final View upIndicator = upIcon;
            final View downIndicator = downIcon;
            scroller.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY,
                                           int oldScrollX, int oldScrollY) {
                    updateScrollIndicators(v, upIndicator, downIndicator);
                }
            });
            scroller.post(new Runnable() {
                @Override
                public void run() {
                    updateScrollIndicators(scroller, upIndicator, downIndicator);
                }
            });
        } else {
            // Without a scroll view the icons could never update, so both are removed.
            if (upIcon != null) {
                layout.removeView(upIcon);
            }
            if (downIcon != null) {
                layout.removeView(downIcon);
            }
        }
    }

    // Notify media library of new file
    private void scanMediaFile(File file) {
        // The media scanner broadcast adds the finished file to the media store, which getVideoId
        // later queries by path.
        Uri contentUri = Uri.fromFile(file);
        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    // Check if permission is granted
    private boolean hasPermission(String permission) {
        // Compares against PERMISSION_GRANTED, so a denied permission reads as false.
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Reset application to initial state
    private void resetApp() {
        // Recorder and camera are freed before recreate so the new instance can open the camera;
        // clearOnExit makes onPause wipe preferences, so it starts with defaults.
        releaseRecorder();
        releaseCamera();
        clearOnExit = true;
        // Restart activity
        recreate();
    }

    // Display application info
    private void showAbout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.info_msg);
        builder.setTitle("О приложении");
        builder.setNeutralButton("Приватность", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy")));
            }
        });
        // Email button
        builder.setNegativeButton("Эл. почта", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Send email
                sendEmail();
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Create email intent
    private void sendEmail() {
        // The body prefills the device maker, model, product and OS release, so support messages
        // carry the device details.
        String info = "Привет, я использую Framelapse Pro на " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT + ", Android " + Build.VERSION.RELEASE + ".\n\nМой запрос:\n";
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        intent.setData(Uri.parse("mailto:support@vendor.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Framelapse Pro Query");
        intent.putExtra(Intent.EXTRA_TEXT, info);
        // A new task flag lets the chooser start from this activity's context without tying the
        // mail app to its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(Intent.createChooser(intent, "Отправить письмо"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Нет установленных почтовых клиентов", Toast.LENGTH_SHORT).show();
        }
    }

    // Release camera hardware
    private void releaseCamera() {
        // Does nothing when no camera is open; the preview view is removed along with the camera.
        if (camera != null) {
            // Free camera resources
            camera.release();
            camera = null;

            // Remove preview from layout
            try {
                previewContainer.removeAllViews();
            } catch (Exception e) {
                // Already removed
            }
        }
    }

    // Prepare media recorder with settings
    private boolean prepareRecorder() {
        // Order follows the MediaRecorder state machine: camera and source, then the profile or
        // manual format settings, the duration limit, capture rate, output file and orientation,
        // and finally prepare; the profile is used as-is unless a playback rate, custom bitrate,
        // 4K or a failed quality forces configureRecorder. The capture rate grows as
        // frameIntervalMs shrinks.
        recorder = new MediaRecorder();

        // Set preview surface
        recorder.setPreviewDisplay(preview.getHolder().getSurface());

        // Hand the camera over to the recorder
        try {
            // The camera has to be unlocked before MediaRecorder can use it; stopRecording locks
            // it again after the recorder is released.
            camera.unlock();
            recorder.setCamera(camera);

        } catch (Exception e) {
            // Camera access failed
            Toast.makeText(this, "Перезагрузка камеры", Toast.LENGTH_SHORT).show();

            // Release camera access
            releaseRecorder();

            // A false result makes the start button reset its image and release the recorder
            // again.
            return false;
        }

        // Set video source
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Use device profile if possible, otherwise manual settings
        if (playbackItem != 0 || customBitrateSet || use4k || qualityFailed) {
            // Apply manual settings
            configureRecorder(recorder);
        } else {
            // Use device profile
            recorder.setProfile(profile);
        }

        // Set recording duration limit
        recorder.setMaxDuration(maxDurationMs);

        // Set time-lapse capture rate
        recorder.setCaptureRate(1030.0 / frameIntervalMs);

        // Create output file
        outputFile = createOutputFile();
        // A null file means the output folder could not be created; the recorder is released and
        // false is returned, so recording does not start.
        if (outputFile == null) {
            // File creation failed
            showToast("Ошибка при создании нового файла, убедитесь, что хранилище доступно!");
            releaseRecorder();
        } else {
            // Save to output path
            recorder.setOutputFile(outputFile.toString());

            // Set video orientation
            if (displayOrientation == 0) {
                // With a zero display orientation the chosen video rotation is used alone.
                recorder.setOrientationHint(videoRotation);
            } else {
                // Otherwise both are summed modulo 360, e.g. display 90 with video 270 gives 0 and
                // with video 90 gives 180.
                recorder.setOrientationHint((videoRotation + displayOrientation) % 360);
            }

            // Initialize recorder
            try {
                // prepare has to run after every setting and before start; a failure releases the
                // recorder and reports false.
                recorder.prepare();
            } catch (IllegalStateException | IOException e) {
                // Preparation failed
                releaseRecorder();
                return false;
            }

            // Set completion listener
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    // Reaching the duration limit, or any other info event, stops the recording
                    // through the normal stop path.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        Toast.makeText(MainActivity.this, "Макс. продолжительность достигнута", Toast.LENGTH_SHORT).show();
                        // Stop recording
                        stopRecording();
                    } else {
                        stopRecording();
                    }
                }
            });

            // Set error listener
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    // An encoder error stops a running recording, frees recorder and camera,
                    // clears notifications and closes the activity.
                    Toast.makeText(MainActivity.this, "Ошибка!", Toast.LENGTH_SHORT).show();

                    // Stop if active
                    if (recording) {
                        stopRecording();
                    }

                    // Clean up resources
                    releaseRecorder();
                    releaseCamera();

                    // Remove LED indicator
                    notificationManager.cancelAll();

                    // Close application
                    finish();

                }
            });

            return true;

        }
        return false;
    }

    // Release media recorder
    private void releaseRecorder() {
        // Clean up encoder
        if (recorder != null) {
            // reset returns the recorder to its idle state before release frees it; nulling lets
            // later calls skip it.
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    // Create output file for new recording
    private File createOutputFile() {
        File storageDir;
        if (!customDir) {
            storageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM), "Framelapse");
        } else {
            storageDir = new File(this.storageDir + File.separator + "Framelapse");
        }
        // Create storage location
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            // Returns null when the folder is missing and cannot be made; prepareRecorder then
            // refuses to record.
            return null;
        } else {
            // Names are VID_ plus date and time to the second, so name order equals creation
            // order, which getLatestVideoFile relies on; two recordings started in the same second
            // would get the same name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            return new File(storageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        }
    }

    // Show storage location selection dialog
    private void showStorageDialog() {
        // Get dialog layout
        View layout = getLayoutInflater().inflate(R.layout.customdir, null);

        final RadioButton defaultButton = (RadioButton) layout.findViewById(R.id.defaultdir_button);
        final TextView defaultPath = (TextView) layout
                .findViewById(R.id.defaultdir_path);
        final RadioButton customButton = (RadioButton) layout.findViewById(R.id.customdir_button);
        final TextView customPath = (TextView) layout.findViewById(R.id.customdir_path);

        // Update path display
        defaultButton.setChecked(!customDir);
        // The initial checks are set before the listeners are attached, so they do not fire.
        customButton.setChecked(customDir);
        defaultPath.setText(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM).getPath() + File.separator + "Framelapse");
        // The custom path is shown even while the default is chosen, so the user sees where a
        // switch would write.
        customPath.setText(storageDir + File.separator + "Framelapse");

        // Each listener flips the other button only when it is out of step, so the mutual calls
        // stop after one round and customDir ends up matching the checked button.
        defaultButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    customDir = false;
                    if (customButton.isChecked()) {
                        customButton.setChecked(false);
                    }
                } else {
                    customDir = true;
                    if (!customButton.isChecked()) {
                        customButton.setChecked(true);
                    }
                }
            }
        });
        customButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    customDir = true;
                    if (defaultButton.isChecked()) {
                        defaultButton.setChecked(false);
                    }
                } else {
                    customDir = false;
                    if (!defaultButton.isChecked()) {
                        defaultButton.setChecked(true);
                    }
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Каталог хранения");
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNeutralButton("Редактировать польз. путь", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Browsing starts at the current storageDir.
                showFolderPicker(storageDir);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Update interval display
    private void updateIntervalLabel() {
        String interval = new String();
        // tenths is the tenths of a second. For example, 3723400 ms gives 1 h, 2 min and 3.4 s.
        // Intervals under 100 ms produce an empty label.
        int tenths = (frameIntervalMs % 1000) / 100;
        int remSec = frameIntervalMs / 1000;
        int remMin = remSec / 60;
        int hrs = remMin / 60;
        int mins = remMin % 60;
        int secs = remSec % 60;

        // Hours and minutes appear only when non-zero; both branches of each singular check
        // produce the same text.
        if (hrs > 0) {
            if (hrs == 1) {
                interval = interval.concat(" " + hrs + "ч.");
            } else {
                interval = interval.concat(" " + hrs + "ч.");
            }
        }
        if (mins > 0) {
            if (mins == 1) {
                interval = interval.concat(" " + mins + "мин.");
            } else {
                interval = interval.concat(" " + mins + "мин.");
            }
        }
        // Seconds appear when either seconds or tenths are non-zero, e.g. 500 ms gives 0.5 and
        // 2000 ms gives 2 with no decimal.
        if (secs > 0 || tenths > 0) {
            interval = interval.concat(" " + secs);
            if (tenths == 0) {
                // No tenths shown
                if (secs <= 1) {
                    interval = interval.concat("сек.");
                } else {
                    interval = interval.concat("сек.");
                }
            } else {
                // Show tenths of a second
                if (secs <= 1) {
                    interval = interval.concat("." + tenths + "сек");
                } else {
                    interval = interval.concat("." + tenths + "сек");
                }
            }
        }

        frameInfo = interval;
    }

    // Update duration display
    private void updateDurationLabel() {
        String dur = new String();
        // Splits the output length into hours, minutes and seconds, e.g. 5400000 ms gives 1 h and
        // 30 min, with seconds omitted because they are 0.
        int remSec = maxDurationMs / 1000;
        int remMin = remSec / 60;
        int hrs = remMin / 60;
        int mins = remMin % 60;
        int secs = remSec % 60;

        if (hrs > 0) {
            if (hrs == 1) {
                dur = dur.concat(" " + hrs + "ч");
            } else {
                dur = dur.concat(" " + hrs + "ч");
            }
        }
        if (mins > 0) {
            if (mins == 1) {
                dur = dur.concat(" " + mins + "мин");
            } else {
                dur = dur.concat(" " + mins + "мин");
            }
        }
        if (secs > 0) {
            if (secs <= 1) {
                dur = dur.concat(" " + secs + "сек");
            } else {
                dur = dur.concat(" " + secs + "сек");
            }
        }

        durationInfo = dur;
    }

    // Update record length display
    private void updateRecordLabel() {
        // Recording seconds equal output seconds times fps times the interval in seconds, e.g. 10
        // s at 30 fps with 1000 ms gives 300 s, shown as 5 min; the long arithmetic keeps large
        // products from overflowing.
        long result = ((maxDurationMs / 1000L) * fps * frameIntervalMs)/1000L;
        String rec = new String(" ");
        long remSec = result;
        long remMin = remSec / 60;
        long hrs = remMin / 60;
        // Days are split from hours, and each range shows at most its two largest units, e.g.
        // 90000 s gives 1 day 1 h.
        long days = hrs / 24;
        hrs = hrs % 24;
        remMin = remMin % 60;
        remSec = remSec % 60;

        if (days > 0) {
            if (days == 1) {
                rec = rec.concat(days + "день");
            } else {
                rec = rec.concat(days + "дни");
            }

            if (hrs > 0) {
                if (hrs == 1) {
                    rec = rec.concat(" " + hrs + "ч");
                } else {
                    rec = rec.concat(" " + hrs + "ч");

                }
            }
        } else if (hrs > 0) {
            // From one hour up to a day, hours and minutes are shown and seconds are dropped.
            if (hrs == 1) {
                rec = rec.concat(hrs + "ч");
            } else {
                rec = rec.concat(hrs + "ч");
            }

            if (remMin > 0) {
                if (remMin == 1) {
                    rec = rec.concat(" " + remMin + "мин");
                } else {
                    rec = rec.concat(" " + remMin + "мин");
                }
            }
        } else if (remMin > 0) {
            // Under an hour, minutes and seconds are shown.
            if (remMin == 1) {
                rec = rec.concat(remMin + "мин");
            } else {
                rec = rec.concat(remMin + "мин");
            }

            if (remSec > 0) {
                if (remSec == 1) {
                    rec = rec.concat(" " + remSec + "сек");
                } else {
                    rec = rec.concat(" " + remSec + "сек");

                }
            }
        } else if (remSec == 1) {
            // Under a minute only seconds are shown, including 0 seconds.
            rec = rec.concat(remSec + "сек");
        } else {
            rec = rec.concat(remSec + "сек");
        }
        recordInfo = rec;
    }

    // Calculate speed multiplier
    private void updateSpeedLabel() {
        // The speed factor is interval tenths times fps divided by 10, truncated: 5000 ms at 30
        // fps gives 50 * 30 / 10 = 150, shown as 150x; 100 ms at 24 fps gives 1 * 24 / 10 = 2.
        int val = ((frameIntervalMs / 100) * fps) / 10;
        speedInfo = " " + val + "x";
    }

    // Refresh all info displays
    private void refreshInfo() {
        updateIntervalLabel();
        updateSpeedLabel();
        // A zero limit means unlimited, so both duration labels take the unlimited text instead of
        // being computed.
        if (maxDurationMs != 0) {
            updateDurationLabel();
            updateRecordLabel();
        } else {
            durationInfo = "Бесконечно";
            recordInfo = "Бесконечно";
        }

        // Update info overlay
        if (showInfo) {
            // The overlay text is rebuilt only when the overlay is shown; the label fields are
            // updated either way and saved later.
            infoView.setText(
                    "Интервал кадров:" + frameInfo +
                            "\nПродолжительность видео :" + durationInfo +
                            "\nЗапись :" + recordInfo +
                            "\nСкорость :" + speedInfo
            );
        }
    }

    // Show recording length info
    private void showDurationToast() {
        // Shown only with a limit and while the overlay is off, since the overlay already shows
        // the same value.
        if (maxDurationMs > 0 && !showInfo) {
            showToast("Длительность записи:" + recordInfo);
        }
    }

    // Initial interval selection screen
    private void showFrameIntervalDialog() {
        final CharSequence[] frameItems = {
                "0.1 сек.",
                "0.2 сек.",
                "0.5 сек.",
                "1 сек.",
                "5 сек.",
                "10 сек.",
                "15 сек.",
                "30 сек.",
                "60 сек.",
                "Определяет пользователь"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Интервал кадров (Скорость)");
        builder.setSingleChoiceItems(frameItems, frameItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selected) {
                // Items 0 to 8 are fixed intervals; item 9 opens the custom picker, which sets
                // frameItem itself when confirmed.
                switch (selected) {
                    case 0:
                        frameIntervalMs = 100;
                        break;
                    case 1:
                        frameIntervalMs = 200;
                        break;
                    case 2:
                        frameIntervalMs = 500;
                        break;
                    case 3:
                        frameIntervalMs = 1000;
                        break;
                    case 4:
                        frameIntervalMs = 5 * 1000;
                        break;
                    case 5:
                        frameIntervalMs = 10 * 1000;
                        break;
                    case 6:
                        frameIntervalMs = 15 * 1000;
                        break;
                    case 7:
                        frameIntervalMs = 30 * 1000;
                        break;
                    case 8:
                        frameIntervalMs = 60 * 1000;
                        break;
                    case 9:
                        showCustomIntervalDialog();
                        break;
                    default:
                        // Reached only for an index outside the list; it falls back to one second
                        // at item 3.
                        frameIntervalMs = 1000;
                        frameItem = 3;
                        break;
                }

                // The preset index and labels change only for fixed choices.
                if (selected >= 0 && selected <= 8) {
                    frameItem = selected;
                    refreshInfo();
                    showDurationToast();
                }

                dialog.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNeutralButton("Ваше", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                showCustomIntervalDialog();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Configure custom time interval
    private void showCustomIntervalDialog() {
        View timeAlert = getLayoutInflater().inflate(R.layout.timealert, null);

        NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        };

        // Same split as updateIntervalLabel, so the pickers open on the current interval.
        int tenths = (frameIntervalMs % 1000) / 100;
        int remSec = frameIntervalMs / 1000;
        int remMin = remSec / 60;
        int hrs = remMin / 60;
        int mins = remMin % 60;
        int secs = remSec % 60;

        // Configure hours picker
        final NumberPicker npHours = (NumberPicker) timeAlert.findViewById(R.id.nph);
        npHours.setMaxValue(23);
        npHours.setMinValue(0);
        npHours.setValue(hrs);
        npHours.setFormatter(formatter);
        npHours.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Configure minutes picker
        final NumberPicker npMins = (NumberPicker) timeAlert.findViewById(R.id.npm);
        npMins.setMaxValue(59);
        npMins.setMinValue(0);
        npMins.setValue(mins);
        npMins.setFormatter(formatter);
        npMins.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Configure seconds picker
        final NumberPicker npSecs = (NumberPicker) timeAlert.findViewById(R.id.nps);
        npSecs.setMaxValue(59);
        npSecs.setMinValue(0);
        npSecs.setValue(secs);
        npSecs.setFormatter(formatter);
        npSecs.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Configure tenths picker
        final TextView textViewMs = (TextView) timeAlert.findViewById(R.id.textViewMs);
        final NumberPicker npMs = (NumberPicker) timeAlert.findViewById(R.id.npms);
        npMs.setMaxValue(9);
        npMs.setMinValue(0);
        npMs.setValue(tenths);
        npMs.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The tenths picker stays hidden unless the interval has tenths; the title button can show
        // it.
        if (tenths != 0) {
            npMs.setVisibility(View.VISIBLE);
            textViewMs.setVisibility(View.VISIBLE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Create dialog title with tenths button
        View title = getLayoutInflater().inflate(R.layout.interval_title, null);
        builder.setCustomTitle(title);
        builder.setView(timeAlert);
        // Tenths toggle button
        ImageButton msButton = (ImageButton) title.findViewById(R.id.button_showms);
        msButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the tenths picker also zeroes it, so hidden tenths do not count in the
                // total.
                if (npMs.getVisibility() == View.VISIBLE) {
                    npMs.setVisibility(View.GONE);
                    textViewMs.setVisibility(View.GONE);
                    npMs.setValue(0);
                }
                else {
                    npMs.setVisibility(View.VISIBLE);
                    textViewMs.setVisibility(View.VISIBLE);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        // Button to show presets
        builder.setNeutralButton("Предустановки", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                showFrameIntervalDialog();
            }
        });
        // Process time selection
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Total in ms, e.g. 1 min 5 s with tenths 3 gives 65 * 1000 + 300 = 65300.
                int totalSecs = (npSecs.getValue() + npMins.getValue() * 60 + npHours.getValue() * 60 * 60);
                int ms = (npMs.getValue() * 100) + (totalSecs * 1000);
                // All pickers at zero give 0, which is refused, and the dialog reopens after the
                // toast.
                if (ms >= 1) {
                    frameIntervalMs = ms;
                    frameItem = 9;
                    refreshInfo();
                    showDurationToast();
                } else {
                    Toast.makeText(MainActivity.this, "Значение должно быть больше 0", Toast.LENGTH_SHORT).show();
                    showCustomIntervalDialog();
                }
            }
        });


        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Initial duration selection screen
    private void showVideoDurationDialog() {
        final CharSequence[] vidDurItems = {
                "Бесконечно",
                "7 сек.",
                "10 сек.",
                "30 сек.",
                "1 мин.",
                "3 мин.",
                "5 мин.",
                "10 мин.",
                "30 мин.",
                "1 ч.",
                "Определяет пользователь"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Продолжительность видео");
        builder.setSingleChoiceItems(vidDurItems, durationItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Preset limits in ms; item 0 is unlimited and item 10 opens the custom picker,
                // which sets durationItem when confirmed.
                switch (which) {
                    case 0:
                        maxDurationMs = 0;
                        break;
                    case 1:
                        maxDurationMs = 7000;
                        break;
                    case 2:
                        maxDurationMs = 10000;
                        break;
                    case 3:
                        maxDurationMs = 30000;
                        break;
                    case 4:
                        maxDurationMs = 60000;
                        break;
                    case 5:
                        maxDurationMs = 180000;
                        break;
                    case 6:
                        maxDurationMs = 300000;
                        break;
                    case 7:
                        maxDurationMs = 600000;
                        break;
                    case 8:
                        maxDurationMs = 1800000;
                        break;
                    case 9:
                        maxDurationMs = 3600000;
                        break;
                    case 10:
                        showCustomDurationDialog();
                        break;
                    default:
                        maxDurationMs = 0;
                        break;
                }
                // The preset index and labels change only for fixed choices, as in the interval
                // dialog.
                if (which != 10) {
                    durationItem = which;
                    refreshInfo();
                    showDurationToast();
                }
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNeutralButton("Ваше", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                showCustomDurationDialog();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Configure custom duration
    private void showCustomDurationDialog() {
        View durationAlert = getLayoutInflater().inflate(R.layout.durationalert, null);

        // Format picker numbers
        NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        };

        // The pickers open on the current limit split into hours, minutes and seconds.
        int remSec = maxDurationMs / 1000;
        int remMin = remSec / 60;
        int hrs = remMin / 60;
        int mins = remMin % 60;
        int secs = remSec % 60;

        // Configure hours picker
        final NumberPicker npHours = (NumberPicker) durationAlert.findViewById(R.id.nph);
        npHours.setMaxValue(23);
        npHours.setMinValue(0);
        npHours.setValue(hrs);
        npHours.setFormatter(formatter);
        npHours.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Configure minutes picker
        final NumberPicker npMins = (NumberPicker) durationAlert.findViewById(R.id.npm);
        npMins.setMaxValue(59);
        npMins.setMinValue(0);
        npMins.setValue(mins);
        npMins.setFormatter(formatter);
        npMins.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Configure seconds picker
        final NumberPicker npSecs = (NumberPicker) durationAlert.findViewById(R.id.nps);
        npSecs.setMaxValue(59);
        npSecs.setMinValue(0);
        npSecs.setValue(secs);
        npSecs.setFormatter(formatter);
        npSecs.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Продолжительность видео - ЧЧ:MM:СС");
        builder.setView(durationAlert);
        builder.setNegativeButton(android.R.string.cancel, null);
        // shows preset durations
        builder.setNeutralButton("Предустановки", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                showVideoDurationDialog();
            }
        });
        // Process duration selection
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                int totalSecs = (npSecs.getValue() + npMins.getValue() * 60 + npHours.getValue() * 60 * 60);
                // A zero total means unlimited; durationItem becomes 10 either way, so the
                // duration button reopens this picker next time.
                if (totalSecs >= 1) {
                    maxDurationMs = totalSecs * 1000;
                    durationItem = 10;
                } else {
                    maxDurationMs = 0;
                    durationItem = 10;
                    Toast.makeText(MainActivity.this, "Бесконечно", Toast.LENGTH_SHORT).show();
                }
                refreshInfo();
                showDurationToast();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Initial delay selection screen
    private void showDelayDialog() {
        final CharSequence[] delayItems = {"Выкл.", "1 сек.", "2 сек.", "10 сек.", "Определяет пользователь"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Автоспуск");
        builder.setSingleChoiceItems(delayItems, delayItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Preset delays in ms; item 4 opens the custom picker, which sets delayItem on
                // confirm.
                switch (which) {
                    case 0:
                        delayMs = 0;
                        break;
                    case 1:
                        delayMs = 1000;
                        break;
                    case 2:
                        delayMs = 2000;
                        break;
                    case 3:
                        delayMs = 10000;
                        break;
                    case 4:
                        showCustomDelayDialog();
                        break;
                    default:
                        delayMs = 0;
                        break;
                }
                if (which != 4) {
                    delayItem = which;
                }
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNeutralButton("Ваше", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                showCustomDelayDialog();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Configure custom delay
    private void showCustomDelayDialog() {
        View durationAlert = getLayoutInflater().inflate(R.layout.durationalert, null);

        // Format picker numbers
        NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        };

        // The pickers open on the current delay split into hours, minutes and seconds.
        int remSec = delayMs / 1000;
        int remMin = remSec / 60;
        int hrs = remMin / 60;
        int mins = remMin % 60;
        int secs = remSec % 60;

        // Configure hours picker
        final NumberPicker npHours = (NumberPicker) durationAlert.findViewById(R.id.nph);
        npHours.setMaxValue(23);
        npHours.setMinValue(0);
        npHours.setValue(hrs);
        npHours.setFormatter(formatter);
        npHours.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Configure minutes picker
        final NumberPicker npMins = (NumberPicker) durationAlert.findViewById(R.id.npm);
        npMins.setMaxValue(59);
        npMins.setMinValue(0);
        npMins.setValue(mins);
        npMins.setFormatter(formatter);
        npMins.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Configure seconds picker
        final NumberPicker npSecs = (NumberPicker) durationAlert.findViewById(R.id.nps);
        npSecs.setMaxValue(59);
        npSecs.setMinValue(0);
        npSecs.setValue(secs);
        npSecs.setFormatter(formatter);
        npSecs.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Автоспуск - ЧЧ:ММ:СС");
        builder.setView(durationAlert);
        builder.setNegativeButton(android.R.string.cancel, null);
        // shows preset delays
        builder.setNeutralButton("Предустановки", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                showDelayDialog();
            }
        });
        // Process delay selection
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                int totalSecs = (npSecs.getValue() + npMins.getValue() * 60 + npHours.getValue() * 60 * 60);
                // A zero total turns the delay off; delayItem becomes 4 either way, so the camera
                // dialog reopens this picker.
                if (totalSecs >= 1) {
                    delayMs = totalSecs * 1000;
                    delayItem = 4;
                } else {
                    delayMs = 0;
                    delayItem = 4;
                    Toast.makeText(MainActivity.this, "Автоспуск выкл.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Configure autofocus mode
    private void showFocusModeDialog() {
        // Continuous picture mode is removed from the offered list, so the picker lists only the
        // remaining modes.
        final List<String> fmodes = parameters.getSupportedFocusModes();
        if (fmodes != null) {
            // Remove continuous focus if present
            if (fmodes.contains("continuous-picture")) fmodes.remove("continuous-picture");
            final CharSequence[] flist = fmodes.toArray(new CharSequence[fmodes.size()]);
            // When the current mode is not in the list, the loop below finds no match and
            // focusItem keeps its previous value.
            focusMode = parameters.getFocusMode();
            // Find current selection
            for (int i = 0; i < fmodes.size(); i++) {
                if (flist[i].equals(focusMode)) {
                    focusItem = i;
                    break;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Режим автом. фокусировки");
            builder.setSingleChoiceItems(flist, focusItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only a changed choice is applied, followed by a fresh autofocus, which runs
                    // only in auto or macro mode.
                    if (focusItem != which) {
                        focusItem = which;
                        // Save new focus mode
                        focusMode = flist[which].toString();
                        // Apply focus mode
                        parameters.setFocusMode(focusMode);
                        applyParameters();
                        // Trigger autofocus
                        autoFocus();
                    }
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(android.R.string.ok, null);
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            Toast.makeText(MainActivity.this, "Режим фокусировки не поддерживается на устр.", Toast.LENGTH_SHORT).show();
        }
    }

    // Configure white balance mode
    private void showWhiteBalanceDialog() {
        // A null list means the camera reports no white balance modes, and a toast replaces the
        // dialog.
        final List<String> wmodes = parameters.getSupportedWhiteBalance();
        if (wmodes != null) {

            final CharSequence[] wlist = wmodes.toArray(new CharSequence[wmodes.size()]);
            // The current value is read from the parameters each time, so the preselected item
            // follows changes made elsewhere.
            whiteBalance = parameters.getWhiteBalance();
            // Find current selection
            for (int i = 0; i < wmodes.size(); i++) {
                if (wlist[i].equals(whiteBalance)) {
                    whiteBalanceItem = i;
                    break;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Баланс белого");
            builder.setSingleChoiceItems(wlist, whiteBalanceItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only a changed choice is pushed to the camera through applyParameters.
                    if (whiteBalanceItem != which) {
                        whiteBalanceItem = which;
                        // Save new white balance
                        whiteBalance = wlist[which].toString();
                        // Apply white balance
                        parameters.setWhiteBalance(whiteBalance);
                        applyParameters();
                    }
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(android.R.string.ok, null);
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            Toast.makeText(MainActivity.this, "Баланс белого не поддерживается на устр.", Toast.LENGTH_SHORT).show();
        }
    }

    // Configure special effects
    private void showColorEffectDialog() {
        final List<String> eff = parameters.getSupportedColorEffects();
        if (eff != null) {
            // Drop these two effects from the list
            if (eff.contains("blackboard")) eff.remove("blackboard");
            // Two effects are removed before the list is shown, so their indexes never reach the
            // selection handler.
            if (eff.contains("whiteboard")) eff.remove("whiteboard");
            final CharSequence[] elist = eff.toArray(new CharSequence[eff.size()]);
            colorEffect = parameters.getColorEffect();
            // Find current selection
            for (int i = 0; i < eff.size(); i++) {
                if (elist[i].equals(colorEffect)) {
                    colorEffectItem = i;
                    break;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Эффекты фильтра");
            builder.setSingleChoiceItems(elist, colorEffectItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only a changed effect is pushed to the camera.
                    if (colorEffectItem != which) {
                        colorEffectItem = which;
                        // Save effect name
                        colorEffect = elist[which].toString();
                        // Apply effect
                        parameters.setColorEffect(colorEffect);
                        applyParameters();
                    }
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(android.R.string.ok, null);
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            Toast.makeText(MainActivity.this, "Эффекты фильтра не поддерживаются на устр.", Toast.LENGTH_SHORT).show();
        }
    }

    // Configure exposure compensation
    private void showExposureDialog() {
        // Define exposure options
        final CharSequence[] expv = {"+2 EV", "+1 EV", "+0 EV", "-1 EV", "-2 EV"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Компенсация экспозиции");
        builder.setSingleChoiceItems(expv, expItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Labels map to fractions of the camera's compensation range, e.g. a maximum of 12
                // gives +1 at 6 and +2 at 12; odd bounds round toward zero, so a maximum of 3
                // gives 1.
                int max = parameters.getMaxExposureCompensation();
                int min = parameters.getMinExposureCompensation();
                int val = 0;

                switch (which) {
                    case 0:
                        val = max;
                        break;
                    case 1:
                        val = max / 2;
                        break;
                    case 2:
                        val = 0;
                        break;
                    case 3:
                        val = min / 2;
                        break;
                    case 4:
                        val = min;
                        break;
                    default:
                        val = 0;
                        break;
                }
                // Unlike the other camera dialogs, this one applies each click, even a repeat of
                // the current item.
                expItem = which;

                // Apply exposure compensation
                parameters.setExposureCompensation(val);
                applyParameters();

                dialog.dismiss();
            }
        });

        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Apply window flags
    private void applyWindowFlags() {
        // Shows the activity over the lock screen; with the LED option on the keyguard is kept,
        // otherwise it is dismissed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (ledOn) {
            // Keep the keyguard
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            // Dismiss the keyguard
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        // A screen that may sleep is paired with the partial wake lock, so the timers keep running
        // while it is off.
        if (screenLock) {
            // Allow auto lock
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // Prevent lock
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // Open developer apps
    private void openMoreApps() {
        // Opens the store listing through ACTION_VIEW, so the system picks a store app or the
        // browser.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
    }

    // Show community links
    private void showCommunity() {
        View view = getLayoutInflater().inflate(R.layout.community, null);
        // Initialize dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cоц. сети");
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        // Facebook button
        ImageButton fb = (ImageButton) view.findViewById(R.id.fbButton);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Try to open Facebook app
                try {
                    // The app scheme is tried first, and the web page is opened when no activity
                    // handles it.
                    Intent fbPage = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/PAGE_ID"));
                    startActivity(fbPage);
                } catch (Exception e) {
                    // Open web version if app not available
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/PAGE_NAME")));
                }
                dialog.dismiss();
            }
        });
        // Google+ button
        ImageButton gp = (ImageButton) view.findViewById(R.id.gpButton);
        gp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open Google+ community
                Intent goPlusPage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/communities/COMMUNITY_ID"));
                startActivity(goPlusPage);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // Display main settings
    private void showSettings() {
        View view = getLayoutInflater().inflate(R.layout.settings, null);
        // Set up scroll indicators
        NestedScrollView scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
        // Both masks ask for top and bottom indicators.
        setupScrollIndicators((ViewGroup) view, scrollView, View.SCROLL_INDICATOR_TOP | View.SCROLL_INDICATOR_BOTTOM,
                View.SCROLL_INDICATOR_TOP | View.SCROLL_INDICATOR_BOTTOM);

        // Screen auto lock switch
        Switch lockSwitch = (Switch) view.findViewById(R.id.sleep_switch);
        // Each switch change is applied at once; the preference itself is written on the next
        // pause.
        lockSwitch.setChecked(screenLock);
        lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    screenLock = true;
                } else {
                    screenLock = false;
                }
                // Apply screen lock setting
                applyWindowFlags();
            }
        });

        // Grid overlay switch
        Switch gridSwitch = (Switch) view.findViewById(R.id.grid_switch);
        gridSwitch.setChecked(showGrid);
        gridSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Grid visibility follows the switch right away; the preference is saved on pause.
                showGrid = isChecked;
                if (showGrid) {
                    gridLayer.setVisibility(View.VISIBLE);
                } else {
                    gridLayer.setVisibility(View.GONE);
                }
            }
        });

        // Ignore notifications switch
        Switch nSwitch = (Switch) view.findViewById(R.id.ignore_switch);
        nSwitch.setChecked(ignoreNotif);
        nSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Keep recording when focus is lost
                    ignoreNotif = true;
                    // The warning toast is shown each time the option is turned on, not limited
                    // like hint toasts.
                    showToast("Используйте аккуратно, звонки и т. д. по-прежнему могут вызывать проблемы с захватом.");
                } else {
                    // Stop recording when focus is lost
                    ignoreNotif = false;
                }
            }
        });

        Switch sndSwitch = (Switch) view.findViewById(R.id.sound_switch);
        sndSwitch.setChecked(soundOn);
        sndSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    soundOn = true;
                    showHintToast("Звук затвора вкл. для интервалов, превышающих 1 сек.");
                } else {
                    soundOn = false;
                    showHintToast("Звук затвора выкл., будет запущен только при запуске и остановке воспр.");
                }
                // The sound pool is built or released right away, so startFrameTimer finds it
                // ready; it plays only while soundOn is true.
                if (soundOn) {
                    soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                    captureSoundId = soundPool.load(MainActivity.this, R.raw.capture, 1);
                } else {
                    if (soundPool != null) {
                        soundPool.release();
                    }
                    soundPool = null;
                }
            }
        });

        // Display settings dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle(R.string.settings);
        builder.setNeutralButton("Параметры", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showOtherSettings();
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        TextView scButton = (TextView) view.findViewById(R.id.switchcam_button);
        // Camera switching is offered only with two or more cameras; the dialog closes because
        // switching recreates the activity.
        if (Camera.getNumberOfCameras() > 1) {
            scButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchCamera();
                    dialog.dismiss();
                }
            });
        } else {
            scButton.setVisibility(View.GONE);
        }

        TextView moreApps = (TextView) view.findViewById(R.id.more_apps_button);
        moreApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open developer apps
                openMoreApps();
                dialog.dismiss();
            }
        });

        TextView communityButton = (TextView) view.findViewById(R.id.community_button);
        communityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommunity();
                dialog.dismiss();
            }
        });

        TextView resetButton = (TextView) view.findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm app reset
                confirmReset();
                dialog.dismiss();
            }
        });

        TextView helpButton = (TextView) view.findViewById(R.id.help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show help
                showHelp();
                dialog.dismiss();
            }
        });

        TextView aboutButton = (TextView) view.findViewById(R.id.about_button);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAbout();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // Show advanced settings
    private void showOtherSettings() {
        View view = getLayoutInflater().inflate(R.layout.settings_other, null);
        // Add scroll indicators
        NestedScrollView scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
        // Only the bottom indicator is requested.
        setupScrollIndicators((ViewGroup) view, scrollView, View.SCROLL_INDICATOR_BOTTOM,
                View.SCROLL_INDICATOR_BOTTOM);

        // Performance mode switch
        Switch perfSwitch = (Switch) view.findViewById(R.id.perf_switch);
        perfSwitch.setChecked(perfMode);
        perfSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Performance mode sets the recording hint and restarts the preview so the change
                // takes effect.
                perfMode = isChecked;
                parameters.setRecordingHint(perfMode);
                restartPreview();
            }
        });

        // Info overlay switch
        Switch infoSwitch = (Switch) view.findViewById(R.id.info_switch);
        infoSwitch.setChecked(showInfo);
        infoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning the overlay on recomputes the labels first, since they may be stale
                // while it was hidden.
                if (isChecked) {
                    showInfo = true;
                    refreshInfo();
                    infoView.setVisibility(View.VISIBLE);
                } else {
                    showInfo = false;
                    infoView.setVisibility(View.GONE);
                }
            }
        });

        // LED indicator switch
        Switch ledSwitch = (Switch) view.findViewById(R.id.led_switch);
        ledSwitch.setChecked(ledOn);
        ledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    ledOn = true;
                    showHintToast("Индикация уведомлений во время спящего режима");
                } else {
                    ledOn = false;
                }
                // The keyguard flag depends on ledOn, so the window flags are reapplied after each
                // change.
                applyWindowFlags();
            }
        });

        // Flash switch
        Switch flashSwitch = (Switch) view.findViewById(R.id.flash_switch);
        if (hasFlash()) {
            // The switch starts checked when torch mode is already active.
            if (parameters.getFlashMode().equals("torch")) {
                flashSwitch.setChecked(true);
            } else {
                flashSwitch.setChecked(false);
            }
            flashSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        parameters.setFlashMode("torch");
                    } else {
                        parameters.setFlashMode("off");
                    }
                    applyParameters();
                }
            });
        } else {
            flashSwitch.setVisibility(View.GONE);
        }

        Switch stopSwitch = (Switch) view.findViewById(R.id.autoStop_switch);
        stopSwitch.setChecked(autoStop);
        stopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The flag is read when capture begins and ends, so a change during idle takes
                // effect with the next recording.
                autoStop = isChecked;
                if (isChecked) {
                    showHintToast("Запись будет остановлена \u200b\u200bв случае разряда батареи или недостатке места для хранения.");
                } else {
                    showToast("Держите его ВКЛ., чтобы предотвратить запись при низких ресурсах и избежать потери видео.");
                }
            }
        });

        // Show settings dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setNeutralButton("Назад", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Return to main settings
                showSettings();
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        TextView dirButton = (TextView) view.findViewById(R.id.storagedir_button);
        dirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show storage selection
                showStorageDialog();
                // On API 19 and later a hint warns that external cards may not be writable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    showHintToast("Внимание: Android 4.4 и выше не позволяет приложениям записывать данные на внешнюю SD карту");
                }
                dialog.dismiss();
            }
        });

        TextView rateButton = (TextView) view.findViewById(R.id.framerate_button);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show frame rate options
                showFrameRateDialog();
                dialog.dismiss();
            }
        });

        // Zoom settings button
        TextView zoomButton = (TextView) view.findViewById(R.id.zoomview_button);
        // The zoom button opens the slider directly; zoomActive blocks tap focus and pinch until
        // the slider's one-second timer clears it.
        if (parameters.isZoomSupported()) {
            zoomButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open zoom controls
                    dialog.dismiss();
                    showHintToast("Мультитач на превью, чтобы увеличить");
                    zoomActive = true;
                    showZoomDialog();
                }
            });
        } else {
            // Zoom not supported
            zoomButton.setVisibility(View.GONE);
        }
        dialog.show();
    }

    // Check if flash is available
    private boolean hasFlash() {
        // Torch mode has to be in the supported list for the flash switch to appear.
        return parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains("torch");
    }

    // Show help information
    private void showHelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.help_msg);
        builder.setTitle("Помощь");
        builder.setNeutralButton("Руководство", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showGuide();
            }
        });
        builder.setNegativeButton("FAQ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showFaq();
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Display detailed guide
    private void showGuide() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.guide);
        builder.setNegativeButton("FAQ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Show FAQ
                showFaq();
            }
        });
        builder.setNeutralButton("Веб-сайт", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Open website
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example")));
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The message view exists only after show, so the text size is changed afterward.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setTextSize(14);
    }

    // Display frequently asked questions
    private void showFaq() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.faq);
        builder.setNegativeButton("Руководство", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Show guide
                showGuide();
            }
        });
        builder.setNeutralButton("Веб-сайт", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Open website
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example")));
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setTextSize(14);
    }

    // Confirm app reset
    private void confirmReset() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Уверены, что хотите сбросить данные приложения? Все видео будут в безопасности.");
        builder.setTitle("Сброс приложения");
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Reset app
                resetApp();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Final duration selection screen
    private void showVideoLengthDialog(final int durSec, final int durIndex) {
        // Second wizard step. It always restarts at 3 s and the first item. durSec is the
        // recording length from step one, in seconds; durIndex is that step's list index and is
        // handed back on Back.
        durationIndex = 0;
        // The second step always starts at 3 seconds and item 0, regardless of the earlier pick.
        durationValue = 3;
        final CharSequence[] vidDurItems = new CharSequence[]{
                "3 сек.",
                "7 сек.",
                "10 сек.",
                "30 сек.",
                "1 мин.",
                "3 мин.",
                "5 мин.",
                "10 мин.",
                "30 мин.",
                "1 ч."
        };

        AlertDialog.Builder durBuilder = new AlertDialog.Builder(this);
        durBuilder.setTitle("Продолжительность видео");
        durBuilder.setSingleChoiceItems(vidDurItems, durationIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0:
                        durationValue = 3;
                        break;
                    case 1:
                        durationValue = 7;
                        break;
                    case 2:
                        durationValue = 10;
                        break;
                    case 3:
                        durationValue = 30;
                        break;
                    case 4:
                        durationValue = 60;
                        break;
                    case 5:
                        durationValue = 3 * 60;
                        break;
                    case 6:
                        durationValue = 5 * 60;
                        break;
                    case 7:
                        durationValue = 10 * 60;
                        break;
                    case 8:
                        durationValue = 30 * 60;
                        break;
                    case 9:
                        durationValue = 3600;
                        break;
                    default:
                        durationValue = 3;
                        break;
                }
                durationIndex = i;
                // The video may be at most a third of the recording length, e.g. 3600 s allows up
                // to 1200 s, so 10 minutes passes and 30 minutes is refused.
                if (durSec >= (durationValue * 3)) {
                    maxDurationMs = durationValue * 1000;
                    durationItem = 10;
                    // setIntervalForDuration then derives the frame interval from the recording
                    // seconds and the new limit.
                    setIntervalForDuration(durSec);
                    dialogInterface.dismiss();
                } else {
                    showToast("Длительность видео не может превышать 1/3 от продолжительности записи");
                }
            }
        });
        // The hardware back key also returns to the first step, on key release only and not when
        // canceled.
        durBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP && !keyEvent.isCanceled()) {
                    // Return to initial selection
                    showRecordingLengthDialog(durSec, durIndex);
                }
                return false;
            }
        });
        durBuilder.setNeutralButton("Назад", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Return to initial selection
                showRecordingLengthDialog(durSec, durIndex);
            }
        });

        durBuilder.setNegativeButton(android.R.string.cancel, null);
        durBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // OK with a choice that is too long reopens this step with a toast.
                if (durSec >= (durationValue * 3)) {
                    maxDurationMs = durationValue * 1000;
                    durationItem = 10;
                    setIntervalForDuration(durSec);
                } else {
                    showVideoLengthDialog(durSec, durIndex);
                    showToast("Длительность видео не может превышать 1/3 от продолжительности записи");
                }
            }
        });

        final AlertDialog dialog = durBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Update scroll indicator visibility.
     *
     * @param scroller scroll view
     * @param upIcon   indicator shown while the view can scroll up
     * @param downIcon indicator shown while the view can scroll down
     */
    private static void updateScrollIndicators(View scroller, View upIcon, View downIcon) {
        // canScrollVertically with -1 tests for room upward and with 1 for room downward.
        if (upIcon != null) {
            upIcon.setVisibility(ViewCompat.canScrollVertically(scroller, -1) ? View.VISIBLE : View.INVISIBLE);
        }
        if (downIcon != null) {
            downIcon.setVisibility(ViewCompat.canScrollVertically(scroller, 1) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // Delete specified video file
    private void deleteVideoFile(File file) {
        // The media id is read before deleting because the lookup matches the file's path; the
        // media row is removed only after the file itself is gone.
        if (file != null) {
            if (file.exists()) {
                // Get video ID before deletion
                long vidId = getVideoId(file.toString());
                // This only deletes the video file
                if (file.delete()) {
                    Toast.makeText(this, "Удалено", Toast.LENGTH_SHORT).show();
                    // Remove from media library
                    if (vidId != -1) {
                        getContentResolver().delete(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id='" + vidId + "'", null);
                    }
                } else {
                    Toast.makeText(this, "Невозможно удалить", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Файл не существует", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Show toast message
    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // Set auto exposure and white balance locks
    private void applyLocks(boolean lock) {
        // Each lock is set only when it is both supported and enabled, so a disabled lock is left
        // as the camera has it.
        if (parameters.isAutoExposureLockSupported() && expLock) {
            parameters.setAutoExposureLock(lock);
        }
        if (parameters.isAutoWhiteBalanceLockSupported() && awbLock) {
            parameters.setAutoWhiteBalanceLock(lock);
        }
        // Apply changes to camera
        applyParameters();
    }

    // Get zoom ratio
    private float getZoomRatio(int level) {
        // Get zoom factor
        return parameters.getZoomRatios().get(level) / 100f;
    }

    // Delete file without user feedback
    private void deleteSilently(File file) {
        // Same steps as deleteVideoFile, without toasts, for bulk deletion.
        if (file != null) {
            if (file.exists()) {
                // Delete file
                long videoId = getVideoId(file.toString());
                if (file.delete()) {
                    if (videoId != -1) {
                        // Remove from media store
                        getContentResolver().delete(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id='" + videoId + "'", null);
                    }
                }
            }
        }
    }

    // Show limited hint toast
    private void showHintToast(String msg) {
        // Show hint if not overused
        if (runCount < 8 || appCount < 5) {
            // Hints show while fewer than 8 recordings or fewer than 5 resumes have happened; once
            // both counts are reached they stop.
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    // Get video URI for player
    private Uri getVideoUri(String path) {
        // Builds the external video content URI with the media id appended as a path segment.
        long vidID = getVideoId(path);
        return Uri.withAppendedPath(MediaStore.Video.Media.getContentUri("external"), "/" + vidID);
    }

    // Set quality using a CamcorderProfile if supported
    private boolean selectProfile(int quality) {
        boolean isProfileSupported = false;

        // profile is replaced only when the profile exists, so a failed check leaves the previous
        // profile in place.
        if (CamcorderProfile.hasProfile(cameraId, quality)) {
            isProfileSupported = true;
            // Get device profile on success
            profile = CamcorderProfile.get(cameraId, quality);
        }

        return isProfileSupported;
    }

    // Retrieve video ID from MediaStore
    private long getVideoId(String videoPath) {
        Uri uri = android.provider.MediaStore.Video.Media.getContentUri("external");
        String[] projection = { android.provider.MediaStore.Video.VideoColumns._ID };
        // Find the item that matches the path
        Cursor cursor = getContentResolver().query(uri, projection, android.provider.MediaStore.Video.VideoColumns.DATA + " LIKE?", new String[] { videoPath }, null);
        // The query matches the DATA column against the exact path through LIKE; with no match the
        // cursor has no row, reading the column throws, and -1 is returned.
        cursor.moveToFirst();
        // Extract ID
        int columnIndex = cursor.getColumnIndex(projection[0]);
        long videoId;
        try {
            videoId = cursor.getLong(columnIndex);
        } catch (Exception e) {
            videoId = -1;
            cursor.close();
            return videoId;
        }

        cursor.close();
        return videoId;
    }

    // Apply selected video quality
    private boolean setVideoQuality(int item) {
        boolean result;
        // Cleared on each quality change before the new profile is tried.
        qualityFailed = false;

        // Each item uses the time-lapse profile of that quality; an unknown item falls back to the
        // high profile.
        switch (item) {
            case 0:
                // Highest quality
                result = selectProfile(CamcorderProfile.QUALITY_TIME_LAPSE_HIGH);
                break;
            case 1:
                // 1080p
                result = selectProfile(CamcorderProfile.QUALITY_TIME_LAPSE_1080P);
                break;
            case 2:
                // 720p
                result = selectProfile(CamcorderProfile.QUALITY_TIME_LAPSE_720P);
                break;
            case 3:
                // 480p
                result = selectProfile(CamcorderProfile.QUALITY_TIME_LAPSE_480P);
                break;
            case 4:
                // Lowest quality
                result = selectProfile(CamcorderProfile.QUALITY_TIME_LAPSE_LOW);
                break;
            default:
                // Highest quality
                result = selectProfile(CamcorderProfile.QUALITY_TIME_LAPSE_HIGH);
                break;
        }

        return result;
    }

    // Set frame interval based on desired duration
    private void setIntervalForDuration(int durationSeconds) {
        // Output frames are output seconds times fps; the recording span divided by that count,
        // rounded up to a tenth of a second, gives the interval.
        int frameCount = ((maxDurationMs / 1000) * fps);
        int calcInterval = ((durationSeconds * 1000) / frameCount);
        int remMs = calcInterval % 100;
        calcInterval = (calcInterval / 100);
        // E.g. 3600 s into a 7 s video at 30 fps: 210 frames, 3600000 / 210 = 17142 ms, remainder
        // 42, so the interval becomes 17200 ms.
        if (remMs > 0) {
            // Round up to the next tenth of a second
            calcInterval = calcInterval + 1;
        }
        frameIntervalMs = calcInterval * 100;
        // Item 9 marks the result as a custom interval, so the rate button opens the custom
        // picker.
        frameItem = 9;
        refreshInfo();
        if (maxDurationMs > 0 && !showInfo) {
            showToast("Интервал кадров сейчас :" + frameInfo);
        }
    }

    // Display folder picker dialog
    private void showFolderPicker(String path) {
        final File dir = new File(path);
        List<CharSequence> fdNames = new ArrayList<>();
        final List<File> fdList = new ArrayList<File>();
        // Add parent directory link
        if (dir.getParentFile() != null) {
            // The parent entry comes first so that names and files stay index-aligned with the
            // list shown.
            fdNames.add("...");
            fdList.add(dir.getParentFile());
        }

        // listFiles returns null for an unreadable path; then only the parent entry is offered.
        final File[] list = dir.listFiles();
        // Directory is readable
        if (list != null) {
            // Sort directories alphabetically
            Arrays.sort(list);

            // List visible directories only
            for (File entry : list) {
                // Only visible folders are listed; files and hidden folders are skipped.
                if (entry.isDirectory() && !entry.isHidden()) {
                    fdNames.add(entry.getName());
                    fdList.add(entry);
                }
            }
        }

        final CharSequence[] dnames = fdNames.toArray(new CharSequence[fdNames.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dir.getPath());
        builder.setItems(dnames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Picking an entry reopens the picker in that folder.
                showFolderPicker(fdList.get(item).getPath());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Return to previous screen
                showStorageDialog();
            }
        });
        builder.setNeutralButton("По умолчанию", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Browse from the default location
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
                showFolderPicker(path);
            }
        });
        builder.setPositiveButton("Выбрать", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set custom location
                storageDir = dir.getPath();
                // Choosing a folder switches to the custom location and returns to the storage
                // dialog, which shows the new path.
                customDir = true;
                showStorageDialog();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Initialize UI components
    private void initUi() {
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off, so the timers and the
        // recorder continue.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "framelapsepro");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Initialize sound if enabled
        if (soundOn) {
            // The sound is loaded at startup only when the preference is on; otherwise the
            // settings switch loads it later.
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            captureSoundId = soundPool.load(this, R.raw.capture, 1);
        } else {
            soundPool = null;
        }

        // Camera error callback
        errorCallback = new Camera.ErrorCallback() {
            // Camera errors tear everything down in this order: stop, release recorder then
            // camera, clear notifications, then finish with settings cleared.
            @Override
            public void onError(int error, Camera camera) {
                // Stop recording if active
                if (recording) {
                    stopRecording();
                }

                // Release resources
                releaseRecorder();
                releaseCamera();

                // Remove LED indicator
                notificationManager.cancelAll();

                // Show error message
                Toast.makeText(MainActivity.this, "Ошибка камеры!", Toast.LENGTH_SHORT).show();

                // Close application
                clearOnExit = true;
                finish();
            }
        };

        // Timer update task
        timerUpdater = new Runnable() {
            @Override
            public void run() {
                // Shows ss.cc under a minute and mm:ss.cc after that; for example, elapsedMs 65340
                // shows 01:05.34. The value is shown before the frame is counted, so the first tick
                // shows 00.00.
                int centisec = (elapsedMs % 1000) / 10;
                int sec = elapsedMs / 1000;
                int min = sec / 60;
                sec = sec % 60;
                if (min == 0) {
                    recTimer.setText(String.format(" %02d.%02d ", sec, centisec));
                } else {
                    recTimer.setText(String.format(" %02d:%02d.%02d ", min, sec, centisec));
                }
                elapsedMs = (int) (++frameCount * 1000L / fps);
                // Update progress bar if needed
                if (maxDurationMs > 0) {
                    progressBar.incrementProgressBy(1);
                }
            }
        };

        // Apply settings
        setContentView(R.layout.activity_main);
        applyWindowFlags();

        // Initialize storage monitor
        autoStopMonitor = new StorageAlertReceiver(this);

        // 4K mode starts off in each new instance and is not restored from preferences.
        use4k = false;

        // Open camera if needed
        if (camera == null) {
            // onCreate has already opened the camera, so this runs only when it is still null.
            camera = openCamera();
        }

        // Initialize preview views
        initPreviewViews();

        // Initialize left buttons
        leftButtons = (LinearLayout) findViewById(R.id.layout_leftbuttons);

        // Recording timer
        recTimer = (TextView) findViewById(R.id.rec_timer);

        // Recording progress bar
        progressBar = (ProgressBar) findViewById(R.id.prog_bar);

        // Recording info overlay
        infoView = (TextView) findViewById(R.id.info_view);

        // The overlay doubles as a shortcut to the duration wizard while idle.
        infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!recording) {
                    showHintToast("Мастер - вычисляет интервал (скорость) кадра для вас");
                    showRecordingLengthDialog(-1, -1);
                }
            }
        });

        // speedInfo holds init when no label was saved, so it is computed before the overlay text
        // is built.
        if (showInfo) {
            if (speedInfo.equals("init")) updateSpeedLabel();
            infoView.setText(
                    "Интервал кадров:" + frameInfo +
                            "\nПродолжительность видео :" + durationInfo +
                            "\nЗапись :" + recordInfo +
                            "\nСкорость :" + speedInfo);
            infoView.setVisibility(View.VISIBLE);
        }

        // Grid overlay
        gridLayer = (FrameLayout) findViewById(R.id.camera_grid);
        if (showGrid) {
            gridLayer.setVisibility(View.VISIBLE);
        }

        // Focus indicator
        focusHint = (ImageView) findViewById(R.id.focus_hint);

        // Playback button
        playButton = (ImageButton) findViewById(R.id.button_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pressed state is cleared before the dialog opens, so the button does not
                // stay highlighted behind it.
                view.setPressed(false); // Manual press state management
                showPlayDialog();
            }
        });

        // Video quality button
        qualityButton = (ImageButton) findViewById(R.id.button_quality);
        qualityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setPressed(false); // Manual press state management
                showQualityDialog();
            }
        });

        // Frame rate/interval button
        rateButton = (ImageButton) findViewById(R.id.button_rate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setPressed(false); // Manual press state management
                // A custom interval reopens the custom picker instead of the presets.
                if (frameItem == 9) {
                    showCustomIntervalDialog();
                } else {
                    showFrameIntervalDialog();
                }
            }
        });

        // Duration/Length button
        durationButton = (ImageButton) findViewById(R.id.button_duration);
        durationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setPressed(false); // Manual press state management
                // A custom duration reopens the custom picker instead of the presets.
                if (durationItem == 10) {
                    showCustomDurationDialog();
                } else {
                    showVideoDurationDialog();
                }
            }
        });

        // Camera settings button
        camButton = (ImageButton) findViewById(R.id.button_cam);
        camButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setPressed(false); // Manual press state management
                showCameraDialog();
            }
        });

        // Main Settings button
        settingsButton = (ImageButton) findViewById(R.id.button_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setPressed(false); // Manual press state management
                showSettings();
            }
        });

        // Record button
        startButton = (ImageButton) findViewById(R.id.button_start);
        // The touch listener swaps the pressed images; returning true on touch down while busy
        // consumes the gesture, so onClick never runs.
        startButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                // Update button on touch down
                if (m.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (recording) {
                        // Show recording state
                        startButton.setImageResource(R.drawable.rec_press);
                    } else {
                        // Show start state
                        startButton.setImageResource(R.drawable.start_press);
                    }
                    // Ignore while capture busy
                    if (captureBusy) {
                        // During recording the busy window means the first frames are not in yet,
                        // so the toast points to the back key.
                        if (recording) {
                            Toast.makeText(MainActivity.this, "Очень мало кадров захвачено, нажмите назад, чтобы остановить", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                } else if (m.getActionMasked() == MotionEvent.ACTION_CANCEL || m.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Restore button state on release
                    if (recording) {
                        startButton.setImageResource(R.drawable.rec);
                    } else {
                        startButton.setImageResource(R.drawable.start);
                    }
                }

                return false;
            }
        });

        // Start/Stop video capture
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle: a running recording stops; otherwise a profile and a prepared recorder
                // are both needed before startRecording.
                if (recording) {
                    // Stop active recording
                    stopRecording();
                } else {
                    // Check that a profile is available
                    if (profile != null) {
                        // Initialize recorder with parameters
                        if (prepareRecorder()) {
                            // Begin recording
                            startRecording();
                        } else {
                            // On a failed preparation the button returns to its idle image and the
                            // recorder is released.
                            startButton.setImageResource(R.drawable.start);
                            releaseRecorder();
                        }
                    } else {
                        startButton.setImageResource(R.drawable.start);
                        Toast.makeText(MainActivity.this, "Профиль временного интервала не поддерживается на этом устройстве", Toast.LENGTH_SHORT).show();
                    }
                }

                // Prevent rapid clicking
                disableStartTemporarily();
            }
        });
    }

    // Initialize preview views
    private void initPreviewViews() {
        // Views are looked up here because the layout runnable below and the focus setup depend on
        // them.
        rootView = (RelativeLayout) findViewById(R.id.root_view);
        previewContainer = (FrameLayout) findViewById(R.id.camera_preview);
        // Handle preview layout changes efficiently
        previewLayoutUpdater = new Runnable() {
            @Override
            public void run() {
                // Fits the preview ratio inside the root view, e.g. root 1920x1200 with a 1280x720
                // preview: the height fit gives width 2133, which exceeds 1920, so width 1920 and
                // height 1080 are used.
                layoutWidth = rootView.getWidth();
                layoutHeight = rootView.getHeight();

                // Calculate size keeping the aspect ratio
                int availWidth = layoutWidth;
                int availHeight = layoutHeight;
                // Width when fitting the height
                int w1 = (previewSize.width * availHeight) / previewSize.height;
                // Height when fitting the width
                int h1 = (previewSize.height * availWidth) / previewSize.width;

                int w2 = w1;
                int h2 = h1;

                // Choose width-based scaling if height-based doesn't fit
                if (w2 > availWidth) {
                    // Height fitting is too wide, so the width fit is used with the height scaled
                    // from it.
                    w2 = availWidth;
                    h2 = h1;
                } else {
                    // Height fitting fits, e.g. root 1920x1080 with 1280x720 gives width 1920 and
                    // the full height 1080.
                    w2 = w1;
                    h2 = availHeight;
                }

                // A zero size before layout would collapse the views, so nothing changes then.
                if (h2 > 0 && w2 > 0) {
                    // Configure preview container dimensions
                    ViewGroup.LayoutParams params = previewContainer.getLayoutParams();

                    // Calculated height
                    params.height = h2;
                    // Calculated width
                    params.width = w2;

                    previewContainer.setLayoutParams(params);

                    // Update focus indicator size
                    ViewGroup.LayoutParams focusParams = focusHint.getLayoutParams();

                    // The focus hint is a quarter of the preview in each direction.
                    focusParams.height = (h2/4);
                    focusParams.width = (w2/4);

                    focusHint.setLayoutParams(focusParams);


                    // Update grid overlay size
                    ViewGroup.LayoutParams gridParams = gridLayer.getLayoutParams();

                    // The grid matches the preview exactly so its lines divide the visible image.
                    gridParams.height = h2;
                    gridParams.width = w2;

                    gridLayer.setLayoutParams(gridParams);
                }
            }
        };

        // Cleared when the views are built, so a fresh instance accepts pinch and tap at once.
        zoomActive = false;
        // Set up focus functionality if supported
        if (parameters.getSupportedFocusModes().size() > 1) {
            // The focus hint and tap-to-focus are set up only when the focus mode can change.
            showFocusHint = new Runnable() {
                @Override
                public void run() {
                    focusHint.setVisibility(View.VISIBLE);
                }
            };

            // Task to hide focus indicator
            hideFocusHint = new Runnable() {
                @Override
                public void run() {
                    focusHint.setVisibility(View.INVISIBLE);
                    focusHint.setVisibility(View.GONE);
                }
            };

            // Autofocus callback
            autoFocusCallback = new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // focusing is cleared before the hint is hidden, so a tap right after the
                    // callback can start a new pass.
                    focusing = false;
                    // Hide focus indicator
                    focusHint.post(hideFocusHint);
                }
            };

            // Handle tap to focus
            previewContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps focus only when no focus is running, a camera is open and the zoom
                    // slider is not active.
                    if (!focusing && camera != null && !zoomActive) {
                        autoFocus();
                    }
                }
            });
        } else {
            // Disable focus tap
            previewContainer.setOnClickListener(null);

        }

        // Set up zoom touch handling if supported
        if (parameters.isZoomSupported()) {
            // Pinch handling is attached only when the camera supports zoom.
            previewContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent m) {
                    boolean result;
                    // Start zoom on multi-touch
                    if (m.getPointerCount() > 1 && !zoomActive && !recording) {
                        // The gesture is consumed, and the slider opens once on the second pointer
                        // down; recording or an open slider lets it pass through.
                        result = true;
                        if (m.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                            // Show zoom controls
                            zoomActive = true;
                            showZoomDialog();
                        }
                    } else {
                        result = false;
                    }

                    return result;
                }
            });
        }
    }

    // Trigger autofocus
    private void autoFocus() {
        // Fixed and continuous modes are skipped; only auto and macro get an autofocus call, and
        // an ongoing pass blocks a new one.
        if (!focusing) {
            try {
                // Only available for auto and macro modes
                if (parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO) || parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    focusing = true;
                    // Show focus indicator
                    focusHint.post(showFocusHint);
                    // Begin autofocus
                    camera.autoFocus(autoFocusCallback);
                }
            } catch (Exception e) {
                // When autoFocus throws, the guard is reset so later taps can retry.
                focusing = false;
            }
        }
    }

    // Display zoom control
    private void showZoomDialog() {
        // Get dialog layout
        View layout = getLayoutInflater().inflate(R.layout.zoom, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);

        // The slider spans the camera's zoom steps from 0 to getMaxZoom and starts at the current
        // step.
        SeekBar zoomBar = (SeekBar) layout.findViewById(R.id.zoom_bar);
        // Text display for current zoom level
        final TextView zoomText = (TextView) layout.findViewById(R.id.zoom_text);

        // Set initial zoom display
        zoomText.setText(String.format("%5.1f", getZoomRatio(parameters.getZoom())) + "x");

        zoomBar.setMax(parameters.getMaxZoom());
        zoomBar.setProgress(parameters.getZoom());

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Without dimming, the preview stays visible while zooming.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();

        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the slider refocuses at the new zoom and closes the dialog.
                autoFocus();
                // Close dialog when touch ends
                dialog.dismiss();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each new step is pushed to the camera, and the label shows the ratio, which the
                // camera reports in hundredths, e.g. 150 shows 1.5x.
                if (progress != parameters.getZoom()) {
                    // Apply new zoom level
                    parameters.setZoom(progress);

                    applyParameters();

                    zoomText.setText(String.format("%5.1f", getZoomRatio(progress)) + "x");
                }
            }
        });

        // Re-enable multi-touch zoom after one second
        final Timer tmr = new Timer();
        // After one second zoomActive clears, so tap focus and pinch work again; the timer cancels
        // itself.
        tmr.schedule(new TimerTask() {
            @Override
            public void run() {
                // Allow multi-touch
                zoomActive = false;
                // Stop the timer
                tmr.cancel();
                tmr.purge();
            }
        }, 1000);
    }

    // Load application preferences
    private void loadPreferences() {
        // App-wide settings live in one file; per-camera ones are loaded by restoreCameraSettings
        // from a file named by OS release and camera id.
        SharedPreferences prefs = getSharedPreferences("framelapsepro", MODE_PRIVATE);

        // Current camera being used
        cameraId = prefs.getInt("nextCam", 0);
        // nextCamera starts equal to the loaded id, so a save without switching keeps the same
        // camera.
        nextCamera = cameraId;

        // Number of times app has been resumed
        appCount = prefs.getInt("appCount", 0);
        // Number of recordings made
        runCount = prefs.getInt("runCount", 0);

        // Screen auto lock preference
        screenLock = prefs.getBoolean("screenLock", false);
        // Notification ignore preference
        ignoreNotif = prefs.getBoolean("ignoreNotif", true);
        // LED indicator preference
        ledOn = prefs.getBoolean("ledOn", true);
        // Show info overlay preference
        showInfo = prefs.getBoolean("showInfo", true);
        // Show grid overlay preference
        showGrid = prefs.getBoolean("showGrid", false);
        // Performance optimization preference
        perfMode = prefs.getBoolean("perfOn", false);
        // Capture sound preference
        soundOn = prefs.getBoolean("soundOn", false);
        // Custom storage directory preference
        customDir = prefs.getBoolean("customDir", false);
        // Custom storage directory path
        storageDir = prefs.getString("dirPath", "init");

        // The init default tells restoreCameraSettings that this is a first run.
        appVersion = prefs.getString("ver", "init");

        // Auto stop defaults to on, unlike most other options.
        autoStop = prefs.getBoolean("autoStop", true);
    }

    // Save main application preferences
    private void savePreferences() {
        SharedPreferences.Editor ed = getSharedPreferences("framelapsepro", MODE_PRIVATE).edit();
        // The next camera, not the current one, is saved, so a switch survives the recreate.
        ed.putInt("nextCam", nextCamera);
        ed.putInt("appCount", appCount);
        ed.putInt("runCount", runCount);
        // A fixed version string replaces the init default, so later runs skip the first-run
        // folder setup.
        ed.putString("ver", "4.0");
        ed.putBoolean("screenLock", screenLock);
        ed.putBoolean("ignoreNotif", ignoreNotif);
        ed.putBoolean("ledOn", ledOn);
        ed.putBoolean("showInfo", showInfo);
        ed.putBoolean("showGrid", showGrid);
        ed.putBoolean("perfOn", perfMode);
        ed.putBoolean("soundOn", soundOn);
        ed.putBoolean("customDir", customDir);
        ed.putString("dirPath", storageDir);
        ed.putBoolean("autoStop", autoStop);
        // apply writes asynchronously, which suits the pause path.
        ed.apply();
    }

    // Switch to alternate camera
    private void switchCamera() {
        int cams = Camera.getNumberOfCameras();
        // With exactly two cameras it toggles between ids 0 and 1, and more cameras get a chooser;
        // recreate then reopens with the id that onPause saved.
        if (cams == 2) {
            // Initialize the next camera
            if (cameraId == 0) {
                nextCamera = 1;
            } else {
                nextCamera = 0;
            }

            // Restart activity
            recreate();

        } else if (cams > 2) {
            // Show camera selection dialog
            showCameraChooser();
        }
    }

    // Show camera selection dialog
    private void showCameraChooser() {
        // Labels are numbered from 1 while ids start at 0, so the list index equals the camera id.
        List<String> cameras = new ArrayList<>(Arrays.asList("Камера" + " 1", "Камера" + " 2"));
        // Add labels as needed
        for (int i = 3; i <= Camera.getNumberOfCameras(); i++) {
            cameras.add("Камера " + i);
        }

        // Camera list
        final CharSequence[] clist = cameras.toArray(new CharSequence[cameras.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Выберите камеру, чтобы открыть");
        // Set list of camera choices
        builder.setSingleChoiceItems(clist, cameraId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking the open camera only closes the dialog; another pick saves the id and
                // recreates the activity.
                if (which != cameraId) {
                    // Save the selected camera's ID
                    nextCamera = which;
                    // Restart activity
                    recreate();
                }

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Restore camera settings for current camera ID
    private void restoreCameraSettings() {
        // Reset initial state
        recording = false;
        // Transient flags are reset for a fresh instance; stopped starts true as in onResume.
        clearOnExit = false;
        captureBusy = false;
        stopped = true;
        focusing = false;

        // Initialize shared preferences for the given camera ID
        SharedPreferences prefs = getSharedPreferences(android.os.Build.VERSION.RELEASE + cameraId, MODE_PRIVATE);

        // Settings are kept per OS release and camera id, so each camera has its own set and an OS
        // update starts a new one.
        if (camera != null) {
            // Get the camera parameters
            parameters = camera.getParameters();
        }

        // Get the stored camera parameters
        String paramString = prefs.getString("mParamString", null);
        // Saved parameters are laid over the camera defaults; a failed unflatten leaves the
        // defaults.
        if (paramString != null) {
            try {
                // Apply camera parameters
                parameters.unflatten(paramString);
            } catch (Exception e) {
                // Use default parameters
            }
        }
        // Auto exposure lock setting
        expLock = prefs.getBoolean("expLock", false);

        // Auto white balance lock setting
        awbLock = prefs.getBoolean("awbLock", false);

        // Frame interval in milliseconds
        frameIntervalMs = prefs.getInt("frameInterval", 1000);

        // Selected frame interval item in the selection dialog
        frameItem = prefs.getInt("frameItem", 3);

        // Maximum video duration in milliseconds
        maxDurationMs = prefs.getInt("maxDur", 0);

        // Selected duration item in the selection dialog
        durationItem = prefs.getInt("durItem", 0);

        // Stored information about the frame interval
        frameInfo = prefs.getString("frameInfo", "1 сек.");
        // Stored information about the duration
        durationInfo = prefs.getString("durInfo", "Бесконечно");

        // Stored information about the recorded length
        recordInfo = prefs.getString("recInfo", "Бесконечно");
        // Stored information about the realtime label
        speedInfo = prefs.getString("realtimeInfo", "init");

        // Autostart delay in milliseconds
        delayMs = prefs.getInt("delay", 0);

        // Selected delay item in the selection dialog
        delayItem = prefs.getInt("delayItem", 0);

        // Selected exposure compensation item in the selection dialog
        expItem = prefs.getInt("expItem", 2);

        // Custom bitrate in bits per second
        customBitrate = prefs.getInt("customBitrate", 0);

        // Whether custom bitrate is set
        customBitrateSet = prefs.getBoolean("setBitrate", false);

        // Selected video quality item in the selection dialog
        videoItem = prefs.getInt("vidItem", 0);

        // An unsupported saved quality marks videoItem as -1, which makes onCreate close the
        // activity.
        if (!setVideoQuality(videoItem)) {
            // Mark quality as unsupported
            videoItem = -1;
        }

        // Without a custom bitrate, resetCustomBitrate applies the 4K default only in 4K mode.
        if (!customBitrateSet) {
            resetCustomBitrate();
        }

        // fps defaults to the profile rate; without a profile it stays unset.
        if (profile != null) {
            // Stored playback rate using a frame rate default
            fps = prefs.getInt("playback", (profile.videoFrameRate));
        }

        // Stored playback item in the selection dialog
        playbackItem = prefs.getInt("playbackItem", 0);

        // Stored video rotation in degrees
        videoRotation = prefs.getInt("vidRot", 0);

        // Default storage directory on first run
        if (!appVersion.equals("4.0") && appVersion.equals("init")) {
            // On a first run, when no version was saved, the custom folder defaults to DCIM.
            storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        }
    }

    // Save all settings for current camera ID
    private void saveCameraSettings() {
        SharedPreferences.Editor ed = getSharedPreferences(android.os.Build.VERSION.RELEASE + cameraId, MODE_PRIVATE).edit();
        // flatten may throw when the camera is closed; the remaining settings are saved
        // regardless.
        try {
            // Convert camera settings to string
            ed.putString("mParamString", parameters.flatten());
        } catch (Exception e) {
            // Camera was closed
        }
        // Store current item for quality option
        ed.putInt("vidItem", videoItem);

        // Store current playback frame rate
        ed.putInt("playback", fps);

        // Store current item for playback frame rate option
        ed.putInt("playbackItem", playbackItem);

        // Store current rotation option
        ed.putInt("vidRot", videoRotation);

        // Stored in bits per second, the same unit the recorder receives.
        ed.putInt("customBitrate", customBitrate);

        ed.putBoolean("setBitrate", customBitrateSet);

        // Store interval and duration
        ed.putInt("frameInterval", frameIntervalMs);
        ed.putInt("frameItem", frameItem);
        ed.putInt("maxDur", maxDurationMs);
        ed.putInt("durItem", durationItem);

        // Store info labels
        ed.putString("frameInfo", frameInfo);
        ed.putString("durInfo", durationInfo);
        ed.putString("recInfo", recordInfo);
        ed.putString("realtimeInfo", speedInfo);

        // Store settings
        ed.putInt("delay", delayMs);
        ed.putInt("delayItem", delayItem);
        ed.putInt("expItem", expItem);
        ed.putBoolean("expLock", expLock);
        ed.putBoolean("awbLock", awbLock);
        ed.apply();
    }

    // Clear all settings for all camera IDs
    private void clearPreferences() {
        // Get shared settings
        SharedPreferences.Editor ed = getSharedPreferences("framelapsepro", MODE_PRIVATE).edit();
        // Remove all settings
        ed.clear();
        // commit writes synchronously, so the files are empty before the activity restarts or
        // ends.
        ed.commit();
        // Each camera's file for the current OS release is cleared; files named for other releases
        // are left as they are.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            // Get camera-specific settings
            ed = getSharedPreferences(android.os.Build.VERSION.RELEASE + i, MODE_PRIVATE).edit();
            // Remove all settings
            ed.clear();
            ed.commit();
        }

        // Reset clear settings flag
        clearOnExit = false;
    }

    // Apply vendor-specific parameters
    private void applyVendorParams() {
        // Get device manufacturer
        String dev = Build.MANUFACTURER;

        // Two manufacturers matched by name get vendor parameter keys carrying the profile video
        // size; for the second one this happens only in performance mode.
        if (dev.toLowerCase(Locale.ENGLISH).contains("samsung")) {
            // Set camera mode for Samsung devices
            parameters.set("cam_mode", 1);
            // Set video size for Samsung devices
            parameters.set("video-size", profile.videoFrameWidth + "x" + profile.videoFrameHeight);
        } else if (dev.toLowerCase(Locale.ENGLISH).contains("htc")) {
            if (perfMode) {
                // Set camera mode for HTC devices in performance mode
                parameters.set("cam-mode", 1);
                // Set video size for HTC devices in performance mode
                parameters.set("video-size", profile.videoFrameWidth + "x" + profile.videoFrameHeight);
            }
        }

        // Performance mode also sets the recording hint for any device.
        if (perfMode) {
            // Enable recording hint in performance mode
            parameters.setRecordingHint(true);
        }
    }

    // Configure optimal preview dimensions
    private void setupPreviewSize() {
        // Start from the current preview size
        if (previewSize == null) {
            // previewSize is taken from the camera only once; later calls reuse it and overwrite
            // its size with the profile size.
            previewSize = parameters.getPreviewSize();
        }

        // Without a profile the current preview size is kept and only vendor settings are applied.
        if (profile != null) {
            // Update preview size to match profile settings
            previewSize.height = profile.videoFrameHeight;
            previewSize.width = profile.videoFrameWidth;

            // List of supported preview sizes
            List<Camera.Size> profileList = parameters.getSupportedPreviewSizes();
            // Sort available preview sizes
            Collections.sort(profileList, new Comparator<Camera.Size>() {
                // Sizes are ordered by pixel count, smallest first.
                private int compareByArea(Camera.Size lhs, Camera.Size rhs) {
                    return lhs.width * lhs.height - rhs.width * rhs.height;
                }

                @Override
                public int compare(Camera.Size lhs, Camera.Size rhs) {
                    return compareByArea(lhs, rhs);
                }
            });
            // Calculate target aspect ratio
            float targetRatio = (float) profile.videoFrameWidth / (float) profile.videoFrameHeight;

            // Size to look for
            Camera.Size match = previewSize;

            int index = 0;
            int bestIndex = -1;
            double margin = 0.01;

            // Search for an exact match, remembering the last size with the target ratio
            while (index < profileList.size() && !(profileList.get(index).equals(match))) {
                // The search stops at the first exact match; before it, bestIndex records the last
                // size within 0.01 of the profile ratio.
                if ((Math.abs((float) profileList.get(index).width / (float) profileList.get(index).height - targetRatio)) < margin) {
                    bestIndex = index;
                }
                index++;
            }

            // Prefer the exact match, else the ratio match
            int found = index < profileList.size() ? index : bestIndex;
            // E.g. a 1920x1080 profile against 640x480, 1280x720 and 1920x1080 finds the exact
            // size at index 2; without it, 1280x720 is taken by ratio; with neither, the profile
            // size is used as-is.
            if (found != -1) {
                previewSize = profileList.get(found);
            }
        }
        // Apply vendor-specific parameters
        applyVendorParams();

        // Apply to parameters
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        // Apply actual settings
        try {
            // setParameters may throw for a rejected size; then the old size stays and no layout
            // pass is posted.
            camera.setParameters(parameters);

            postPreviewLayout();
        } catch (Exception e) {
            // Camera not available
        }
    }

    // Restart preview with new settings
    private void restartPreview() {
        // Reset digital zoom if applied
        if (parameters.isZoomSupported()) {
            // Zoom returns to 0 each time the preview restarts.
            if (parameters.getZoom() > 0) {
                parameters.setZoom(0);
            }
        }

        // Start from the current preview size
        if (previewSize == null) {
            previewSize = parameters.getPreviewSize();
        }

        // Same size search as setupPreviewSize, so both choose the same preview for a given
        // profile.
        if (profile != null) {
            // Update preview size to match profile settings
            previewSize.height = profile.videoFrameHeight;
            previewSize.width = profile.videoFrameWidth;

            // List of supported preview sizes
            List<Camera.Size> profileList = parameters.getSupportedPreviewSizes();
            // Sort available preview sizes
            Collections.sort(profileList, new Comparator<Camera.Size>() {
                private int compareByArea(Camera.Size lhs, Camera.Size rhs) {
                    return lhs.width * lhs.height - rhs.width * rhs.height;
                }

                @Override
                public int compare(Camera.Size lhs, Camera.Size rhs) {
                    return compareByArea(lhs, rhs);
                }
            });
            // Calculate target aspect ratio
            float targetRatio = (float) profile.videoFrameWidth / (float) profile.videoFrameHeight;

            // Size to look for
            Camera.Size match = previewSize;

            int index = 0;
            int bestIndex = -1;
            double margin = 0.01;

            // Search for an exact match, remembering the last size with the target ratio
            while (index < profileList.size() && !(profileList.get(index).equals(match))) {
                if ((Math.abs((float) profileList.get(index).width / (float) profileList.get(index).height - targetRatio)) < margin) {
                    bestIndex = index;
                }
                index++;
            }

            // Prefer the exact match, else the ratio match
            int found = index < profileList.size() ? index : bestIndex;
            if (found != -1) {
                previewSize = profileList.get(found);
            }
        }
        // Apply vendor-specific parameters
        applyVendorParams();

        // Apply to parameters
        parameters.setPreviewSize(previewSize.width, previewSize.height);

        // Stop preview
        try {
            // The preview is stopped around the parameter change, since the camera expects the
            // preview to be stopped before its size changes.
            camera.stopPreview();
        } catch (Exception e) {
            // Preview may not be started
        }
        // Set new camera parameters
        try {
            camera.setParameters(parameters);

            postPreviewLayout();
        } catch (Exception e) {
            // Camera operation failed
        }

        // Start preview
        try {
            camera.startPreview();
        } catch (Exception e) {
            // Camera operation failed
        }
    }

    // Set correct display orientation for camera
    public void setCameraDisplayOrientation(Activity activity, int id, android.hardware.Camera camera) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(id, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        int result;
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: sensor 270 with display rotation 90 gives (270 + 90) % 360 = 0, then
            // mirrored (360 - 0) % 360 = 0.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            // Back example: sensor 90 at rotation 0 gives (90 - 0 + 360) % 360 = 90; adding 360
            // keeps the result non-negative.
            result = (info.orientation - degrees + 360) % 360;
        }
        displayOrientation = result;

        // The result is stored for the recording hint even when it is 0 and the camera is left
        // untouched.
        if (result != 0) {
            // Set rotation only if not already correct
            camera.setDisplayOrientation(result);
        }
    }

    // Configure recorder settings
    public void configureRecorder(MediaRecorder rec) {
        // Set output format from profile
        rec.setOutputFormat(profile.fileFormat);

        // Apply frame rate from profile or playback selection
        if (playbackItem != 0) {
            // The output format is set first because MediaRecorder needs it before frame rate,
            // size and encoder; a chosen playback rate overrides the profile rate.
            rec.setVideoFrameRate(fps);
        } else {
            rec.setVideoFrameRate(profile.videoFrameRate);
        }
        // Leave audio settings unset to exclude audio source

        if (use4k) {
            // Apply 4K resolution if enabled
            rec.setVideoSize(3840, 2160);
        } else {
            // Set video size from profile
            rec.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
        }

        // Set video bitrate based on user settings
        if (customBitrateSet) {
            // Bits per second; the custom value replaces the profile bitrate when set.
            rec.setVideoEncodingBitRate(customBitrate);
        } else {
            // Use profile bitrate
            rec.setVideoEncodingBitRate(profile.videoBitRate);
        }

        // Set video encoder from profile
        rec.setVideoEncoder(profile.videoCodec);
    }

    // Stop recording if it is currently active
    public void stopRecordingIfActive() {
        // Public entry point that stops only a running recording, so callers need not check the
        // state.
        if (recording) {
            stopRecording();
        }
    }

    // Open camera with given ID
    public Camera openCamera() {
        Camera cam = null;
        try {
            // Camera.open throws when the camera is busy or missing; null is returned and callers
            // close the activity.
            cam = Camera.open(cameraId);
        } catch (Exception e) {
            // Camera not available
            return cam;
        }
        // Set camera display orientation to match device orientation
        setCameraDisplayOrientation(this, cameraId, cam);
        return cam;
    }

    // Get the last video file by name
    public File getLatestVideoFile() {
        File storageDir;
        if (!customDir) {
            storageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM), "Framelapse");
        } else {
            storageDir = new File(this.storageDir + File.separator + "Framelapse");
        }

        // A missing folder is created; a folder that cannot be made gives null.
        File latest = null;
        // Check if folder exits to prevent errors
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            latest = null;
        } else {
            // Retrieve all files
            File[] files = storageDir.listFiles();
            // Output folder has files
            if (files.length != 0) {
                // Sort files by name
                Arrays.sort(files);
                // Take the last one
                latest = files[files.length - 1];
            } else {
                // Folder is empty
                latest = null;
            }
        }
        // Sorted by path, the VID_ timestamp names put the newest last, so the newest file is
        // returned, or null for an empty folder.
        return latest;
    }

    // Handle gallery selections for intent
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 plays the picked video; request 2 deletes it through the content resolver and
        // reports the row count.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // Get the URI of the selected video
                Uri videoUri = data.getData();
                if (videoUri != null) {
                    // Launch video player with uri
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(videoUri, "video/*");
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(this, "Видео плеер не найден\nУстановите видеоплеер", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            if (requestCode == 2) {
                // Get the URI of the selected video
                Uri videoUri = data.getData();
                if (videoUri != null) {
                    // Delete file here
                    int deleted = getContentResolver().delete(videoUri, null, null);
                    Toast.makeText(this, deleted + " file deleted", Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    // Handle back key press during recording to prevent accidental exit
    @Override
    public void onBackPressed() {
        // While recording and past the busy window, leaving asks for confirmation first; during
        // the busy window back exits at once, which the start button's toast points to.
        if (recording && !captureBusy) {
            new AlertDialog.Builder(this)
                    .setTitle("Выход").setMessage("Уверены, что хотите выйти?")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            MainActivity.super.onBackPressed();
                        }
                    })
                    .create().show();
        } else {
            super.onBackPressed();
        }
    }

    // Handle configuration changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // No extra handling; the activity relies on the default configuration behavior.
        super.onConfigurationChanged(newConfig);
    }

    // Initialize application components
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences load first because they hold the camera id that openCamera uses.
        loadPreferences();

        camera = openCamera();
        if (camera != null) {
            // Restoring needs the open camera for its parameters, and it sets videoItem and
            // profile.
            restoreCameraSettings();
            // Ensure a time-lapse profile is supported
            if (videoItem != -1) {
                initUi();
            } else {
                Toast.makeText(this, "Режим временного интервала не поддерживается на этом устройстве", Toast.LENGTH_LONG).show();
                finish();
            }

        } else {
            // Camera may have been claimed by another application
            recording = false;
            // No camera means nothing useful can be saved, so settings are cleared when the
            // activity ends.
            clearOnExit = true;
            Toast.makeText(this, "Камера недоступна", Toast.LENGTH_LONG).show();
            finish();
        }

    }

    // Clean up application resources
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseRecorder();
        releaseCamera();
        // The monitor exists only after initUi ran, so it is checked for null.
        if (autoStopMonitor != null) {
            autoStopMonitor.unregister();
        }
        try {
            // Clean up sound resources
            if (soundPool != null) {
                soundPool.release();
            }
            soundPool = null;
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            // Resources already released
        }
    }

    // Handle app when leaving foreground
    @Override
    protected void onPause() {
        super.onPause();
        // Only a finishing activity stops a running recording here; otherwise the recording keeps
        // running in the background.
        if (isFinishing() && recording) {
            // Stop recording if app is closing
            stopRecording();
        }
        // An idle pause saves or clears settings and frees the camera so other apps can use it.
        if (!recording) {
            // Clear settings if they should not be saved
            if (!clearOnExit) {
                // Save camera settings
                saveCameraSettings();
                savePreferences();
            } else {
                clearPreferences();
            }
            // Release resources
            releaseRecorder();
            releaseCamera();

            // Remove preview
            try {
                previewContainer.removeAllViews();
            } catch (Exception e) {
                // View already removed
            }

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } else {
            // When recording continues in the background, the wake lock is held and stopped is
            // cleared, so stopRecording frees the camera later.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            stopped = false;
        }
    }

    // Reinitialize camera and preview on app resume
    @Override
    public void onResume() {
        super.onResume();
        // Reset app state
        stopped = true;
        focusing = false;

        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // Check permissions and open camera if not recording
        if (!recording) {
            // Check permissions before proceeding
            if (hasPermission(Manifest.permission.CAMERA)) {
                // Both camera and storage permission are needed; otherwise the permission screen
                // opens and this activity ends.
                if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Increment app resume count
                    appCount++;
                    // Show start button
                    startButton.setImageResource(R.drawable.start);
                    // Apply flags
                    applyWindowFlags();

                    if (camera == null) {
                        camera = openCamera();
                    }
                    // Camera may have been claimed by another application
                    if (camera == null) {
                        Toast.makeText(this, "Камера недоступна", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }

                    // The error callback is attached to each camera opened here, including one
                    // reopened after a pause.
                    camera.setErrorCallback(errorCallback);


                    // Remove old preview if exists
                    if (previewContainer.getChildCount() > 0) {
                        previewContainer.removeAllViews();
                    }

                    // The preview size is set before the CameraPreview is created and added to the
                    // container.
                    setupPreviewSize();

                    // Add new preview
                    preview = new CameraPreview(this, camera);
                    previewContainer.addView(preview);

                } else {
                    // Show permission screen
                    startActivity(new Intent(this, PermissionActivity.class));
                    finish();
                }
            } else {
                // Show permission screen
                startActivity(new Intent(this, PermissionActivity.class));
                finish();
            }
        }
    }

    // Clean up when device home button pressed
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving with the home key stops any recording and releases the camera, unlike a plain
        // pause, which lets it continue.
        if (recording) {
            stopRecording();
        }
        releaseRecorder();
        releaseCamera();
        // Remove LED indicator
        try {
            notificationManager.cancelAll();
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            // Already released
        }
    }

    // Stop recording if window loses focus
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus, e.g. to a dialog or the notification shade, stops a recording unless
        // ignoreNotif is on.
        if (!hasFocus && !ignoreNotif && recording) {
            // Interruption detected
            stopRecording();
        }
    }
}
