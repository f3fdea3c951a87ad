/*
 * Covers both ends of the permission path. A main screen built without a permission must start
 * PermissionActivity and finish. PermissionActivity, fed a result by hand, must start MainActivity
 * on a full grant and start no component on a refusal. It must finish in both cases.
 */
package com.branezo.droidtimelapsepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The permission screen, from the main screen's onResume and back.
 */
public class LaunchTest extends TimelapseTestBase {

    /**
     * The two permissions, in the order PermissionActivity asks for them.
     */
    private static final String[] BOTH = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void missingPermissionSendsToPermissionScreen() {
        // Denying only one of the two is enough to leave the main screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantingBothReturnsToMainScreen() {
        PermissionActivity permissions = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // The request must ask for both permissions in a single call.
        assertEquals(2, shadowOf(permissions).getLastRequestedPermission().requestedPermissions.length);
        // Request code 1 matches the code that onCreate uses.
        permissions.onRequestPermissionsResult(1, BOTH, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadowOf(permissions).getNextStartedActivity().getComponent().getClassName());
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void refusalSaysSoAndCloses() {
        PermissionActivity permissions = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        permissions.onRequestPermissionsResult(1, BOTH, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Drains every started intent. None may name a component, so MainActivity is never started
        // on a refusal.
        for (Intent next = shadowOf(permissions).getNextStartedActivity(); next != null; next = shadowOf(permissions).getNextStartedActivity()) {
            assertEquals(null, next.getComponent());
        }
        assertEquals("Без доступа к камере и хранилищу запись невозможна", ShadowToast.getTextOfLatestToast());
        assertTrue(permissions.isFinishing());
    }
}
