package app.audio.listener;

/**
 * Told what the user did in a FileNameDialog.
 */
public interface FileNameDialogListener {
    void onNameEntered(String name, String extension);

    void onDialogCancelled();

    void onInvalidCharacters();

    void onEmptyName();

    default void onDialogDismissed() {
    }

    default void onSaveDialogOpened() {
    }

    default void onSaveDialogClosed() {
    }
}
