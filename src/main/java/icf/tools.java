/*
 * Builds URLs with query strings: each map entry becomes an encoded parameter, or a whole map is
 * JSON-encoded, Base64-encoded and sent as the single parameter "v".
 */
package icf;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class tools {

	public static String mapToUrl(String url, HashMap<String, String> queryString) {
		Uri.Builder builtUri = Uri.parse(url).buildUpon();
		// Parameter order follows HashMap iteration, not insertion order.
		for (Map.Entry<String, String> e : queryString.entrySet()) {
			builtUri.appendQueryParameter(e.getKey(), e.getValue());
		}
		return builtUri.build().toString();
	}

	public static String getBase64Url(String url, HashMap<String, String> param) {
		rsa rsaInstance = new rsa();
		rsaInstance.initKey();
		String encoded = rsa.base64Enc(Json.json_encode(param));
		HashMap<String, String> interfaceQuery = new HashMap<>();
		interfaceQuery.put("v", encoded);
		return mapToUrl(url, interfaceQuery);
	}

}
