package com.belritra.u2b;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.belritra.backend.BackendStandIn;
import com.kcode.lib.utils.permission.PermissionUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/** Starts the app the way a user does: the launcher's guide, then MainActivity, permissions allowed. */
public final class TestApp {
    private TestApp() {
    }

    /** Launcher GuideActivity, its last page's button, then the MainActivity it starts. */
    public static ActivityController<MainActivity> launch() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewGroup splash = guide.findViewById(R.id.guide_view);
        ((ViewPager) splash.getChildAt(0)).setCurrentItem(3);
        View explore = splash.getChildAt(2);
        assertEquals(View.VISIBLE, explore.getVisibility());
        explore.performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** launch(), with storage and then phone state allowed in the system's dialogs. */
    public static MainActivity launchAllowed() {
        MainActivity main = launch().get();
        allow(main, Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE);
        allow(main, Manifest.permission.READ_PHONE_STATE, PermissionUtils.CODE_READ_PHONE_STATE);
        idle();
        return main;
    }

    /** The system's permission dialog for the last request answered "Allow". */
    public static void allow(MainActivity main, String permission, int requestCode) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        main.onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** The backend stand-in on the port that U2B_BACKEND_URL (set by surefire) gives the native library. */
    public static BackendStandIn startBackend(File mediaDir) throws IOException {
        String url = System.getenv("U2B_BACKEND_URL");
        return BackendStandIn.start(URI.create(url != null ? url : "http://127.0.0.1:18080").getPort(), mediaDir);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
