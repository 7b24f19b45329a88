/*
 * Data-access contract for stored Message rows. The single-row calls and the deletes take a
 * Continuation and finish through it, while getAll and getBookmarked return flows of whole lists.
 */
package app.storage.message;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

import java.util.List;

public interface MessageDao {

    public abstract Object insert(Message message, Continuation<? super Unit> continuation);

    public abstract Object update(Message message, Continuation<? super Unit> continuation);

    /**
     * The implementation resumes with null when no row has this id.
     */
    public abstract Object getById(int id, Continuation<? super Message> continuation);

    public abstract Flow<List<Message>> getAll();

    public abstract Flow<List<Message>> getBookmarked();

    public abstract Object deleteById(int id, Continuation<? super Unit> continuation);

    public abstract Object deleteAll(Continuation<? super Unit> continuation);
}
