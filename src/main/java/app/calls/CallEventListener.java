/*
 * Single callback that receives each CallEvent as its one argument.
 */
package app.calls;

public interface CallEventListener {
    void onCallEvent(CallEvent event);
}
