/*
 * Visitor data access in which every method except getAll suspends and hands back its result
 * through the continuation.
 */
package app.storage.message;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

import java.util.List;

/**
 * Same shape as MessageDao, for Visitor rows keyed by an int id.
 */
public interface VisitorDao {

    public abstract Object insert(Visitor visitor, Continuation<? super Unit> continuation);

    public abstract Object update(Visitor visitor, Continuation<? super Unit> continuation);

    /**
     * getAll does not suspend; it returns a Flow that emits the whole list of visitors.
     */
    public abstract Flow<List<Visitor>> getAll();

    /**
     * On completion, the continuation receives the Visitor stored under this id.
     */
    public abstract Object getById(int id, Continuation<? super Visitor> continuation);

    public abstract Object deleteAll(Continuation<? super Unit> continuation);

    public abstract Object deleteById(int id, Continuation<? super Unit> continuation);
}
