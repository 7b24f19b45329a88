package app.storage.message;

import e.n;

import java.util.List;

/**
 * Same shape as MessageDao, for Visitor rows keyed by an int id.
 */
public interface ServerDao {

    public abstract Object insert(Visitor visitor, e.r.d_2<? super n> continuation);

    public abstract Object update(Visitor visitor, e.r.d_2<? super n> continuation);

    public abstract f.a.d2.b_2<List<Visitor>> getAll();

    public abstract Object getById(int id, e.r.d_2<? super Visitor> continuation);

    public abstract Object deleteAll(e.r.d_2<? super n> continuation);

    public abstract Object deleteById(int id, e.r.d_2<? super n> continuation);
}
