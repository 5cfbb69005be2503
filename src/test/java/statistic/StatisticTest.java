/*
 * Checks Statistic against a launched AppActivity. A getAdid deep link saves its adid on launch
 * and on a later intent, and clearAdid resets it only when there is no login source. The first
 * launch opens the install page unless the settings mark it hidden.
 */
package statistic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.fentezo.bloodwulin2.AppActivity;

import generalClass.GameSDK;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class StatisticTest {
    private GameSDK sdk;

    @Test
    public void adidLinkIsSavedOnLaunchAndOnNewIntentAndClearedByLogin() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hts://getAdid?adid=ad77&other=x"));
        Application app = RuntimeEnvironment.getApplication();
        // The manifest must route the getAdid link to AppActivity, or the link would never reach
        // the game.
        assertEquals(AppActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        ActivityController<AppActivity> game = launch(link);
        assertEquals("ad77", sdk.getSaveData("adid"));
        // Only adid is saved from the link; the other query parameters are not.
        assertNull(sdk.getSaveData("other"));
        assertNull(shadowOf(game.get()).getNextStartedActivity()); // a player who came by link is not sent to the install page

        // Here toServer names only campaign, yet the adid still reaches getToServer, as the
        // asserts below expect.
        sdk.getStatistic().setAppInstallUrl(new JSONObject("{\"hidden\":\"true\",\"url\":\"\",\"toServer\":[\"campaign\"]}")); // adid not listed
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hts://getAdid?adid=ad88&campaign=spring")));
        assertEquals("ad88", sdk.getStatistic().getToServer().get("adid"));
        assertEquals("spring", sdk.getStatistic().getToServer().get("campaign"));

        // With a login source such as "google", clearAdid keeps the adid; with an empty one it
        // falls back to "0".
        sdk.setLoginFrom("google");
        sdk.getStatistic().clearAdid();
        assertEquals("ad88", sdk.getStatistic().getAdid());
        sdk.setLoginFrom("");
        sdk.getStatistic().clearAdid();
        assertEquals("0", sdk.getStatistic().getAdid());
    }

    @Test
    public void firstLaunchOpensTheInstallPageUnlessHidden() throws Exception {
        ActivityController<AppActivity> game = launch(null);
        Intent page = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // A launcher start with no link opens the server's /install page in an ACTION_VIEW intent.
        assertEquals(Harness.SERVER.baseUrl() + "/install", page.getDataString());

        // With hidden set, a second getFirstLaunch starts nothing, even though a url is given.
        sdk.getStatistic().setAppInstallUrl(new JSONObject("{\"hidden\":\"true\",\"url\":\"http://example.com/install\"}"));
        sdk.getStatistic().getFirstLaunch();
        assertNull(shadowOf(game.get()).getNextStartedActivity());
    }

    /** Harness.startGame with the launch intent given (null: from the launcher) and no earlier launch in this process. */
    private ActivityController<AppActivity> launch(Intent intent) throws Exception {
        Harness.SERVER.baseUrl(); // the stand-in server first: it sets the SDK's URL
        sdk = GameSDK.getInstance();
        // GameSDK.getInstance returns the same SDK across launches, so its Statistic's private
        // firstRun is set back by reflection before each launch.
        Field firstRun = Statistic.class.getDeclaredField("firstRun");
        firstRun.setAccessible(true);
        firstRun.set(sdk.getStatistic(), false);
        Application app = RuntimeEnvironment.getApplication();
        // The marker makes the game data count as already unpacked, as Harness.startGame does.
        new File(app.getFilesDir(), "main.19.txt").createNewFile();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The auto-login is switched off, and the settings start empty so that the wait below can
        // tell when freshly loaded settings (with "share") arrive.
        sdk.getLayout().setDirectToGameSetting(false);
        sdk.getMgoConfig().setSettings(new JSONObject());
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class, intent).setup();
        Harness.waitFor(() -> sdk.getMgoConfig().getSettings().has("share") && shadowOf(Looper.getMainLooper()).isIdle());
        return game;
    }
}
