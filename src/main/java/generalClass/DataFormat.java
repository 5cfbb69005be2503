/*
 * Checks form values against regular expressions that GameSDK supplies as JSON under "validParam",
 * and applies password rules. The first failure is reported through GameSDK.setErrorParam. The
 * value map is supplied by the caller, and the password check modifies it in place.
 */
package generalClass;

import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DataFormat{
	private GameSDK gameSDK;
	private JSONObject regex;
	private HashMap<String, String> validParam = new HashMap<String, String>();
	
	public void setGameSDK(GameSDK gameSDK){
		this.gameSDK = gameSDK;	
	}
	
	public GameSDK getGameSDK(){
		return this.gameSDK;	
	}
	
	public void setRegex() throws JSONException{
		this.regex = new JSONObject(this.getGameSDK().getMessage("validParam"));
	}
	
	/**
	 * Re-reads the patterns from GameSDK on every call.
	 */
	public JSONObject getRegex() throws JSONException{
		this.setRegex();
		return this.regex;	
	}
	
	public void setValidParam(HashMap<String, String> validParam){
		this.validParam = validParam;
	}
	
	public String getValidParamWithKey(String key){
		return this.validParam.get(key);	
	}
	
	public HashMap<String, String> validParam(){
		return this.validParam;
	}
	
	/**
	 * Counts equal adjacent pairs, so all entries match when the count is length minus one. For
	 * example, {"a","a","a"} gives 2 pairs and true, while {"a","b","a"} gives 0 and false. A
	 * single entry returns true, an empty array returns false, and a null entry before the last
	 * throws on equals.
	 */
	public boolean isAllPasswordEqual(String[] values){
		int countEqual = 0;

		for (int i = 0; i < values.length - 1; ++i) {
		    if (values[i].equals(values[i + 1])) {
		        countEqual++;
		    }
		}

		if (countEqual == values.length - 1) {
		    this.getGameSDK().setErrorParam("pwdAllEqual");
		    return true;
		}

		return false;
	}
	
	public boolean isPasswordEqualRepeatPassword(String password, String repeatPassword){
		if(password.equals(repeatPassword)){
    		return true;
    	}else{
    		this.getGameSDK().setErrorParam("pwdDouble");
    		return false;
    	}
	}
	
	/**
	 * Keys are checked in sorted order, so the failing key that sorts first is the one reported.
	 * Every key in the map needs a pattern, or getString throws JSONException, and matches
	 * requires the whole value to fit the pattern.
	 */
	public boolean isFormatValid() throws JSONException{
		this.setRegex();
		
		SortedSet<String> keys = new TreeSet<String>(this.validParam.keySet());
    	for (String key : keys) { 
    		//compile regular expression
    		Pattern pattern = Pattern.compile(regex.getString(key));
    		//create a matcher
    		Matcher matcher = pattern.matcher(this.validParam.get(key));
    		
    		if(!matcher.matches()){
    			this.getGameSDK().setErrorParam(key);
    			return false;
    		}
    	}
    	
    	return true;
	}
	
	public boolean isFormatValid(String password, String repeatPassword) throws JSONException{
		if(!this.isPasswordEqualRepeatPassword(password, repeatPassword)){
    		return false;	
    	}

    	// The old password is read from the map, so it must be present or isAllPasswordEqual
    	// throws.
    	String[] pwdList = new String[] {this.validParam.get("oldPassword"), 
    						 password, 
    						 repeatPassword};

		if(this.isAllPasswordEqual(pwdList)){
    		return false;	
    	}
    	
    	// setValidParam keeps the given reference, so this removes the entry from the caller's own
    	// map and the repeat field is never checked against a pattern.
    	this.validParam.remove("repeatNewPassword");
    	
		if(this.isFormatValid()){
    		return true;
    	}
		
		return false;
	}
}
