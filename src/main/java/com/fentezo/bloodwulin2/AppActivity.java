/*
 * Hosts the Cocos2d-x game as its only activity and bridges native code to platform services
 * through static methods that go through the m_Context set in onCreate. onCreate loads sound,
 * registers network and battery receivers, and starts the social, account, analytics and promotion
 * SDKs. It then either hands off to SampleDownloaderActivity when the marker file is missing, or
 * checks runtime permissions. Lifecycle, intent, key and IWXAPIEventHandler callbacks are
 * forwarded to AccountSdk and Sdk. The permission flow runs in order: request dialog, system
 * prompt, settings dialog, return from settings. Declining either dialog ends in exitGame.
 */
package com.fentezo.bloodwulin2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.dorvalia.hts.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.fmod.FMOD;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWXAPIEventHandler so that onReq and onResp receive SDK callbacks, which are passed
 * on to AccountSdk.
 */
public class AppActivity extends Cocos2dxActivity implements IWXAPIEventHandler {	
	/**
	 * Both static fields are written in onCreate; the static bridge methods below read m_Context
	 * and need onCreate to have run first.
	 */
	public static AppActivity m_Context = null;
	/**
	 * Mirrors the activity's current intent; onNewIntent replaces it so static readers see the
	 * latest launch intent.
	 */
	public static Intent m_Intent = null;
	
	public static final String TAG = "bloodwulin2";
	
	/**
	 * The receiver instances are kept so onDestroy can unregister the same objects it registered.
	 */
	NetworkChangeReceiver m_NetworkReceiver = null;
	BatteryBroadcastReceiver m_BatteryReceiver = null;
	
