package app.dialogs.recordings;

/**
 * One call recording: its file name in records/, its duration in milliseconds and its position in
 * the loaded list.
 */
public final class DialogDataModel {
    public final String fileName;
    public final int duration;
    public final int dialogId;

    public DialogDataModel(String fileName, int duration, int dialogId) {
        this.fileName = fileName;
        this.duration = duration;
        this.dialogId = dialogId;
    }
}
