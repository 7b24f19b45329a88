/*
 * Leaves the view model's dialogs untouched, so an earlier successful load stays available to the
 * position lookups even though the caller was told the list is empty. Its body matches
 * EmptyFilesNotifier; the two differ only in which outcome of the directory listing launches them.
 */
package app.dialogs.recordings;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Runs on the main dispatcher when the records directory could not be listed. It hands the caller
 * an empty list so onLoaded is still called.
 */
@DebugMetadata(c = "ru.solnorix.vdv.ui.main.dialogs.DialogsViewModel$loadDialogs$1$1", f = "DialogsViewModel.kt", l = {}, m = "invokeSuspend")
public final class NullFilesNotifier extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final Function1<List<DialogDataModel>, Unit> onLoaded;

    public NullFilesNotifier(Function1<? super List<DialogDataModel>, Unit> onLoaded, Continuation<? super NullFilesNotifier> continuation) {
        super(2, (Continuation) continuation);
        this.onLoaded = (Function1<List<DialogDataModel>, Unit>) (Function1) onLoaded;
    }

    // Each launch gets its own instance holding only the callback.
    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation<Unit> create(Object value, Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new NullFilesNotifier(this.onLoaded, (Continuation) continuation);
    }

    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        return new NullFilesNotifier(this.onLoaded, (Continuation) continuation).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        // The empty list is shared and immutable, so the callback must copy it before adding
        // entries.
        this.onLoaded.invoke(CollectionsKt.emptyList());
        return Unit.INSTANCE;
    }
}
