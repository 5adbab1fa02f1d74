package quest.side.vr.models;

public interface OnTransferListener
{
    void start();
    /**
     * Each progress update also says whether the server gave the total size, and carries the
     * byte count of the latest chunk read.
     */
    void progress(Integer progress, boolean hasTotal, long chunkSize);
    void done(String path, long size);
    void error(String error);
}
