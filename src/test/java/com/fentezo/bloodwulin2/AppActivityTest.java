/*
 * Launches AppActivity through the harness and checks that launch registers the network and
 * battery receivers for their broadcasts, reports "gosdk" as the channel and logs the SDK init
 * callbacks.
 */
package com.fentezo.bloodwulin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void launchRegistersReceiversAndReportsTheChannel() {
        ActivityController<AppActivity> game = Harness.startGame();

        assertFalse(game.get().isFinishing());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean network = false, battery = false;
        // Each flag turns true once any registered receiver has the right class and listens for
        // its action; |= keeps it true for the rest of the list, so receiver order does not
        // matter.
        for (ShadowApplication.Wrapper w : app.getRegisteredReceivers()) {
            network |= w.getBroadcastReceiver() instanceof NetworkChangeReceiver && w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
            battery |= w.getBroadcastReceiver() instanceof BatteryBroadcastReceiver && w.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED);
        }
        assertTrue(network && battery);
        assertEquals("gosdk", Sdk.sdkGetChannel());
        assertTrue(Harness.logged("Sdk", "callback init notification to C++"));
        assertTrue(Harness.logged("GameAccoundSdk", "sdkInit calling..."));
    }
}
