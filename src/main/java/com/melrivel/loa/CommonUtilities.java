package com.melrivel.loa;

import android.content.Context;

/**
 * Looks up the app's resources by name, as WebViewDialog does for its layout and views.
 */
public class CommonUtilities {

	public static String _GetString(Context context, String name)
	{
		int resourceId = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return context.getString(resourceId);
	}
}
