package quest.side.vr.models;

/**
 * States an InstallTask's status field can hold, from waiting through success or failure.
 */
public enum InstallStatus {
    WAITING,
    RETRIEVING,
    DOWNLOADING,
    CANCELLING,
    INSTALLING,
    SUCCESS,
    FAIL,
}
