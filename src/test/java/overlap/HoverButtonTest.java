/*
 * Checks the floating icon that HoverButton adds on top of the game. A tap reports a click, a drag
 * moves the icon's window and on release snaps it to the right edge, and disMiss removes the
 * window. Windows are read from Robolectric's window manager shadow, where the icon is the last
 * view added.
 */
package overlap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.ImageView;

import com.fentezo.bloodwulin2.AppActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class HoverButtonTest {

    @Test
    public void floatingIconTakesClicksAndDragsSticksToTheWallAndGoesAway() {
        AppActivity game = Harness.startGame().get();
        HoverButton hover = new HoverButton();
        hover.initHoverButton(game);
        List<View> windows = windows(game);
        // The icon is taken as the last window added, and it must be an ImageView with a drawable.
        View icon = windows.get(windows.size() - 1);
        assertTrue(icon instanceof ImageView && ((ImageView) icon).getDrawable() != null);

        touch(icon, MotionEvent.ACTION_DOWN, 20, 20);
        touch(icon, MotionEvent.ACTION_UP, 20, 20);
        assertTrue(Harness.logged("DEBUG_MSG", "onIconClick(..)"));

        touch(icon, MotionEvent.ACTION_DOWN, 20, 20);
        // Moving from (20,20) to (260,120) is logged as onMove(240.0,100.0), the offset from the
        // touch-down point.
        touch(icon, MotionEvent.ACTION_MOVE, 260, 120);
        assertTrue(Harness.logged("DEBUG_MSG", "onMove(240.0,100.0)"));
        touch(icon, MotionEvent.ACTION_UP, 260, 120);
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) icon.getLayoutParams();
        // On release x becomes the screen width minus the icon width, the right edge, while y
        // keeps the moved value 100.
        assertEquals(game.getResources().getDisplayMetrics().widthPixels - icon.getWidth(), place.x);
        assertEquals(100, place.y);

        hover.disMiss();
        // The looper is idled so any work queued by disMiss runs before the window list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(windows(game).contains(icon));
        assertTrue(Harness.logged("DEBUG_MSG", "onIconDestroyed()"));
    }

    private static List<View> windows(Context game) {
        return ((ShadowWindowManagerImpl) Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static void touch(View icon, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, meta state is 0, and each event is
        // recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        icon.dispatchTouchEvent(event);
        event.recycle();
    }
}
