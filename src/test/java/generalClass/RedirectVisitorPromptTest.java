/*
 * Checks that Redirect's redirectToLibraryGameActivity enters the game directly for a non-visitor
 * login and reports the uid and login source to the plugin. For a visitor it instead holds back
 * with an AlertDialog prompt. The logins field records what the plugin hears. The test first lets
 * the login screen settle, then sets the SDK singleton's plugin, login source and saved uid
 * directly rather than through the UI.
 */
package generalClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.fentezo.bloodwulin2.AppActivity;
import com.syvinia.loginsdk.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.Harness;
import valtavia.IPlugin;

@RunWith(RobolectricTestRunner.class)
public class RedirectVisitorPromptTest {

    /**
     * Each entry is the uid and source of a login, or back for the no-argument result.
     */
    private final List<String> logins = new ArrayList<>();

    @Test
    public void onlyAVisitorIsAskedBeforeEnteringTheGame() {
        int before = Harness.SERVER.requests().size();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Waits for the screen's first request and an idle looper, so its start-up work cannot
        // interfere with the checks that follow.
        Harness.waitFor(() -> Harness.SERVER.requests().size() > before && shadowOf(Looper.getMainLooper()).isIdle());
        GameSDK sdk = GameSDK.getInstance();
        sdk.setIPlugin(null); // the game registered no plugin: going back still works
        sdk.setLoginFrom("facebook");
        // With no plugin set, redirectToPrevious must still complete. The activity it starts is
        // then cleared, so the next check sees only the game start.
        sdk.getRedirect().redirectToPrevious();
        shadowOf(screen).clearNextStartedActivities();
        sdk.setIPlugin(recorder());
        // uid 555 is the value the plugin is expected to receive.
        sdk.setSaveInClient("uid", "555");

        sdk.getRedirect().redirectToLibraryGameActivity(true);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(AppActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // A facebook login gives one plugin call, 555 facebook, and no prompt.
        assertEquals(List.of("555 facebook"), logins);

        sdk.setLoginFrom("vistor");
        // As a visitor the same call shows the prompt, starts no activity and reports no new
        // login.
        sdk.getRedirect().redirectToLibraryGameActivity(true);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(1, logins.size());

        // "switch account" goes to the login screen instead of the game
        assertEquals("切換帳號", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The switch-account button starts LoginActivity with from=alert and still reports nothing
        // to the plugin.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alert", next.getStringExtra("from"));
        assertEquals(1, logins.size());
    }

    private IPlugin recorder() {
        return new IPlugin() {
            @Override
            public void onResult() {
                logins.add("back");
            }

            @Override
            public void onResult(String uid, String acc, String from, String token, Context context) {
                logins.add(uid + " " + from);
            }

            @Override
            public void onSetting(String setKey) {
            }
        };
    }
}
