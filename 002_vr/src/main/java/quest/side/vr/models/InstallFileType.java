/*
 * Kinds of file an install task can carry, set on each InstallFile's type.
 */
package quest.side.vr.models;

public enum InstallFileType {
    APK,
    OBB,
    ZIP
};
