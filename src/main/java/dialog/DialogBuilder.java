package dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import params.DialogParams;

/**
 * Builds an AlertDialog from the params that the caller fills in.
 */
public class DialogBuilder {
    public final DialogParams params = new DialogParams();
    private final Context context;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialog create() {
        // AlertDialog leaves out a button whose text is null.
        return new AlertDialog.Builder(context)
                .setTitle(params.title)
                .setMessage(params.message)
                .setPositiveButton(params.positiveButtonText, params.positiveButtonListener)
                .setNeutralButton(params.neutralButtonText, params.neutralButtonListener)
                .setNegativeButton(params.negativeButtonText, params.negativeButtonListener)
                .create();
    }
}
