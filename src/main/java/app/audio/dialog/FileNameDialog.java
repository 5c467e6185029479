/*
 * Builds an AlertDialog from dialog_file_name with the suggested name filled in. OK trims the
 * name, then reports it as empty, as holding invalid characters, or as accepted: in that last case
 * it closes the dialog and passes the name with an empty extension. Every dismissal, by any route,
 * calls onDialogDismissed.
 */
package app.audio.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.audio.listener.FileNameDialogListener;
import app.audio.util.FileUtils;

import com.lachkar.edit_video.maker.lachkar.R;

/**
 * Asks for the name of a file to save. OK checks the name and hands it to the listener; Cancel
 * only tells the listener, which closes the dialog.
 */
public class FileNameDialog {
    private final AlertDialog dialog;

    public FileNameDialog(Context context, FileNameDialogListener listener, String defaultName, String okText) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_file_name, null);
        EditText nameInput = view.findViewById(R.id.edt_file_name);
        nameInput.setText(defaultName);
        // Everything is selected, so typing replaces the suggested name at once.
        nameInput.selectAll();
        TextView okButton = view.findViewById(R.id.tv_ok);
        okButton.setText(okText);
        dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle).setView(view).create();
        // This runs on any dismissal: after OK, after the listener calls dismiss, or on Back.
        dialog.setOnDismissListener(d -> listener.onDialogDismissed());
        okButton.setOnClickListener(v -> {
            String name = nameInput.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                listener.onEmptyName();
            } else if (FileUtils.containsInvalidChars(name)) {
                listener.onInvalidCharacters();
            } else {
                // Closed before the listener runs, so the dialog is gone even if the listener then
                // rejects the name.
                dialog.dismiss();
                listener.onNameEntered(name, "");
            }
        });
        // Cancel does not close the dialog itself; the listener must call dismiss.
        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> listener.onDialogCancelled());
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
