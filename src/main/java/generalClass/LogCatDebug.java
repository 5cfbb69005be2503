package generalClass;

import android.util.Log;

import java.util.Arrays;

public class LogCatDebug {

	private static final Boolean isEnableDebug = true;
	private static final String[] debugDeviceId = {
			"",
			"",
	};
	private String deviceId;
	
	/**
	 * 
	 * @method setDeviceId
	 * @description save device id
	 * @param deviceId
	 */
	public void setDeviceId(String id){
		this.deviceId = id;
	}
	public String getDeviceId(){
		return this.deviceId;
	}
	
	/**
	 * 
	 * @method getIsEnableDebug
	 * @description If in developt mode, output Log.d, or suppress Log.d
	 */
	public Boolean getIsEnableDebug(){
		
		if(this.isEnableDebug){
			return Arrays.asList(debugDeviceId).contains(getDeviceId()) ? true : false;
		}else{
			return false;
		}
	}
	
	/**
	 * 
	 * @method debug
	 * @description If in developt mode, output Log.d, or suppress Log.d
	 
	 */
	public void debug(String tag, String msg){
		if(getIsEnableDebug()){
			Log.d(tag, msg);
		}
	}

	/**
	 * 
	 * @method isTestMode
	 * @description check whether the test class is available
	 
	 */
	public static boolean isTestMode(){
		try{ 
			Class.forName("com.syvinia.androidTest.TransactionTest"); 
			Log.d("DEBUG_MSG", "is test mode = true");
			return true;
		} 
		catch (Exception ignored) {
			Log.d("DEBUG_MSG", "is test mode = false");
			return false;
		}
	}
}
