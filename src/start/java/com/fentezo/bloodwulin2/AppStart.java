/*
 * Runs the app in Robolectric as a first launch and walks through its opening screens, saving a
 * PNG of each one. Setup grants permissions, mounts external storage and writes an expansion file.
 * The run then follows the launcher activity to the downloader, back to the game activity, and
 * into the login activity with its dialog. Each step waits through Harness until the next screen
 * or state appears.
 */
package com.fentezo.bloodwulin2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.syvinia.loginsdk.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import support.Harness;

/**
 * The start command (README): the app as a fresh install starts, with the stand-in server; the
 * app's log goes to the terminal and each screen it reaches to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private int screens;

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to the console so the app's log shows alongside the test
        // output.
        ShadowLog.stream = System.out;
        System.out.println("stand-in SDK server: " + Harness.SERVER.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // Granted in advance, as on a device where the user already allowed both, so no permission
        // request blocks the flow.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("ext");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(
                new File(app.getObbDir(), "main.19." + app.getPackageName() + ".obb")))) {
            zip.putNextEntry(new ZipEntry("res/config.json"));
            zip.write("{\"version\":19}".getBytes("UTF-8"));
        }

        Activity first = Robolectric.buildActivity(AppActivity.class).setup().get();
        Activity downloader = Harness.next(first, SampleDownloaderActivity.class).get();
        save(downloader);
        Activity game = Harness.next(downloader, AppActivity.class).get();
        // The game screen is saved only once the SDK config has its preference adapter, meaning
        // the SDK has finished setting up.
        Harness.waitFor(() -> generalClass.GameSDK.getInstance().getMgoConfig().getPrefAdapter() != null);
        save(game);

        // the engine's part: the native game asks for a login
        AccountSdk.sdkLogin();
        // sdkLogin starts the login activity asynchronously, so the test waits until a start is
        // queued before following it.
        Harness.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Activity login = Harness.next(game, LoginActivity.class).get();
        // The login screen opens a dialog; the test waits until it is showing before taking
        // screenshots.
        Harness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        save(login);
        Dialog news = ShadowDialog.getLatestDialog();
        // A dialog has its own window, outside the activity's decor view, so it is drawn and saved
        // separately.
        save(news.getWindow().getDecorView(), "news");
        System.out.println("screens saved under target/screens/");
    }

    private void save(Activity activity) throws Exception {
        save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
    }

    private void save(View view, String name) throws Exception {
        // Sizes are kept at least 1 because createBitmap rejects a zero width or height, which
        // occurs if the view was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The running counter orders files by capture: 1-SampleDownloaderActivity, 2-AppActivity,
        // 3-LoginActivity, 4-news.
        File file = new File(dir, ++screens + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
