/*
 * One Robolectric test that opens the login screen, waits for its news pop-up, then goes to the
 * register screen and opens the agreement pop-up. assertPopUp checks whichever dialog was shown
 * last: it must be showing, have the expected title, and its web view must have loaded the test
 * server's base URL plus the given page.
 */
package com.syvinia.loginsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvalia.hts.R;
import com.syvinia.loginsdk.register.RegisterActivity;
import com.syvinia.loginsdk.register.RegisterNormalAcc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.Harness;

/** The news pop-up on the login screen and the agreement pop-up of the register screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginPopUpsTest {

    @Test
    public void loginScreenShowsTheNewsAndRegisterShowsTheAgreement() {
        Harness.startGame();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The news dialog appears asynchronously after the activity is set up, so the test waits
        // until a dialog holding webView1 exists.
        Harness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.webView1) != null);
        assertPopUp("最新消息", "/news");
        // Menu item 0 opens RegisterActivity, which Harness.next then fetches.
        assertTrue(shadowOf(login).clickMenuItem(0));
        Harness.next(login, RegisterActivity.class);
        RegisterNormalAcc.newInstance().getView().findViewById(R.id.popUpAgreementWebView).performClick();
        assertPopUp("會員條款", "/agreement");
    }

    /**
     * The URL is built from Harness.SERVER.baseUrl(), so the pop-ups must load pages from the test
     * server.
     */
    private static void assertPopUp(String title, String page) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(Harness.SERVER.baseUrl() + page, shadowOf((WebView) dialog.findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}
