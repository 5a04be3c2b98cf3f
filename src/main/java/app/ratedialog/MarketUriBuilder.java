package app.ratedialog;

import android.content.Context;
import android.net.Uri;

public final
class MarketUriBuilder {
	
	/**
	 * Creates a market URI from the application package name.
	 */
	public final
	Uri getMarketUri(Context context) {
		return Uri.parse("market://details?id=" + context.getPackageName());
	}
}
