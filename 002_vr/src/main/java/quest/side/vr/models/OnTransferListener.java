package quest.side.vr.models;

public interface OnTransferListener
{
    void start();
    /**
     * Each progress update also carries an auth flag and a byte count.
     */
    void progress(Integer progress, boolean auth, long bytes);
    void done(String path, long size);
    void error(String error);
}
