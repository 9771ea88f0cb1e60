package com.belritra.u2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.belritra.backend.BackendStandIn;
import com.belritra.upgrade.LocalFolderUpgrade;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: the launcher's guide, then MainActivity with the permissions granted as a user
 * allows them, the library initialised and the save folders made. The README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static BackendStandIn sBackend;

    @BeforeClass
    public static void startBackend() throws Exception {
        sBackend = BackendStandIn.start(18080, Files.createTempDirectory("media").toFile());
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop();
    }

    @Test
    public void launcherGuideLeadsToMainActivityWithLibrary() throws Exception {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewGroup splash = guide.findViewById(R.id.guide_view);
        ((ViewPager) splash.getChildAt(0)).setCurrentItem(3);
        View explore = splash.getChildAt(2);
        assertEquals(View.VISIBLE, explore.getVisibility());
        explore.performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        allow(main, Manifest.permission.WRITE_EXTERNAL_STORAGE, 8);
        allow(main, Manifest.permission.READ_PHONE_STATE, 2);
        shadowOf(Looper.getMainLooper()).idle();

        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        assertEquals(R.id.navigation_discover, navigation.getSelectedItemId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mid_discover_vew).getVisibility());
        assertNotNull(main.findViewById(R.id.library_downloading_vew));
        assertNotNull(main.findViewById(R.id.library_music_vew));
        assertNotNull(main.findViewById(R.id.library_video_vew));

        String dir = LocalFolderUpgrade.Instance().getLocalDir();
        for (String type : new String[] {"Downloading", "Music", "Video"}) {
            assertTrue(type, new File(dir, type).isDirectory());
        }
        // online start: the engine file comes from the backend into the save folder
        File engine = new File(dir, "youtube-dl");
        for (int i = 0; i < 100 && !engine.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(engine.exists());
    }

    /** The system's permission dialog answered "Allow". */
    private static void allow(MainActivity main, String permission, int requestCode) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permission);
        main.onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }
}