	static{
		// Loads the fmod native library when the class is first loaded, before onCreate calls
		// FMOD.init.
		System.loadLibrary("fmod");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_Context = this;
		m_Intent = getIntent();
		
		// Keep-screen-on is added for every build; the debug branch below sets the same flag
		// again.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (nativeIsDebug()) {
            getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
            // In debug builds a dialog appears when neither Wi-Fi nor Ethernet is active. OK opens
            // Wi-Fi settings and ends the process; Cancel just closes it and startup continues.
            if(!isNetworkConnected()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.this);
                builder.setTitle("Warning");
                builder.setMessage("Please open WIFI for debuging...");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int position) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        AppActivity.this.finish();
                        System.exit(0);
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.setCancelable(true);
                builder.show();
            }
            hostIPAdress = getHostIpAddress();
        }
        
        FMOD.init(this);
        
        // Init Network Status Receiver
        m_NetworkReceiver = new NetworkChangeReceiver();
        IntentFilter networkChangeFilter = new IntentFilter();
        networkChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);   
        // Registered here and unregistered in onDestroy, so both receivers live exactly as long as
        // this activity.
        registerReceiver(m_NetworkReceiver, networkChangeFilter);   
        
        // Init Battery Status Receiver
        m_BatteryReceiver = new BatteryBroadcastReceiver();
        IntentFilter batteryChangeFilter = new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED);   
        registerReceiver(m_BatteryReceiver, batteryChangeFilter);   
        
        SocialUtils.registerWeixin();
        
        
        // 账户系统
        AccountSdk.setCurrentActivity(this);
        AccountSdk.sdkInit();
        
        // 热云SDK
        ReyunSDK.sdkInit(this);
        
	    // 推广SDK
        Sdk.setCurrentActivity(this);
        Sdk.sdkInit();
        
        // The presence of main.19.txt in the writable path picks the route: if it is missing, the
        // downloader activity starts and this one finishes, skipping the permission check
        // entirely.
        File file = new File(Cocos2dxHelper.getCocos2dxWritablePath()+"/main.19.txt");
		if(!file.exists())
		{
			Intent myIntent = new Intent(this, SampleDownloaderActivity.class);
			startActivity(myIntent);
			finish();
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Stops at the first permission not yet granted and shows one dialog covering the
			// whole array; when all are granted nothing more happens.
			for(int i =0;i<permissions.length;i++){
				int result = ContextCompat.checkSelfPermission(this, permissions[i]);
				if (result != PackageManager.PERMISSION_GRANTED) {
					// 如果没有授予该权限，就去提示用户请求
					showDialogTipUserRequestPermission();
					return;
				}
			}
		}
	}
	
    /**
     * Counts as connected only when the active network type is Wi-Fi or Ethernet, so mobile data
     * alone returns false.
     */
    private boolean isNetworkConnected() {   
        ConnectivityManager cm = (ConnectivityManager) AppActivity.this.getSystemService(CONNECTIVITY_SERVICE);   
        if (null != cm) {                   
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();   
            ArrayList networkTypes = new ArrayList();   
            networkTypes.add(ConnectivityManager.TYPE_WIFI);           
            try {   
                // TYPE_ETHERNET is read by reflection; if the field does not exist only Wi-Fi is
                // accepted. The ints are boxed, so contains compares Integer values.
                networkTypes.add(ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET").getInt(null));   
            } catch (NoSuchFieldException nsfe) {   
            }   
            catch (IllegalAccessException iae) {   
                throw new RuntimeException(iae);   
            }   
            if (networkInfo != null && networkTypes.contains(networkInfo.getType())) {   
                return true;   
            }   
        }   
        return false;   
    }
    
    /**
     * Returns the active network's ConnectivityManager type constant, or -1 when there is no
     * active network.
     */
    public static int getNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AppActivity.m_Context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (manager == null || info == null) return -1;
        return info.getType();
    }
    
    public String getHostIpAddress(){
        WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // getIpAddress packs the address with the first octet in the lowest byte.
        int ip = wifiInfo.getIpAddress();

        // Each >>>= 8 moves the next byte into the low eight bits, so octets come out lowest byte
        // first; for example the int 0x04030201 prints its parts as 1, 2, 3, 4 in that order.
        return ((ip & 0xFF) + "." +
               ((ip >>>= 8) & 0xFF) + "." +
               ((ip >>>= 8) & 0xFF) + "." +
               ((ip >>>= 8) & 0xFF));
    }
    static String hostIPAdress = "0.0.0.0";
    public static String getLocalIpAddress(){
        return hostIPAdress;
    }
	
	/**
	 * Called after a native crash: takes the captured log from LogCatch, passes it to
	 * CrashCatchHandler.sendToServer and returns "ok" to the caller.
	 */
	public static String onNativeCrashed(){
		String log = LogCatch.getLog();
		CrashCatchHandler.sendToServer(log);
		return "ok";
	}
	
	public static void setMsgNotification(boolean bLocalNotification){
	}
	
	/**
	 * Builds a JSON description of a local notification and hands it to Cocos2dxAlarmManager; key
	 * becomes the id that removeMsgNotification later cancels.
	 */
	public static void addMsgNotification(int key,String msg,int delalt,int repeatTime){
		Log.d("MsgNotification", "addMsgNotification, key="+key+",msg="+msg+",delalt="+delalt+",repeatTime="+repeatTime);
		JSONObject j = new JSONObject();
		try
		{
			j.put("ticker", msg);
			j.put("title", m_Context.getResources().getString(R.string.app_name));
			j.put("text", msg);

			// A repeatTime of zero or less marks a one-shot notification with tag "once". A
			// positive value such as 3600 is stored as intervalAtMillis 3600, and then no tag is
			// set.
			if(repeatTime <= 0)
				j.put("tag", "once");
			else
				j.put("intervalAtMillis", repeatTime);
			
			// delalt is passed through unchanged as triggerOffset.
			j.put("triggerOffset", delalt);
			
			j.put("id", key);
			j.put("packageName", AppActivity.class.getName());

			Cocos2dxAlarmManager.alarmNotify(m_Context, j.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void removeMsgNotification(int id){
		Log.d("MsgNotification", "removeMsgNotification, id="+id);
		// Cancels by the same id through both Cocos2dxNotification and Cocos2dxAlarmManager.
		Cocos2dxNotification.doCancal(m_Context, id);
		Cocos2dxAlarmManager.cancelNotify(m_Context, id);
	}

	/**
	 * Sends data as a form-encoded POST body and returns the response body. Returns "" on a
	 * malformed URL or on any exception during the exchange.
	 */
	public static String executeHttpPost(String url,String data)
	{
		String result = "";
	    BufferedReader reader = null;
	    HttpURLConnection connection = null;
	    InputStreamReader responseReader = null;
	    try {

	        URL httpUrl = null;
	        try
	        {
	            httpUrl = new URL(url);
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	            // A malformed URL returns "" before any connection is opened.
	            return "";
	        }
	        //建立连接
	        connection = (HttpURLConnection) httpUrl.openConnection();
	        connection.setDoInput(true);
	        connection.setDoOutput(true);
	        connection.setRequestMethod("POST");
	        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        connection.setRequestProperty("Charset", "utf-8");

	        //利用DataOutputStream
	        DataOutputStream dop = new DataOutputStream(connection.getOutputStream());
	        // writeBytes emits one byte per char (its low eight bits), so data is sent as that
	        // byte sequence.
	        dop.writeBytes(data);
	        dop.flush();
	        dop.close();
	        responseReader = new InputStreamReader(connection.getInputStream());
	        reader = new BufferedReader(responseReader);
	        StringBuffer strBuffer = new StringBuffer();
	        String strLine = null;

	        // readLine drops line terminators, so a response made of the lines "a" and "b" becomes
	        // "ab".
	        while((strLine = reader.readLine()) != null)
	        {
	            strBuffer.append(strLine);
	        }

	        result = strBuffer.toString();
	        reader = null;
	    } catch (Exception e) {
	        e.printStackTrace();

	    } finally {
	        // Cleanup runs on success and failure alike; each close failure is only logged.
	        if (connection != null) {
	            connection.disconnect();
	            connection = null;
	        }
	        if (reader != null) {
	            try {
	                reader.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	            reader = null;
	        }
	        if( responseReader != null )
	        {
	            try {
	                responseReader.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	            responseReader = null;
	        }
	    }
	    return result;
	}
	
	public static void exitGame(){
        // 热云SDK
        ReyunSDK.sdkExit();
        
		// finish is followed by System.exit(0), which ends the whole process rather than just this
		// activity.
		m_Context.finish();
		System.exit(0);
	}
	
	/**
	 * Asks for confirmation before exitGame; the negative button's handler is empty, so that
	 * choice only closes the dialog.
	 */
	public static void exitGameDialog() {
		final Activity theActivity = m_Context; 
	    AlertDialog dialog = new AlertDialog.Builder(theActivity)   
	      .setTitle("警告")   
	      .setMessage("確定退出？")   
	      .setPositiveButton("確定", new DialogInterface.OnClickListener() {   
	        @Override 
	        public void onClick(DialogInterface dialog, int which) {
				exitGame();
	        }   
	      }) 
	      .setNegativeButton("取消", new DialogInterface.OnClickListener() {   
	        @Override 
	        public void onClick(DialogInterface dialog, int which) {   
	        	 
	        }   
	      })   
	      .create();
	    dialog.setOwnerActivity(theActivity);
	    dialog.show();
	}
	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent keyEvt){
		// MENU and BACK releases skip super and return false, and BACK also notifies Sdk through
		// onExtendCallback; every other key goes to the default handling.
		boolean ret = false;
		switch (keyCode) {
	    case KeyEvent.KEYCODE_MENU:
	    	break;
	    case KeyEvent.KEYCODE_BACK:
	    	Sdk.onExtendCallback(3, "");
	    	break;
	    default:
	    	ret = super.onKeyUp(keyCode, keyEvt);
	    	break;
	    }
		return ret;
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // The guard skips SDK forwarding while the static m_Context is still null.
        if (m_Context != null) {
        	// 推广SDK
        	Sdk.onResume();
        	
            // 账户系统
            AccountSdk.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (m_Context != null) {
        	// 推广SDK
        	Sdk.onPause();
        	
            // 账户系统
            AccountSdk.onPause();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if (m_Context != null) {
            // For Account SDK
            AccountSdk.onStop();
        }
    }
    
    @Override
    protected void onDestroy() {
    	// FMOD is closed before super.onDestroy; each receiver is unregistered only if it was
    	// created.
    	FMOD.close();
        super.onDestroy();
        
        if (m_Context != null) {
        	// 账户系统
            AccountSdk.onDestroy();
        	
            // 推广SDK
    		Sdk.onDestroy();
        }
        
        if(m_NetworkReceiver!=null){
        	unregisterReceiver(m_NetworkReceiver);
        }
        
        if(m_BatteryReceiver!=null){
        	unregisterReceiver(m_BatteryReceiver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent, and m_Intent is kept in step
        // for static readers.
        setIntent(intent);
        m_Intent = intent;

        if (m_Context != null) {
            // 账户系统
            AccountSdk.onNewIntent(intent);
        }
    }

    /**
     * Requests and responses from the SDK are forwarded to AccountSdk only when m_Context is set.
     */
    public void onReq(BaseReq req) {
        if (m_Context != null) {
            // 账户系统
            AccountSdk.onReq(req);
        }
    }

    public void onResp(BaseResp resp) {
        if (m_Context != null) {
            // 账户系统
            AccountSdk.onResp(resp);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    		Log.d("BloodWuLin", "onActivityResult, " + resultCode);
    		// On return from the app settings screen, every permission is checked again. Any still
    		// missing reopens the settings dialog; otherwise the stored settings dialog is
    		// dismissed and a success toast appears.
    		if (requestCode == MY_PERMISSIONS_SETTINGS_CODE) {
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    				for(int i =0;i<permissions.length;i++){
    					int result = ContextCompat.checkSelfPermission(this, permissions[i]);
    					if (result != PackageManager.PERMISSION_GRANTED) {
    						// 如果没有授予该权限，就去提示用户请求
    						showDialogTipUserGoToAppSettting();
    						return;
    					}
    				}
    				if (m_Dialog != null && m_Dialog.isShowing()) {
    					m_Dialog.dismiss();
    					m_Dialog = null;
    				}
    				Toast.makeText(this, R.string.text_permissions_request_success, Toast.LENGTH_SHORT).show();
    			}
    		} else {
    			// Other request codes go to AccountSdk first; super.onActivityResult runs only
    			// when AccountSdk returns false.
    			if (!AccountSdk.onActivityResult(requestCode, resultCode, data)) {
    				super.onActivityResult(requestCode, resultCode, data);
    			}
    		}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvt) {
        // Back-key down events notify AccountSdk and are still passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvt.getAction() == KeyEvent.ACTION_DOWN) {
            if (m_Context != null) {
                // 账户系统
                AccountSdk.onKeyDown();
            }
        }

        return super.onKeyDown(keyCode, keyEvt);
    }
    
    // 按返回键时回到桌面而不退出
	@Override
	public void onBackPressed() {
		// Instead of finishing, this starts the home screen, leaving the game task in the
		// background.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	
	/**
	 * Holds only the settings dialog, so onActivityResult can dismiss it once permissions are
	 * granted.
	 */
	private AlertDialog m_Dialog = null;
    private String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * The two request codes only need to differ, so the permission-prompt result and the
     * settings-screen return can be told apart.
     */
    private int MY_PERMISSIONS_REQUEST_CODE = 9527;
    private int MY_PERMISSIONS_SETTINGS_CODE = 9528;
    /**
     * Non-cancelable dialog: the positive button starts the system permission request and the
     * negative button exits the game.
     */
    private void showDialogTipUserRequestPermission() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.text_permissions_request_title)
                .setMessage(R.string.text_permissions_request_message)
                .setPositiveButton(R.string.text_permissions_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRequestPermission();
                    }
                })
                .setNegativeButton(R.string.text_permissions_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitGame();
                    }
                }).setCancelable(false).show();
    }
    private void startRequestPermission() {
        // Requests the whole permissions array at once; the answer arrives in
        // onRequestPermissionsResult with MY_PERMISSIONS_REQUEST_CODE.
        ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_CODE);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_CODE
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each granted entry before the first denial shows a success toast. At the first
            // denial the loop returns, so later entries are not examined.
            for(int i=0;i<grantResults.length;i++){
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    //如果没有授予权限，就去提示用户去设置界面打开
                    boolean b = shouldShowRequestPermissionRationale(permissions[i]);
                    // shouldShowRequestPermissionRationale is false once the user has chosen not
                    // to be asked again, leaving only the settings screen; when it is true the
                    // game exits instead.
                    if(!b){
                        // 提示用户去应用设置界面手动开启权限
                        showDialogTipUserGoToAppSettting();
                    }else{
                        exitGame();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.text_permissions_request_success, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    private void showDialogTipUserGoToAppSettting() {

        // Stored in m_Dialog and not cancelable, so the user can only open settings or exit.
        m_Dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.text_permissions_request_title)
                .setMessage(R.string.text_permissions_request_setting)
                .setPositiveButton(R.string.text_permissions_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToAppSetting();
                    }
                })
                .setNegativeButton(R.string.text_permissions_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitGame();
                    }
                }).setCancelable(false).show();
    }
    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI with this app's package name opens its own details page; the result
        // returns to onActivityResult with MY_PERMISSIONS_SETTINGS_CODE.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, MY_PERMISSIONS_SETTINGS_CODE);
    }
    
    private static native boolean nativeIsLandScape();
    /**
     * Implemented in native code; nativeIsDebug selects the Wi-Fi warning and the host address
     * lookup in onCreate.
     */
    private static native boolean nativeIsDebug();
}
