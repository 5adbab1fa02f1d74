/*
 * One file of an install, with a file name worked out once and then kept.
 */
package quest.side.vr.models;

import java.io.File;
import java.util.UUID;

public class InstallFile {
    public String url = null;
    public InstallFileType type = null;
    public boolean isLocal = false;
    public String name = null;

    public String getFileName() {
        if (name == null) {
            if (isLocal) {
                // For a local file, the name is the text after the last separator, so
                // "/sdcard/a/b.apk" gives "b.apk"; otherwise it is a random UUID.
                name = url.substring(url.lastIndexOf(File.separator) + 1);
            } else {
                name = UUID.randomUUID().toString();
            }
        }
        return  name;
    };
}
