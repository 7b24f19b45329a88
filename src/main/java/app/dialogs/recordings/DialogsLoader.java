/*
 * Scans the records directory on the IO dispatcher that DialogsViewModel.loadDialogs launches it
 * on, turns each .wav file into a DialogDataModel with its duration and a running position, and
 * stores the list on the view model. Each branch launches one notifier coroutine in the view
 * model's scope on the main dispatcher: NullFilesNotifier when the directory cannot be listed,
 * EmptyFilesNotifier when it has no entries, and LoadedDialogsNotifier otherwise. Only the last
 * path replaces the view model's dialogs; the other two leave the previous list in place.
 */
package app.dialogs.recordings;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import androidx.lifecycle.ViewModelKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import ru.solnorix.vdv.utils.FsHelper;

/**
 * Lists the records directory on a coroutine and builds one DialogDataModel per .wav file. It then
 * reports the result through onLoaded on the main dispatcher.
 */
@DebugMetadata(c = "ru.solnorix.vdv.ui.main.dialogs.DialogsViewModel$loadDialogs$1", f = "DialogsViewModel.kt", l = {}, m = "invokeSuspend")
public final class DialogsLoader extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final Context context;
    public final Function1<List<DialogDataModel>, Unit> onLoaded;
    // Its dialogs field is overwritten here, and its viewModelScope hosts the notifiers, so they
    // are cancelled once the view model is cleared.
    public final DialogsViewModel viewModel;

    public DialogsLoader(Context context, DialogsViewModel dialogsViewModel, Function1<? super List<DialogDataModel>, Unit> onLoaded, Continuation<? super DialogsLoader> continuation) {
        super(2, (Continuation) continuation);
        this.context = context;
        this.viewModel = dialogsViewModel;
        this.onLoaded = (Function1<List<DialogDataModel>, Unit>) (Function1) onLoaded;
    }

    // The coroutine machinery calls this when launch starts the block; it copies the three
    // captured values into a fresh instance bound to the new continuation.
    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation<Unit> create(Object value, Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new DialogsLoader(this.context, this.viewModel, this.onLoaded, (Continuation) continuation);
    }

    // The body has no suspension points, so invokeSuspend finishes in this one call.
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        return new DialogsLoader(this.context, this.viewModel, this.onLoaded, (Continuation) continuation).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        File[] files = new File(FsHelper.getRecordsDirPath(this.context)).listFiles();
        // listFiles gives null when the path is not a listable directory; the caller still gets a
        // callback, with an empty list.
        if (files == null) {
            BuildersKt.launch(ViewModelKt.getViewModelScope(this.viewModel), Dispatchers.getMain(), CoroutineStart.DEFAULT, new NullFilesNotifier(this.onLoaded, null));
        } else {
            if (files.length == 0) {
                BuildersKt.launch(ViewModelKt.getViewModelScope(this.viewModel), Dispatchers.getMain(), CoroutineStart.DEFAULT, new EmptyFilesNotifier(this.onLoaded, null));
                return Unit.INSTANCE;
            }
            Arrays.sort(files);
            ArrayList loadedDialogs = new ArrayList();
            int index = 0;
            // Dialogs are numbered in this comparator's descending text order, for example
            // rec_2.wav, rec_10.wav, rec_1.wav.
            for (Object entry : ArraysKt.sortedWith(files, new FileNameComparator())) {
                File file = (File) entry;
                if (!file.isDirectory()) {
                    String fileName = file.getName();
                    String name = "file.name";
                    Intrinsics.checkNotNullExpressionValue(fileName, name);
                    // The match is case-sensitive, so a name ending in .WAV is skipped and does
                    // not use up a position.
                    if (StringsKt.endsWith(fileName, ".wav", false)) {
                        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                        int duration = 0;
                        try {
                            mediaMetadataRetriever.setDataSource(file.getPath());
                            // The duration comes back as text in milliseconds, or null when the
                            // file carries none; text that does not parse as an Int leaves 0.
                            String durationText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            if (durationText != null) {
                                Integer num = StringsKt.toIntOrNull(durationText);
                                if (num != null) {
                                    duration = num.intValue();
                                }
                            }
                        } catch (RuntimeException unreadable) {
                            // An unreadable file is still listed, with duration 0.
                        }
                        try {
                            mediaMetadataRetriever.release();
                        } catch (java.io.IOException ignored) {
                        }
                        String dialogName = file.getName();
                        Intrinsics.checkNotNullExpressionValue(dialogName, name);
                        loadedDialogs.add(new DialogDataModel(dialogName, duration, index));
                        // index counts only added .wav files, so each model's position equals its
                        // place in the list that the view model's lookups index by position.
                        index++;
                    }
                }
            }
            // This is set before the notifier is launched because LoadedDialogsNotifier reads the
            // field when it runs.
            this.viewModel.dialogs = loadedDialogs;
            BuildersKt.launch(ViewModelKt.getViewModelScope(this.viewModel), Dispatchers.getMain(), CoroutineStart.DEFAULT, new LoadedDialogsNotifier(this.onLoaded, this.viewModel, null));
        }
        return Unit.INSTANCE;
    }
}
