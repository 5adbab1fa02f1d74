package quest.side.vr.devicecontrols

/** No ADB worker thread was free to accept the operation. */
class AdbOperationCapacityException : Exception("ADB operation capacity is exhausted")
