/*
 * Tests the Facebook channel against a running game activity, with Robolectric answering Graph API
 * calls and the local test server answering SDK calls. The Graph shadow records each request path
 * and replies with a JSON text set by the test. The recorder from ShareInfoTest collects each
 * plugin callback in calls. Each test logs out afterwards, and once the class finishes, the
 * JVM-wide server URLs are handed back.
 */
package channel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.*;

import com.facebook.*;
import com.facebook.internal.NativeProtocol;
import com.facebook.share.widget.GameRequestDialog;
import com.fentezo.bloodwulin2.AppActivity;

import generalClass.GameSDK;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.*;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;

import support.Harness;
import valtavia.FacebookPlugin;

/**
 * Each recorded call is an array of the callback's method name followed by its arguments, which is
 * how the assertions index it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MGOFacebookTest.Graph.class)
public class MGOFacebookTest {
    /** Facebook's Graph API: answers with {@link #answer}. */
    @Implements(GraphRequest.class)
    public static class Graph {
        /**
         * Static, so it fills across tests; the friend-list test clears it before counting paths.
         */
        static final List<String> paths = new ArrayList<>();
        static String answer;
        @RealObject GraphRequest request;

        @Implementation
        public GraphRequestAsyncTask executeAsync() throws Exception {
            paths.add(request.getGraphPath());
            // GraphResponse has no public constructor, so its private one is opened to build a
            // reply from the answer text parsed as JSON.
            Constructor<GraphResponse> make = GraphResponse.class.getDeclaredConstructor(GraphRequest.class, HttpURLConnection.class, String.class, JSONObject.class);
            make.setAccessible(true);
            GraphResponse response = make.newInstance(request, null, answer, new JSONObject(answer));
            // The callback is posted to the main looper instead of being called directly, so it
            // runs later as a real asynchronous request would; tests wait for it with
            // Harness.waitFor.
            new Handler(Looper.getMainLooper()).post(() -> request.getCallback().onCompleted(response));
            return null;
        }
    }

    // Own sandbox: Harness starts another stand-in server here and re-points the JVM-wide URLs; hand them back after.
    private static final String api = System.getProperty("mgo.apiUrl"), crash = System.getProperty("mgo.crashUrl");
    private final List<Object[]> calls = new ArrayList<>();

    @AfterClass
    public static void restoreServerUrls() {
        // Restored only when the properties were already set before this class ran.
        if (api != null) {
            System.setProperty("mgo.apiUrl", api);
            System.setProperty("mgo.crashUrl", crash);
        }
    }

    @After
    public void logOutOfFacebook() {
        // The current token and profile are static in the Facebook SDK, so they are cleared to
        // keep the next test from starting logged in.
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    @Test
    public void gameRequestOpensTheDialogAndReportsTheResult() {
        AppActivity game = ShareInfoTest.startGame();
        ShadowActivity screen = shadowOf(game);
        MGOFacebook facebook = GameSDK.getInstance().getMGOFacebook();

        facebook.inviteFriends(game, new HashMap<String, String>());
        assertNull(screen.getNextStartedActivity()); // no Facebook app here, so AppInviteDialog cannot show

        // The dialog is started for a result; its intent carries the arguments in Facebook's
        // native protocol format.
        facebook.sendGameRequest(game, "來幫我打王", "fb2001", ShareInfoTest.recorder(FacebookPlugin.GameRequest.class, calls));
        ShadowActivity.IntentForResult dialog = screen.getNextStartedActivityForResult();
        Bundle args = NativeProtocol.getMethodArgumentsFromIntent(dialog.intent);
        assertEquals("apprequests 來幫我打王 fb2001", args.getString("action") + " " + args.getBundle("params").getString("message")
                + " " + args.getBundle("params").getString("to"));
        Bundle sent = new Bundle();
        sent.putString("request", "r1");
        // The result intent is fed back with request id r1, which reaches the recorder as the
        // callback's first argument.
        screen.receiveResult(dialog.intent, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog.intent, sent, null));
        assertEquals("r1", ((GameRequestDialog.Result) calls.get(0)[1]).getRequestId());
    }

    @Test
    public void friendListsComeFromGraphAndPlayedFriendsGetTheirUids() throws Exception {
        AppActivity game = ShareInfoTest.startGame();
        MGOFacebook facebook = GameSDK.getInstance().getMGOFacebook();
        // Clears any saved friend list so the first "played" request has to ask Graph.
        facebook.setFdListResponse(null);
        // Logs in as user me1 with token "tok"; these two values are the ones later expected in
        // the server request.
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "100000000000000", "me1", null, null, null, null, null));
        String friendUid = facebookLogin("fb2001"); // a friend who plays
        FacebookPlugin.api plugin = ShareInfoTest.recorder(FacebookPlugin.api.class, calls);
        Graph.paths.clear();

        Graph.answer = "{\"data\":[{\"id\":\"fb3001\",\"name\":\"阿明\"}]}";
        facebook.getFriendList(game, "inviteable", 5, plugin);
        Harness.waitFor(() -> calls.size() == 1);
        // "inviteable" maps to the invitable_friends edge, and the count becomes the limit.
        assertEquals("/me/invitable_friends?fields=name,picture&limit=5", Graph.paths.get(0));
        assertEquals("fb3001", ((GraphResponse) calls.get(0)[1]).getJSONObject().getJSONArray("data").getJSONObject(0).getString("id"));

        // Server request count before the played-friend calls, used to find the new request
        // afterwards.
        int asked = Harness.SERVER.requests().size();
        Graph.answer = "{\"error\":{\"message\":\"Error validating access token\",\"code\":190}}";
        facebook.getFriendList(game, "played", 10, plugin);
        Harness.waitFor(() -> calls.size() == 2);
        // A Graph error is reported as onError with code -4, and the server is not asked at all.
        assertEquals(Arrays.asList("onError", "-4", "不能取得好友名單"), Arrays.asList(calls.get(1)));
        assertEquals(asked, Harness.SERVER.requests().size());

        Graph.answer = "{\"data\":[{\"id\":\"fb2001\",\"name\":\"阿華\"},{\"id\":\"fb2002\",\"name\":\"阿強\"}]}";
        facebook.getFriendList(game, "played", 10, plugin); // the profile is not loaded yet
        Harness.waitFor(() -> calls.size() == 3);
        // Without a loaded profile the result is code -9, although Graph was still queried; that
        // query is the third recorded path.
        assertEquals("-9", calls.get(2)[1]);
        Profile.setCurrentProfile(new Profile("me1", "小", null, "明", "小明", null));
        facebook.getFriendList(game, "played", 10, plugin);
        Harness.waitFor(() -> calls.size() == 4);
        assertEquals("/me/friends?fields=name,picture&limit=10", Graph.paths.get(3));
        // The first server request after the snapshot sends interface 16 with the user's id, the
        // friends' ids joined by commas in Graph's order, type 103 and the token.
        Map<String, String> sent = Harness.SERVER.requests().get(asked);
        assertEquals(Arrays.asList("16", "me1", "fb2001,fb2002", "103", "tok"),
                Arrays.asList(sent.get("interface"), sent.get("fbId"), sent.get("ids"), sent.get("type"), sent.get("token")));
        JSONArray played = (JSONArray) calls.get(3)[3];
        assertEquals(friendUid, played.getJSONObject(0).getString("uid"));
        // Only friends known to the server get a uid: fb2001 logged in through facebookLogin, and
        // fb2002 never did.
        assertEquals(false, played.getJSONObject(1).has("uid"));

        // A repeated request is answered from the saved list, the same array object with code 1,
        // and no new Graph call is made, so the path count stays at 4.
        facebook.getFriendList(game, "played", 10, plugin);
        assertEquals(Arrays.asList("onFriendListSuccess", "1", "從資料中存取朋友名單", played), Arrays.asList(calls.get(4)));
        assertEquals(4, Graph.paths.size());
    }

    /** The friend's own Facebook login on the stand-in server (interface 14); gives the friend's uid. */
    private static String facebookLogin(String fbId) throws Exception {
        // Posts a form-encoded login (interface 14) to the server's /api endpoint for the given
        // Facebook id.
        HttpURLConnection http = (HttpURLConnection) new URL(Harness.SERVER.baseUrl() + "/api").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("interface=14&accessToken=t&fbId=" + fbId).getBytes("UTF-8"));
        }
        // The uid is read from the server's JSON reply.
        return new JSONObject(new String(http.getInputStream().readAllBytes(), "UTF-8")).getString("uid");
    }
}
