package quest.side.vr.models;

public interface OnRetryInstallListener {
    /**
     * Asks for the install with this id to be started again.
     */
    void start(String id);
}
