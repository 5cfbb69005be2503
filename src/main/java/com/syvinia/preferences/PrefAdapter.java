/*
 * Turns JSON preference entries into PrefList items and draws each as a list row with a title and
 * an icon. setLinkedList rebuilds the list, keeping an entry when it does not require login, or
 * when it does and GameSDK reports an existing token. refreshPrefList reloads the entries from the
 * singleton's config. setGameSDK has to be called first, because the login filter and row drawing
 * both read the context and token state from that instance.
 */
package com.syvinia.preferences;

import SDKList.PrefList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import generalClass.GameSDK;
import generalClass.MResource;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefAdapter extends BaseAdapter {

    private GameSDK gameSDK;

    public void setGameSDK(GameSDK gameSDK) {
        this.gameSDK = gameSDK;
    }

    public GameSDK getGameSDK() {
        return gameSDK;
    }

    private LinkedList<PrefList> prefLinkedList = new LinkedList<>();

    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * Resolves the row layout id by name against the GameSDK context on each call.
     */
    public int getStyle() {
        return MResource.getIdByName(getGameSDK().getContext(), "layout", "pref_preferences_row");
    }

    private int style;

    private Context context;

    /**
     * Each element's toString is parsed as JSON, and the old list is replaced before the loop, so
     * a missing name, image, id, url or type throws JSONException and leaves a partly filled list.
     */
    public void setLinkedList(ArrayList prefArray) throws JSONException {
        prefLinkedList = new LinkedList<PrefList>();
        Boolean loginReq = false;
        for (int i = 0; i < prefArray.size(); i++) {
            // Reset on each pass so a previous entry's flag does not carry over when this entry
            // has no "loginReq".
            loginReq = false;
            PrefList prefList = new PrefList();
            JSONObject jsonObj = new JSONObject(prefArray.get(i).toString());
            try {
                // A missing or non-boolean "loginReq" throws and is ignored, leaving the entry
                // treated as not needing login.
                loginReq = jsonObj.getBoolean("loginReq");
            } catch (JSONException ignored) {

            }
            if (loginReq(loginReq)) {
                prefList.setText(jsonObj.getString("name"));
                prefList.setImage(jsonObj.getString("image"));
                prefList.setId(jsonObj.getString("id"));
                prefList.setUrl(jsonObj.getString("url"));
                prefList.setType(jsonObj.getString("type"));
                prefLinkedList.add(prefList);
            }
        }
    }

    public void refreshPrefList() throws JSONException {
        setLinkedList(GameSDK.getInstance().getMgoConfig().getPrefArray());
    }

    public LinkedList<PrefList> getPrefList() {
        return prefLinkedList;
    }

    /**
     * Returns true for false; for true it returns true only when a token exists, so a login-only
     * entry is hidden while logged out.
     */
    public boolean loginReq(Boolean loginReq) {
        if ((loginReq && getGameSDK().isExistsToken()) || !loginReq) {
            return true;
        }
        else {
            return false;
        }
    }

    public PrefList getPrefList(int position) {
        return prefLinkedList.get(position);
    }

    public void setVew(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public int getCount() {
        return getPrefList().size();
    }

    public PrefList getItem(int position) {
        return getPrefList(position);
    }

    /**
     * Positions double as ids, so ids shift whenever the list is rebuilt.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text = null;
        ImageView logo = null;
        // Rows are inflated only when there is no recycled view; recycled rows are rebound below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) gameSDK.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(getStyle(), parent, false);
        }
        text = (TextView) convertView.findViewById(MResource.getIdByName(getGameSDK().getContext(), "id", "title"));
        logo = (ImageView) convertView.findViewById(MResource.getIdByName(getGameSDK().getContext(), "id", "icon"));
        // the item's image is a drawable resource name
        int imageResource = gameSDK.getContext().getResources().getIdentifier(getPrefList(position).getImage(), "drawable", gameSDK.getContext().getPackageName());
        text.setText(getPrefList(position).getText());
        // getIdentifier yields 0 when no drawable has that name.
        logo.setImageResource(imageResource);
        return convertView;
    }
}
