/*
 * Handles the remind-later button: resets the first-launch date to now and the launch count to
 * zero, sets remindmelater, clears dontshowagain, applies the changes, and dismisses the dialog.
 */
package app.ratedialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final
class RemindLaterClickListener implements DialogInterface.OnClickListener {
	public final SharedPreferences.Editor editor;
	
	public RemindLaterClickListener(SharedPreferences.Editor editor) {
		this.editor = editor;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (editor != null) {
			editor.putLong("date_firstlaunch", System.currentTimeMillis());
			editor.putLong("launch_count", 0);
			editor.putBoolean("remindmelater", true);
			editor.putBoolean("dontshowagain", false);
			editor.apply();
		}
		
		dialog.dismiss();
	}
}
