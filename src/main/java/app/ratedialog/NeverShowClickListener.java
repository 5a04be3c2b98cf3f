/*
 * Handles the never-show button: with a non-null editor it sets dontshowagain, clears
 * remindmelater, restarts the first-launch date and the launch count, applies the changes
 * asynchronously, then dismisses the dialog.
 */
package app.ratedialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final
class NeverShowClickListener implements DialogInterface.OnClickListener {
	public final SharedPreferences.Editor editor;
	
	public NeverShowClickListener(SharedPreferences.Editor editor) {
		this.editor = editor;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (editor != null) {
			editor.putBoolean("dontshowagain", true);
			editor.putBoolean("remindmelater", false);
			editor.putLong("date_firstlaunch", System.currentTimeMillis());
			editor.putLong("launch_count", 0);
			editor.apply();
		}
		
		dialog.dismiss();
	}
}
