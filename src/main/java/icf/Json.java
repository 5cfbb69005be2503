package icf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between maps and JSON text for the saved receipts and the platform parameters.
 */
public class Json {

	public static String json_encode(HashMap<String, String> map) {
		return new JSONObject(map).toString();
	}

	public static String json_encode_obj(Map<String, ?> map) {
		return new JSONObject(map).toString();
	}

	public static Map<String, Object> jsonToMap(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, obj.get(key));
		}
		return map;
	}

	/**
	 * A JSON array of objects as maps; null, empty or unreadable text gives an empty list.
	 */
	public static ArrayList<Map<String, Object>> decodeArrayObject(String json) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (json == null || json.isEmpty()) {
			return list;
		}
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				list.add(jsonToMap(array.getJSONObject(i).toString()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public static String encodeArrayJSONObject(ArrayList<Map<String, Object>> list) {
		JSONArray array = new JSONArray();
		for (Map<String, Object> map : list) {
			array.put(new JSONObject(map));
		}
		return array.toString();
	}
}
