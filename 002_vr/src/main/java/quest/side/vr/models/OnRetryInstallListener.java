package quest.side.vr.models;

public interface OnRetryInstallListener {
    /**
     * Asks for the APK at this path to be installed.
     */
    void start(String path);
}
