package com.dorvatec.util;

import android.content.Context;
import android.net.Uri;

/**
 * Enlaces a la tienda de aplicaciones
 */
public class MarketHelper {

	/**
	 * La ficha de esta aplicacion en Google Play
	 */
	public static Uri getGoogleMarketURI(Context context) {
		return Uri.parse("market://details?id=" + context.getPackageName());
	}
}
