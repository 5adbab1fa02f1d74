package quest.side.vr.models;

/**
 * Callback that reports only whether an operation succeeded, as one boolean.
 */
public interface OnSuccessListener
{
  void done(boolean success);
}
