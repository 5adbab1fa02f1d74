package quest.side.vr.models;

/**
 * Callback for a request that ends with either a response text or an error text.
 */
public interface OnResponseListener
{
  void done(String response);
  void error(String error);
}
