package app.ratedialog;

import android.content.Context;
import android.net.Uri;

import androidx.activity.result.c_2;

public final
class MarketUriBuilder extends c_2 {
	
	/**
	 * Creates a market URI from the application package name.
	 */
	public final
	Uri getMarketUri(Context context) {
		return Uri.parse("market://details?id=" + context.getPackageName());
	}
}
