package quest.side.vr.devicecontrols

/** The ADB operation did not finish before its deadline. */
class AdbOperationTimedOutException : Exception("ADB operation timed out")
