package app.storage.message;

import e.n;

import java.util.List;

/**
 * getAll and getBookmarked take no continuation and return their result directly; every other
 * method takes one.
 */
public interface MessageDao {

    public abstract Object insert(Message message, e.r.d_2<? super n> continuation);

    public abstract Object update(Message message, e.r.d_2<? super n> continuation);

    public abstract Object getById(int id, e.r.d_2<? super Message> continuation);

    public abstract f.a.d2.b_2<List<Message>> getAll();

    public abstract f.a.d2.b_2<List<Message>> getBookmarked();

    public abstract Object deleteById(int id, e.r.d_2<? super n> continuation);

    public abstract Object deleteAll(e.r.d_2<? super n> continuation);
}
