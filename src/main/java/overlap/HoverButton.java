/*
 * Shows a floating launcher-icon button through Magnet that sticks to a screen edge and cannot be
 * flung away; its icon callbacks only log. It also looks up the status bar height by reflection.
 */
package overlap;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zentanex.Magnet.IconCallback;
import com.zentanex.Magnet.Magnet;

import generalClass.MResource;

import java.lang.reflect.Field;

public class HoverButton implements IconCallback {
    private int hoverButton;
    private Magnet mMagnet;

    private void initHoverButtonID(Context context)
    {
        // Resolves the id of the drawable named ic_launcher by name at runtime.
        hoverButton = MResource.getIdByName(context, "drawable", "ic_launcher");
    }

    public int getHoverButton()
    {
        return hoverButton;
    }

    /**
     * Must run before disMiss; until then mMagnet is null and the resulting exception in disMiss
     * is swallowed.
     */
    public void initHoverButton(Context context)
    {
        initHoverButtonID(context);
        ImageView iconView = new ImageView(context);
        iconView.setImageResource(getHoverButton());
        mMagnet = new Magnet.Builder(context)
                .setIconView(iconView)
                .setIconCallback(this)
                .setShouldFlingAway(false)
                .setShouldStickToWall(true)
                .build();
        mMagnet.show();
    }

    public void disMiss()
    {
        try {
            mMagnet.destroy();
        }catch (Exception e)
        {

        }
    }

    /**
     * Reads the internal status_bar_height dimension id by reflection and converts it to pixels.
     * Any failure, such as a missing class, field or resource, is printed and the default of 38 is
     * returned.
     */
    public int getBarHeight(Context context)
    {
        int result= 38;
        Class<?> c = null;
        try {
            c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            int sbar = context.getResources().getDimensionPixelSize(x);
            result = sbar;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return result;
    }

    @Override
    public void onFlingAway() {
        Log.i("DEBUG_MSG", "onFlingAway");
    }

    @Override
    public void onMove(float x, float y) {
        Log.i("DEBUG_MSG", "onMove(" + x + "," + y + ")");

    }

    @Override
    public void onIconClick(View icon, float x, float y) {
        Log.i("DEBUG_MSG", "onIconClick(..)");
    }

    public boolean onTouchEvent(MotionEvent ev){
        Log.d("DEBUG_MSG","onTouch Event");

        // Always reports the touch event as handled.
        return true;
    }

    @Override
    public void onIconDestroyed() {
        Log.i("DEBUG_MSG", "onIconDestroyed()");
    }

}
