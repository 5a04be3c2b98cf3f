/*
 * Handles the rate-now button: opens the app's market page, marks dontshowagain in the preferences
 * when an editor is given, and dismisses the dialog.
 */
package app.ratedialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public final
class RateNowClickListener implements DialogInterface.OnClickListener {
	public final Context context;
	public final SharedPreferences.Editor editor;
	
	public RateNowClickListener(Context context, SharedPreferences.Editor editor) {
		this.context = context;
		this.editor = editor;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// MarketLauncher logs a missing market app instead of throwing, so the flag below is still
		// written.
		MarketLauncher.openMarket(context);
		
		// do not show the dialog again.
		if (editor != null) {
			editor.putBoolean("dontshowagain", true);
			editor.apply();
		}
		
		dialog.dismiss();
	}
}
