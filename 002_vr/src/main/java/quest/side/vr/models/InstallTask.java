/*
 * Mutable record of one queued install: its JSON data, files, size, progress and status, plus the
 * download task, unzip task and callback tied to it. Every field is public and starts as null,
 * zero, false or an empty list, so callers fill it in and check initialized and isRunning
 * themselves.
 */
package quest.side.vr.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import quest.side.vr.DownloadTask;
import quest.side.vr.UnzipTask;

public class InstallTask {
    public String id = null;
    public String environmentPackageName = null;
    public long fileSize = 0;
    public JSONObject data = null;
    public String name = null;
    public String contentDisposition = null;
    public String mimetype = null;
    public Integer progress = 0;
    public InstallStatus status = null;
    public String displayStatus = null;
    /**
     * Each task gets its own empty list.
     */
    public List<InstallFile> files = new ArrayList<>();
    public boolean initialized = false;
    public Callback callback = null;
    public DownloadTask downloadTask = null;
    public UnzipTask unzipTask = null;
    public boolean isRunning = false;
    public String[] unzipFiles = null;

}
