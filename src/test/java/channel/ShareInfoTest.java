/*
 * Drives ShareInfo.shareToFriends and shareImage for the "fb", "line" and "wechat" platforms
 * inside a Robolectric-started game. Every share plug-in is replaced by a proxy that appends its
 * calls to one shared list. The apps are absent at first and are then registered in the shadow
 * package manager through install, so one test checks both the failure callback and the intents
 * sent once the apps resolve. Facebook dialogs are read back from the intents started for result
 * and answered with a protocol result, and a settings flag switches the Facebook link to the
 * server's news page.
 */
package channel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.internal.NativeProtocol;
import com.facebook.share.Sharer;
import com.fentezo.bloodwulin2.AppActivity;

import generalClass.GameSDK;

import java.lang.reflect.Proxy;
import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import support.Harness;
import valtavia.*;

@RunWith(RobolectricTestRunner.class)
public class ShareInfoTest {
    /**
     * Every recorder made in share() writes here, so entries from all platforms interleave in call
     * order; each entry is the method name followed by its arguments.
     */
    private final List<Object[]> calls = new ArrayList<>();

    @After
    public void logOutOfFacebook() {
        // The current access token is static Facebook SDK state; clearing it keeps the login set
        // near the end of the test from reaching later tests.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void shareToFriendsOpensFacebookLineAndWechatWithTheContent() throws Exception {
        AppActivity game = startGame();
        ShadowActivity screen = shadowOf(game);
        share(game, "line").shareToFriends();
        share(game, "wechat").shareToFriends();
        assertNull(screen.getNextStartedActivity()); // neither app is installed yet
        // remove(0) takes the line failure off the list, so the Facebook result lands at index 0
        // below; that index only holds if the wechat attempt without its app added no entry.
        assertEquals(Arrays.asList("onSuccess", "-1", Line.errorInstall), Arrays.asList(calls.remove(0)));

        // line resolves through an ACTION_VIEW intent with the "line" scheme and wechat through
        // ACTION_SEND with text/plain, so each filter matches only the intent its platform sends.
        install("jp.naver.line.android", Intent.ACTION_VIEW, "line", null);
        install("com.tencent.mm", Intent.ACTION_SEND, null, "text/plain");

        share(game, "fb").shareToFriends();
        Intent dialog = screen.getNextStartedActivityForResult().intent;
        assertEquals("http://example.com/event", feedLink(dialog));
        Bundle posted = new Bundle();
        posted.putString("post_id", "p1");
        // Answers the dialog as a successful Facebook post; the plug-in's onSuccess then receives
        // a Sharer.Result carrying post id p1.
        screen.receiveResult(dialog, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog, posted, null));
        assertEquals("p1", ((Sharer.Result) calls.get(0)[1]).getPostId());

        // Changes the live settings JSON held by GameSDK, so every later "fb" share in this test
        // uses the server link instead of contentUrl.
        GameSDK.getInstance().getMgoConfig().getSettings().getJSONObject("share").getJSONObject("fb").put("forceServer", true);
        share(game, "fb").shareToFriends();
        assertTrue(feedLink(screen.getNextStartedActivityForResult().intent).startsWith(Harness.SERVER.baseUrl() + "/news?v="));

        share(game, "line").shareToFriends();
        String text = "一起來玩吧！ " + Harness.SERVER.baseUrl() + "/install"; // the settings' content and extra
        assertEquals("/text/" + text, screen.getNextStartedActivity().getData().getPath()); // spaces as %20, not +
        // The entry is at index 1 because the forced-server Facebook dialog above got no result
        // and so recorded nothing.
        assertEquals(Arrays.asList("onSuccess", "1", "share success"), Arrays.asList(calls.get(1)));

        share(game, "wechat").shareToFriends();
        Intent wechat = screen.getNextStartedActivity();
        assertEquals("com.tencent.mm", wechat.getPackage());
        assertEquals("來打王", wechat.getStringExtra(Intent.EXTRA_TEXT));

        // With a current token set, shareImage opens the native "share" dialog rather than the
        // "feed" one checked earlier.
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "100000000000000", "me1", null, null, null, null, null));
        ShareInfo image = share(game, "fb");
        image.setThumbNail(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        image.shareImage(recorder(FacebookPlugin.share.class, calls));
        assertEquals("share", NativeProtocol.getMethodArgumentsFromIntent(screen.getNextStartedActivityForResult().intent).getString("action"));
    }

    static AppActivity startGame() {
        AppActivity game = Harness.startGame().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        while (shadowOf(game).getNextStartedActivity() != null) ; // the first launch's app-install page
        return game;
    }

    /** ShareInfo as the game fills it in. */
    private ShareInfo share(Activity game, String platform) {
        ShareInfo share = new ShareInfo();
        share.setContext(game);
        share.setPlatform(platform);
        share.setTitle("血戰武林");
        share.setContent("來打王");
        share.setContentUrl("http://example.com/event");
        share.setImageUrl("http://example.com/event.png");
        share.setFacebookSharePlugin(recorder(FacebookSharePlugin.class, calls));
        share.setLineSharePlugin(recorder(LineSharePlugin.class, calls));
        share.setWechatSharePlugin(recorder(WechatSharePlugin.class, calls));
        return share;
    }

    /**
     * Fails unless the dialog is a feed dialog, then returns its link parameter.
     */
    private static String feedLink(Intent dialog) {
        Bundle args = NativeProtocol.getMethodArgumentsFromIntent(dialog);
        assertEquals("feed", args.getString("action"));
        return args.getBundle("params").getString("link");
    }

    /**
     * Registers an activity and a filter with the shadow package manager so intent resolution
     * finds the app; a null scheme or type leaves that part out of the filter.
     */
    private static void install(String app, String action, String scheme, String type) throws Exception {
        ComponentName activity = new ComponentName(app, app + ".Share");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        if (type != null) filter.addDataType(type);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** A plug-in that writes each call into calls: the method name, then the arguments. */
    static <T> T recorder(Class<T> type, List<Object[]> calls) {
        // The proxy returns null for every call, which suits void callbacks; a method with a
        // primitive return type would fail when that null is unboxed. args is null for a method
        // without parameters, hence the check.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            List<Object> call = new ArrayList<>(Arrays.asList(method.getName()));
            if (args != null) call.addAll(Arrays.asList(args));
            calls.add(call.toArray());
            return null;
        }));
    }
}
