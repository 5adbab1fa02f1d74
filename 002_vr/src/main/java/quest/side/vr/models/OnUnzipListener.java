package quest.side.vr.models;

public interface OnUnzipListener
{
    void start();
    void progress(Integer progress, String path);
    /**
     * Reports the extracted path and the list of files to install.
     */
    void done(String path, String[] installFiles);
    void error(String error);
}
