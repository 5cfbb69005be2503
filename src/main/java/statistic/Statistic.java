/*
 * Keeps an adid and extra server parameters taken from saved client data. Config JSON supplies a
 * URL, whether to hide it, and the names of extra keys. On first launch the URL opens in a
 * browser, and a getAdid deep link saves the query values it recognizes. getToServer rebuilds its
 * map from saved data on every read, and clearAdid resets the saved adid to "0" for configured
 * activities or login sources.
 */
package statistic;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import generalClass.GameSDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Statistic  {

    private boolean firstRun = false;
    private String[] serverParam = null;
    /**
     * Seeded with adid so that isIncomingKey accepts adid even before setAppInstallUrl runs.
     */
    private HashMap<String, String> toServer = new HashMap<String,String>(){{put("adid","0");}};
    private HashMap<String, String> appInstallUrl = new HashMap<String, String>();

    public String getAdid() {
        String adid = getGameSDK().getSaveData("adid");
        // A missing, empty or "0" saved value all give "0".
        if (adid == null || adid.equals("") || adid.equals("0")) {
            adid = "0";
        }
        return adid;
    }

    public HashMap<String, String> getToServer() {
        refreshToServer();
        return toServer;
    }

    private void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public boolean getFirstRun() {
        return firstRun;
    }

    /**
     * Throws JSONException if hidden or url is missing. toServer is optional, and each of its
     * elements is turned to text with toString.
     */
    public void setAppInstallUrl(JSONObject json) throws JSONException {
        String hidden = json.getString("hidden");
        String url = json.getString("url");
        appInstallUrl.put("hidden", hidden);
        appInstallUrl.put("url", url);
        if(json.has("toServer")) {
            JSONArray array = json.getJSONArray("toServer");
            serverParam = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                    serverParam[i] = array.get(i).toString();
            }
        }
    }

    public Boolean isHiddenBrowser() {
        // Boolean.valueOf gives true only for "true", ignoring case, so a missing hidden value
        // gives false and the browser opens.
        return Boolean.valueOf(appInstallUrl.get("hidden"));
    }

    public String getUrl() {
        return appInstallUrl.get("url");
    }

    private GameSDK getGameSDK() {
        return GameSDK.getInstance();
    }

    public void getFirstLaunch() {
        String firstRun = getGameSDK().getSaveData("firstRun", null);
        // In this class only setIncomingData writes firstRun, so the browser opens on every launch
        // until a getAdid link arrives.
        if (firstRun == null) {
            setFirstRun(true);
            openBrowser();
        }
    }

    public void openBrowser() {
        if (!isHiddenBrowser()) {
            String url = getUrl();
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getGameSDK().getContext().startActivity(i);
            } catch (Exception e) {
                Log.d("DEBUG_MSG", "browser cannot open : "+e.toString());
            }
        }
    }

    private void setIncomingData(String key, String value) {
        getGameSDK().setSaveInClient(key, value);
        getGameSDK().setSaveInClient("firstRun", "true");
        setFirstRun(false);
        refreshToServer();
    }

    private void refreshToServer(){
        toServer.put("adid", getAdid());
        if(serverParam != null){
            for(int i =0; i<serverParam.length;i++)
            {
                // Extra parameters that were never saved default to "0", the same as adid.
                toServer.put(serverParam[i], getGameSDK().getSaveData(serverParam[i], "0"));
            }
        }
    }

    public void parseQueryString(Intent intent)
    {

        String action = intent.getAction();
        Uri uri = intent.getData();

        // Only links whose host is getAdid are read. Each recognized key is saved and refreshes
        // the whole map; for example ?adid=abc&foo=1 with no serverParam saves only adid.
        if (uri != null && "getAdid".equals(uri.getHost())) {
            Iterator<String> iterator = uri.getQueryParameterNames().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!isIncomingKey(key)) {
                    continue;
                }
                String value = uri.getQueryParameter(key);
                setIncomingData(key, value);
            }
        }
    }

    private boolean isIncomingKey(String key) {
        return key != null && (toServer.containsKey(key)
                || (serverParam != null && Arrays.asList(serverParam).contains(key)));
    }

    public void clearAdid()
    {
        clearAdidFromActivity();
        clearAdidFromSource();
    }

    public void clearAdidFromActivity()
    {
        Boolean validToClear = false;
        String[] registerActivity = getGameSDK().getMgoConfig().getClearAdidActivity();
        // Compares the simple class name of the current context with each configured name; a null
        // context skips the check entirely.
        if(getGameSDK().getContext()!=null)
            for(int i = 0; i< registerActivity.length; i++)
            {
                validToClear = getGameSDK().getContext().getClass().getSimpleName().equals(registerActivity[i]);
                if(validToClear)
                {
                    getGameSDK().setSaveInClient("adid", "0");
                }
            }
    }

    public void clearAdidFromSource()
    {
        String source = getGameSDK().getLoginFrom();
        String[] clearAdidSource = getGameSDK().getMgoConfig().getClearAdidSource();
        // Resets the adid when the login source is in the configured list.
        if(Arrays.asList(clearAdidSource).contains(source))
        {
            getGameSDK().setSaveInClient("adid", "0");
        }
    }

}
