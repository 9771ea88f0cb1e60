package com.belritra.u2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belritra.backend.BackendStandIn;
import com.belritra.upgrade.LocalFolderUpgrade;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        sBackend = TestApp.startBackend(Files.createTempDirectory("media").toFile());
    }

    @AfterClass
    public static void stopBackend() {
        sBackend.stop();
    }

    @Test
    public void launcherGuideLeadsToMainActivityWithLibrary() throws Exception {
        MainActivity main = TestApp.launchAllowed();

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
}
