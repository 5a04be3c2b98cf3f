/*
 * Once the alert dialog is shown, checks whether its positive button extends past the width of its
 * parent LinearLayout and, if so, switches that layout to vertical orientation with end gravity.
 */
package app.ratedialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public final
class ButtonLayoutFixer implements DialogInterface.OnShowListener {
	
	public final AlertDialog dialog;
	
	public ButtonLayoutFixer(AlertDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onShow(DialogInterface dialog) {
		// Stack the buttons vertically when the positive button does not fit
		try {
			View btnPositive = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (btnPositive == null)
				return;
			
			LinearLayout layoutButtons = (LinearLayout) btnPositive.getParent();
			if (layoutButtons == null)
				return;
			
			// Right edge of the button in its parent's coordinates; for example, left 200 plus
			// width 150 gives 350, which exceeds a 320-wide bar and triggers stacking.
			final int btnPositiveRight = btnPositive.getLeft() + btnPositive.getWidth();
			final boolean areButtonsStacked = btnPositiveRight > layoutButtons.getWidth();
			
			if (areButtonsStacked) {
				layoutButtons.setOrientation(LinearLayout.VERTICAL);
				layoutButtons.setGravity(Gravity.END);
			}
		} catch (Exception ex) {
			// ignore
		}
	}
}
