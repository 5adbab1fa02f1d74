package quest.side.vr.models;

/**
 * Single-method hook that passes back a URL once an operation completes.
 */
public interface Callback {
 void done(String url);
}
