package channel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import valtavia.LineSharePlugin;

public class Line extends MediaChannel {
	
	public static final String urlSchema 	= "line://msg/text/";
	public static final String errorInstall = "請先安裝Line";
	private String msg;
	private Context context;
	
	private String getMsg() {
		return msg;
	}
	
	public void setMsg(String msg) {
		this.msg = msg;
	}

    public void setContext(Context context) {
        this.context = context;
    }

	@Override
	public void shareToFriends(Context context, HashMap<String, String> shareContent, final LineSharePlugin linePlugin)
	{
		String message = shareContent.get("text");
		String messageHtml = "";
		try {
			// Encodes the text for the URI path: reserved characters escaped, spaces as %20 (not form data's +).
			messageHtml = URLEncoder.encode(message, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this early return, which skips the plugin callback,
			// is not reached with this charset name.
			return;
		}
		String urlString = urlSchema + messageHtml;
		Uri uri = Uri.parse(urlString);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		// Uses the context parameter, not the field set by setContext.
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> appList = pm.queryIntentActivities(i, 0);
		if (appList.size() > 0) {
			context.startActivity(i);
			// Success is reported as soon as the activity is started, not after the user actually
			// sends the message.
			linePlugin.onSuccess("1", "share success");
		} else {
			linePlugin.onSuccess("-1", errorInstall);
		}
	}
}
