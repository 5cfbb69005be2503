/*
 * Navigation helper for the SDK: it swaps fragments in LoginActivity, starts activities, gates
 * actions behind a visitor confirmation and returns control to the game. promptAlert decides
 * whether a callback runs at once or through the layout's confirm box, and
 * redirectToLibraryGameActivity uses it before launching the game and notifying the registered
 * IPlugin. It also keeps a small map from register action names to integer codes. All lookups go
 * through the GameSDK singleton.
 */
package generalClass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.syvinia.loginsdk.LoginActivity;

import java.util.HashMap;

import statistic.Appsflyer;

import valtavia.IPlugin;

public class Redirect{
    public interface Callback{
        void next();
    }
    /**
     * Maps "register" to 0 and "upgrade" to 2; calling it again just rewrites the same entries.
     */
    public void initRegisterRedirectType(){
        registerRedirectType.put("register",0);
        registerRedirectType.put("upgrade",2);
    }
    public void setRegisterRedirectType(String key){
        initRegisterRedirectType();
        // Any other key gets null from the map, and unboxing it into the int field throws
        // NullPointerException.
        registerRedirectTypeInt=registerRedirectType.get(key);
    }
    public int getRegisterRedirectType(){
        return registerRedirectTypeInt;
    }
    private GameSDK gameSDK;
    private int registerRedirectTypeInt;

    private HashMap<String,Integer> registerRedirectType=new HashMap<>();

    public void setGameSDK(GameSDK gameSDK) {
        this.gameSDK = gameSDK;
    }

    /**
     * Always returns the singleton; the instance passed to setGameSDK is not consulted.
     */
    public GameSDK getGameSDK() {
        return GameSDK.getInstance();
    }
    public Context getContext(){
        return getGameSDK().getContext();
    }
    /**
     * Matches back stack entries by name, which redirectToFragment sets from the fragment tag
     * through addToBackStack.
     */
    public static boolean isFragmentInBackstack(final FragmentManager fragmentManager, final String fragmentTagName) {
        for (int entry = 0; entry < fragmentManager.getBackStackEntryCount(); entry++) {
            if (fragmentTagName.equals(fragmentManager.getBackStackEntryAt(entry).getName())) {
                return true;
            }
        }
        return false;
    }
    public void redirectToPrevious(){
        redirectToLibraryGameActivity(false);
    }
    /**
     * The cast requires the SDK context to be a LoginActivity. If the tag is already on the back
     * stack, flag 0 pops everything above it and keeps that entry, so the passed fragment is
     * discarded; otherwise the fragment replaces the layout and is pushed under the tag.
     */
    public void redirectToFragment(Fragment fragment,int layout,String fragmentTag){
        Bundle args = new Bundle();
        fragment.setArguments(args);
        FragmentManager fragmentManager=((LoginActivity) getContext()).getSupportFragmentManager();
        if(isFragmentInBackstack(fragmentManager,fragmentTag)){
            fragmentManager.popBackStackImmediate(fragmentTag,0);
        }else{
            fragmentManager.beginTransaction()
                    .replace(layout,fragment)
                    .addToBackStack(fragmentTag)
                    .commit();
        }
    }
    public void redirectToNormalActivity(Class<?> cls){
        Intent i=new Intent();i.setClass(getContext(),cls);
        getContext().startActivity(i);
    }
    public void redirectToNormalActivity(Class<?> cls,String from){
        Intent i=new Intent();i.setClass(getContext(),cls);
        i.putExtra("from",from);
        getContext().startActivity(i);
    }
    /**
     * The context must be an Activity; the current one is finished before the game activity
     * starts.
     */
    public void redirectToGame(Class<?> gameActivityClass){
        ((Activity) getContext()).finish();
        Intent i=new Intent();i.setClass(getContext(), gameActivityClass);
        getContext().startActivity(i);
    }
    /**
     * isLogin must not be null, since it is unboxed inside redirectToGame.
     */
    public void redirectToLibraryGameActivity(final Boolean isLogin){
        promptAlert("進入遊戲",new Callback() {
            @Override
            public void next() {
                redirectToGame(isLogin);
            }
        });
    }
    /**
     * Visitor logins get a confirm box and the callback runs only through it; any other login runs
     * the callback immediately.
     */
    public void promptAlert(String action, Redirect.Callback rcallBack){
        if(isVistor()){
            confirmVistor(action,rcallBack);
        }else{
            rcallBack.next();
        }
    }
    /*private method are after;*/
    private boolean isVistor(){
        String loginFrom=getGameSDK().getLoginFrom();
        // Compares against the exact value "vistor"; any other or null login source counts as not
        // a visitor.
        return "vistor".equals(loginFrom);
    }
    private void confirmVistor(String action, Redirect.Callback rCallback){
        GameSDK.getInstance().getLayout().confirmBox(getContext(),action,rCallback);
    }
    /**
     * The game activity is named by a GameSDK message key, and CLEAR_TOP with SINGLE_TOP reuses an
     * existing instance on top instead of stacking a new one. With isLogin, the tracker gets the
     * uid before and after the plugin receives uid, account, source and token; otherwise the
     * plugin's no-argument onResult is called.
     */
    private void redirectToGame(Boolean isLogin){
        Intent intent = new Intent();
        intent.setClassName(getContext(), getGameSDK().getMessage("packageNameWithGameActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getContext().startActivity(intent);
        if(isLogin){
            String mgoUid=getGameSDK().getMgoUid();
            String token=getGameSDK().getMgoToken();
            String mgoAcc=getGameSDK().getMgoAcc();
            String from=getGameSDK().getLoginFrom();
            Appsflyer.getInstance().callConversionAPI(mgoUid);
            getIPlugin().onResult(mgoUid,mgoAcc,from,token,getContext());
            Appsflyer.getInstance().setCustomerId(mgoUid);
            Appsflyer.getInstance().login(getContext(),from);
        }else{
            getIPlugin().onResult();
        }
    }
    /**
     * The fallback is created per call and not registered, so a plugin registered later is still
     * picked up.
     */
    private IPlugin getIPlugin(){
        IPlugin iPlugin= getGameSDK().getIPlugin();
        if(iPlugin==null){
            Log.d("DEBUG_MSG","GOSDK IPlugin == null");

            // no-op plugin used when none is registered
            iPlugin=new IPlugin() {
                @Override
                public void onResult(String MGO_UID, String MGO_ACC,String from,String MGO_TOKEN,Context context) {
                }
                @Override
                public void onResult() {
                }
                @Override
                public void onSetting(String setting) {
                }
            };
        }
        return iPlugin;
    }


}
