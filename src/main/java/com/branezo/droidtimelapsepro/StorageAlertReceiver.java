/*
 * Turns the low-battery and low-storage broadcasts into a call to
 * MainActivity.stopRecordingIfActive, for as long as it is registered. It registers on the
 * activity's own context, so register and unregister pair up on that activity. The registered flag
 * makes extra unregister calls do nothing.
 */
package com.branezo.droidtimelapsepro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Auto-stop monitor. While registered, a low battery or low device storage stops the recording
 * through MainActivity.stopRecordingIfActive, so the video is kept before the phone runs out.
 */
public class StorageAlertReceiver extends BroadcastReceiver {

    private MainActivity activity;
    private boolean registered;

    public StorageAlertReceiver(MainActivity activity) {
        this.activity = activity;
    }

    // Start listening for low battery and low storage
    public void register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        activity.registerReceiver(this, filter);
        // Set only after registerReceiver returns, so the flag is true only for a receiver that
        // was actually registered.
        registered = true;
    }

    // Stop listening; does nothing when not registered
    public void unregister() {
        if (registered) {
            // Android throws when a receiver that is not registered is unregistered; the flag
            // keeps this call from reaching it in that case.
            activity.unregisterReceiver(this);
            registered = false;
        }
    }

    // Resources low: stop the recording
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action is not checked, so either broadcast stops the recording.
        activity.stopRecordingIfActive();
    }
}
