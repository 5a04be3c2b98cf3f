package app.ratedialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final
class MarketLauncher {
	
	/**
	 * Builds the market URI of the application
	 */
	public static final
	MarketUriBuilder marketUriBuilder = new MarketUriBuilder();
	
	/**
	 * Opens the market page of the application.
	 * When no market app is installed, the error is only logged.
	 */
	public static
	void openMarket(Context context) {
		// Only ActivityNotFoundException is caught. A non-Activity context needs
		// FLAG_ACTIVITY_NEW_TASK to start this.
		try {
			// The shared static builder is used for every call.
			Uri uri = marketUriBuilder.getMarketUri(context);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(MarketLauncher.class.getSimpleName(), "Market Intent not found");
		}
	}
}
