package eldeno.project;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows a message dialog with an OK button.
 */
public class DialogClass {
    /** Shows the dialog and returns it; with finishOnOk, OK also closes the activity. */
    public AlertDialog OpenDialog(final Activity activity, final boolean finishOnOk, String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.fail)
                .setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (finishOnOk) {
                            activity.finish();
                        }
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }
}
