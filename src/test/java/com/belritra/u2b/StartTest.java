/*
 * Robolectric tests of start-up. They cover GuideActivity's pager on the first start and its skip
 * to MainActivity afterwards, how long the welcome view stays shown, what stays undone when a
 * permission is refused, and a start with no active network. refuse answers the latest permission
 * request with DENIED, and assertUndone checks that no service is bound and no library view was
 * built.
 */
package com.belritra.u2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.belritra.backend.BackendStandIn;
import com.belritra.upgrade.LocalFolderUpgrade;
import com.kcode.lib.utils.permission.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void guideOnFirstStartOnlyThenSplashHidesAfterThreeSeconds() {
        // On the first start the pager has four pages with four dots; only the first dot is
        // enabled, and the splash's third child is hidden.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewGroup splash = guide.findViewById(R.id.guide_view);
        ViewPager pager = (ViewPager) splash.getChildAt(0);
        ViewGroup dots = (ViewGroup) splash.getChildAt(1);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isEnabled());
        assertFalse(dots.getChildAt(1).isEnabled());
        assertEquals(View.GONE, splash.getChildAt(2).getVisibility());

        MainActivity main = TestApp.launch().get();
        View welcome = main.findViewById(R.id.rl_welcome);
        // On the looper clock the welcome view is still visible at 2900 ms and gone by 3100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, welcome.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, welcome.getVisibility());

        // the next start goes straight to MainActivity
        ActivityController<GuideActivity> again = Robolectric.buildActivity(GuideActivity.class).setup();
        assertTrue(again.get().isFinishing());
        Intent next = shadowOf(again.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refusedPermissionLeavesServiceAndLibraryUndone() {
        MainActivity main = TestApp.launch().get();
        // Refusing storage leaves things undone; granting storage and then refusing phone state
        // also leaves them undone.
        refuse(main, PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE);
        assertEquals(PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestCode);
        assertUndone(main);

        TestApp.allow(main, Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionUtils.CODE_WRITE_EXTERNAL_STORAGE);
        refuse(main, PermissionUtils.CODE_READ_PHONE_STATE);
        assertUndone(main);
    }

    @Test
    public void offlineStartAsksNoEngine() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Null network info makes the app see no connection; the backend is still started and
        // stopped in the finally block.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        BackendStandIn backend = TestApp.startBackend(Files.createTempDirectory("media").toFile());
        try {
            MainActivity main = TestApp.launchAllowed();
            assertNotNull(main.findViewById(R.id.library_downloading_vew));
            // A real one-second wait for background work, after which no youtube-dl file may exist
            // in the local folder.
            Thread.sleep(1000);
            assertFalse(new File(LocalFolderUpgrade.Instance().getLocalDir(), "youtube-dl").exists());
        } finally {
            backend.stop();
        }
    }

    private static void refuse(MainActivity main, int requestCode) {
        // Fails unless the latest request has the expected code; it answers with one DENIED result
        // however many permissions were requested.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        main.onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        TestApp.idle();
    }

    private static void assertUndone(MainActivity main) {
        // No bound service connection and no downloading view mean start-up stopped short of the
        // service and the library.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertNull(main.findViewById(R.id.library_downloading_vew));
    }
}
