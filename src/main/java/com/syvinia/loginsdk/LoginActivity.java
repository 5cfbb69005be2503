/*
 * Makes itself GameSDK's context in onCreate and again in onResume, so requests, toasts and
 * redirects started by the SDK use this screen. The first fragment is added only on a fresh start;
 * after a restore the fragment manager brings back the earlier one. Menu items either send the
 * player to RegisterActivity with a redirect type or open Layout's pop-up. Back pops a fragment
 * while the back stack has one and otherwise leaves through Redirect.
 */
package com.syvinia.loginsdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.syvinia.loginsdk.register.RegisterActivity;
import com.syvinia.preferences.ChangePasswordFragment;

import generalClass.GameSDK;
import generalClass.Layout;
import generalClass.MResource;
import generalClass.Redirect;

import java.util.HashMap;

import org.json.JSONException;

/**
 * The SDK's login screen. It shows LoginFragment (ChangePasswordFragment when the game opens it
 * with from=game), fetches the settings while it is the context (the news pop-up) and offers the
 * register and upgrade tabs and the preferences pop-up in its menu.
 */
public class LoginActivity extends FragmentActivity {
    /**
     * These ids are the switch cases in onOptionsItemSelected, so they must stay distinct.
     */
    private static final int MENU_REGISTER = 0;
    private static final int MENU_UPGRADE = 1;
    private static final int MENU_PREFERENCES = 2;

    private GameSDK gameSDK = GameSDK.getInstance();

    public GameSDK getGameSDK() {
        return gameSDK;
    }

    public Layout getLayout() {
        return gameSDK.getLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(this, "layout", "loginsdk_login"));
        // Must come before the settings request below, which sends through the current context.
        gameSDK.setContext(this);
        // the player chooses here, so the settings that come now do not send him back to the game
        getLayout().setDirectToGameSetting(false);

        // On a restore the saved fragment is already back, and adding another would stack a second
        // one.
        if (savedInstanceState == null) {
            Fragment fragment = "game".equals(getIntent().getStringExtra("from"))
                    ? ChangePasswordFragment.newInstance() : LoginFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(MResource.getIdByName(this, "id", "content_frame"), fragment)
                    .commit();
        }
        // Sent on every create, so a rotation asks for the settings again.
        gameSDK.isSettingEnable(new HashMap<String, String>());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the shared context, which another screen may have replaced while this one was
        // hidden.
        gameSDK.setContext(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_REGISTER, Menu.NONE, "註冊遊戲帳號");
        menu.add(Menu.NONE, MENU_UPGRADE, Menu.NONE, "升級遊客帳號");
        menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, "設定");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Redirect redirect = gameSDK.getRedirect();
        switch (item.getItemId()) {
            case MENU_REGISTER:
            case MENU_UPGRADE:
                // Both items open RegisterActivity; only the redirect type set here differs,
                // "register" or "upgrade".
                redirect.setRegisterRedirectType(item.getItemId() == MENU_REGISTER ? "register" : "upgrade");
                redirect.redirectToNormalActivity(RegisterActivity.class);
                return true;
            case MENU_PREFERENCES:
                try {
                    // A JSON error while building the pop-up is only printed; the item still
                    // counts as handled.
                    getLayout().setPopUpWindow();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // At the root, back asks Redirect for the previous screen instead of just finishing this
        // activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            gameSDK.getRedirect().redirectToPrevious();
        }
    }
}
