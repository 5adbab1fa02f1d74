package quest.side.vr.models;

public interface OnUnzipListener
{
    void start();
    void progress(Integer progress, String fileKind);
    /**
     * Reports an error message (null on success) and the list of files to install.
     */
    void done(String errorMessage, String[] installFiles);
    void error(String error);
}
