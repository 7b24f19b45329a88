/*
 * Reads viewModel.dialogs when it runs rather than a list captured at launch, so if another load
 * replaces the field first, onLoaded receives the newer list. The list it hands over is the same
 * object the view model keeps, so changes the callback makes to it are seen by getImageNumbers and
 * getImageFile.
 */
package app.dialogs.recordings;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Delivers the freshly loaded dialogs to onLoaded on the main dispatcher, after DialogsLoader has
 * stored them on the view model.
 */
@DebugMetadata(c = "ru.solnorix.vdv.ui.main.dialogs.DialogsViewModel$loadDialogs$1$5", f = "DialogsViewModel.kt", l = {}, m = "invokeSuspend")
public final class LoadedDialogsNotifier extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final Function1<List<DialogDataModel>, Unit> onLoaded;
    public final DialogsViewModel viewModel;

    public LoadedDialogsNotifier(Function1<? super List<DialogDataModel>, Unit> onLoaded, DialogsViewModel dialogsViewModel, Continuation<? super LoadedDialogsNotifier> continuation) {
        super(2, (Continuation) continuation);
        this.onLoaded = (Function1<List<DialogDataModel>, Unit>) (Function1) onLoaded;
        this.viewModel = dialogsViewModel;
    }

    // Each launch rebuilds it with the same callback and view model.
    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation<Unit> create(Object value, Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new LoadedDialogsNotifier(this.onLoaded, this.viewModel, (Continuation) continuation);
    }

    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        return new LoadedDialogsNotifier(this.onLoaded, this.viewModel, (Continuation) continuation).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        // This list is empty when the directory had entries but none of them was a .wav file.
        this.onLoaded.invoke(this.viewModel.dialogs);
        return Unit.INSTANCE;
    }
}
