package support;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.fentezo.bloodwulin2.AppActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;

/**
 * Test support: the stand-in server (one per Robolectric sandbox, started before the SDK reads its
 * URL), waiting for the SDK's background requests, and starting the game activity.
 */
public final class Harness {
    public static final SdkServer SERVER = SdkServer.start(0);

    static {
        System.setProperty("mgo.apiUrl", SERVER.baseUrl() + "/api");
        System.setProperty("mgo.crashUrl", SERVER.baseUrl() + "/crash");
        if (Boolean.getBoolean("log")) ShadowLog.stream = System.out;
    }

    private Harness() {
    }

    /** Runs the main looper until the condition holds (the SDK's requests answer on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg != null && l.msg.contains(text));
    }

    /** The game activity as an installed game starts it: data unpacked, permissions granted, settings loaded. */
    public static ActivityController<AppActivity> startGame() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            new File(app.getFilesDir(), "main.19.txt").createNewFile();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int before = SERVER.requests().size();
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        waitFor(() -> SERVER.requests().size() > before && shadowOf(Looper.getMainLooper()).isIdle()
                && generalClass.GameSDK.getInstance().getMgoConfig().getPrefAdapter() != null);
        return game;
    }

    /** A form POST straight to the stand-in server's API. */
    public static JSONObject api(String form) throws Exception {
        return new JSONObject(AppActivity.executeHttpPost(SERVER.baseUrl() + "/api", form));
    }

    /** What GameSDK saved on the client. */
    public static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mgoSDK", Context.MODE_PRIVATE);
    }

    /** Builds the next activity of that type that the given one started, as Android would. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            if (intent == null) throw new AssertionError("expected " + type.getSimpleName());
        } while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup();
    }
}
