/*
 * Runs one permission request as soon as it is created and ends with the answer. When every result
 * is a grant it starts MainActivity; otherwise it shows a toast. In both cases it finishes itself.
 */
package com.branezo.droidtimelapsepro;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Asks for the camera and storage permissions that MainActivity needs. Once both are granted it
 * opens MainActivity again; a refusal is said in a message, and it closes.
 */
public class PermissionActivity extends AppCompatActivity {

    // Ask for both permissions
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request code 1 is not checked when the result comes back, so any result delivered here
        // is handled as the answer to this request.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    // Back to the main screen once both are granted
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array counts as a refusal. Otherwise a single denial among the results
        // is enough to refuse.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            Toast.makeText(this, "Без доступа к камере и хранилищу запись невозможна", Toast.LENGTH_LONG).show();
        }
        // Finishing after startActivity leaves only the new MainActivity, not this screen, behind.
        finish();
    }
}
