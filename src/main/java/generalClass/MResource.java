package generalClass;

import android.content.Context;

/**
 * Looks up the app's resource ids by name, so the SDK code does not depend on the app's R class.
 */
public class MResource {

	public static int getIdByName(Context context, String className, String name) {
		return context.getResources().getIdentifier(name, className, context.getPackageName());
	}

	public static int getStringIdentifier(Context context, String name, String type) {
		return getIdByName(context, type, name);
	}
}
