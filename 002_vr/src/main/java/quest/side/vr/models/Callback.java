package quest.side.vr.models;

/**
 * Single-method hook called once an operation completes, with a text or null.
 */
public interface Callback {
 void done(String message);
}
