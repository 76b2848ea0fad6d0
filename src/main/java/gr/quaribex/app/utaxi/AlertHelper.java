/*
 * Builds and shows a simple alert dialog with the given title and message, an optional icon and an
 * OK button whose listener does nothing, so a tap only closes the dialog.
 */
package gr.quaribex.app.utaxi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertHelper {
	public void showAlert(Context ctx, String title, String msg, Boolean icon) {
		AlertDialog dialog = new AlertDialog.Builder(ctx).create();

		dialog.setTitle(title);
		dialog.setMessage(msg);
		// A null icon leaves the dialog without one; true and false each pick a different icon.
		if (icon != null) {
			dialog.setIcon(icon?2131230962:2131230923);
		}
		dialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show(); 
		return;
	}
}
