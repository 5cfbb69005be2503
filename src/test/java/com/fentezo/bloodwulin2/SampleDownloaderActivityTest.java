/*
 * Robolectric tests of the first launch, where the game activity finishes and hands over to
 * SampleDownloaderActivity, which unpacks the main expansion file. Setup mounts external storage,
 * grants the phone-state and storage permissions, and checks that no marker file exists yet.
 * firstLaunch builds AppActivity, asserts that it finishes, and returns the downloader it started.
 * One test writes a zipped .obb and expects its contents unpacked into the files directory, the
 * marker written and the game restarted. The other omits the .obb and expects a message naming it,
 * with no marker and no restart.
 */
package com.fentezo.bloodwulin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import support.Harness;

/** The first run unpacks the expansion file before the game starts. */
@RunWith(RobolectricTestRunner.class)
public class SampleDownloaderActivityTest {
    /**
     * Fresh for each test, taken from the Robolectric runtime in setup.
     */
    private Application app;

    @Before
    public void noMarkerYet() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("ext");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each test must start without the marker, because its presence is what the success test
        // asserts afterwards.
        assertFalse(marker().exists());
    }

    /**
     * The marker shares the "main.19" name with the expansion file it records.
     */
    private File marker() {
        return new File(app.getFilesDir(), "main.19.txt");
    }

    /** The game activity as the launcher starts it on a fresh install; it hands over to the downloader. */
    private SampleDownloaderActivity firstLaunch() {
        // setup() drives create, start and resume; on a fresh install the game finishes itself
        // instead of running.
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertTrue(game.isFinishing());
        return Harness.next(game, SampleDownloaderActivity.class).get();
    }

    @Test
    public void firstRunUnpacksTheExpansionFileWritesTheMarkerAndRestartsTheGame() throws Exception {
        // The expected name is "main.19.<package>.obb" in the app's obb directory, whose parent
        // may not exist yet, hence mkdirs.
        File obb = new File(app.getObbDir(), "main.19." + app.getPackageName() + ".obb");
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // A directory entry with no data comes before the file entry, so the unpacker meets
            // both kinds of entry.
            zip.putNextEntry(new ZipEntry("res/"));
            zip.putNextEntry(new ZipEntry("res/scripts/main.lua"));
            zip.write("print('hts')".getBytes(StandardCharsets.UTF_8));
        }

        SampleDownloaderActivity downloader = firstLaunch();

        // Entries are unpacked under the files directory, keeping their zip paths.
        File unpacked = new File(app.getFilesDir(), "res/scripts/main.lua");
        assertEquals("print('hts')", new String(Files.readAllBytes(unpacked.toPath()), StandardCharsets.UTF_8));
        assertTrue(marker().exists());
        // After unpacking, the downloader starts AppActivity again and finishes itself.
        Intent again = shadowOf(downloader).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(downloader.isFinishing());
    }

    @Test
    public void withoutTheExpansionFileItSaysSoAndWritesNoMarker() {
        SampleDownloaderActivity downloader = firstLaunch();

        // Without the file, the content view is a single TextView whose text names the missing
        // .obb.
        TextView message = (TextView) shadowOf(downloader).getContentView();
        assertTrue(message.getText().toString().contains("main.19." + app.getPackageName() + ".obb"));
        assertFalse(marker().exists());
        // Nothing is started and the downloader stays open.
        assertNull(shadowOf(downloader).getNextStartedActivity());
        assertFalse(downloader.isFinishing());
    }
}
