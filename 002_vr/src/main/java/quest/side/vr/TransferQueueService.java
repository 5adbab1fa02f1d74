/*
 * Runs as a bound Android service that turns an install key into a queued install task, then
 * downloads, unzips and installs that task's files one by one while reporting progress to
 * registered listeners. Add(String, ...) posts a Volley request through GetAppDownloadUrls, builds
 * the task's InstallFile list from the response and pushes the task onto queue. A worker thread in
 * Loop waits on queue as a monitor, takes one task and calls InstallFileRecursive at index 0. Each
 * file then goes through DownloadFile, UnzipFile for zips, and InstallLocally, and NextTask moves
 * to the next index or fires the task's Callback, which starts a fresh Loop thread. APK results
 * come back in through HandleRetrySuccess to the per-file successListener, and cancellation works
 * by setting a task's status to CANCELLING, which progress events and EarlyFail act on.
 */
package quest.side.vr;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quest.side.vr.models.Callback;
import quest.side.vr.models.InstallFile;
import quest.side.vr.models.InstallFileType;
import quest.side.vr.models.InstallStatus;
import quest.side.vr.models.InstallTask;
import quest.side.vr.models.OnAPIRequestComplete;
import quest.side.vr.models.OnQueueChangedListener;
import quest.side.vr.models.OnQueueListener;
import quest.side.vr.models.OnResponseListener;
import quest.side.vr.models.OnRetryInstallListener;
import quest.side.vr.models.OnSuccessListener;
import quest.side.vr.models.OnTransferListener;
import quest.side.vr.models.OnUnzipListener;

/**
 * Clients in the same process bind through LocalBinder and call the public methods directly. The
 * worker chain starts once in onCreate, and each task's completion callback continues it.
 */
public class TransferQueueService extends Service {
    /**
     * Handed out by onBind on every bind; its getServerInstance returns this service instance.
     */
    IBinder mBinder = new LocalBinder();
    private String TAG = "TransferQueueService";
    /**
     * ParseRemotePath returns this fixed path for APK files. InstallLocally does not use it: for
     * an APK it passes getFilePath(file) instead.
     */
    String remotePath = "/data/local/tmp/temp.apk";

    /**
     * Ends with a separator so file names can be appended directly, giving
     * <filesDir>/tmp_download/<name>; DownloadFile, UnzipFile and InstallLocally all resolve files
     * against it.
     */
    String downloadPath; // set in onCreate from the files dir
    public NotificationCompat.Builder notificationBuilder;
    OnQueueChangedListener queueChangedListener;
    /**
     * The task most recently taken by Loop; the completion callback built in Loop clears isRunning
     * on whatever this field holds when it fires.
     */
    public InstallTask CurrentTask;
    /**
     * Rebuilt by InstallFileRecursive for every file, so an APK result delivered through
     * HandleRetrySuccess always applies to the file currently in progress.
     */
    OnSuccessListener successListener;
    /**
     * InstallLocally calls this directly with the APK's local path, so it must be set through
     * SetRetryInstallListener before any task reaches an APK file.
     */
    OnRetryInstallListener retryInstallListener;
    RequestQueue requestQueue;

    /**
     * Holds tasks the worker has not yet taken and doubles as the monitor for wait/notify between
     * the Add methods and Loop. Its size never includes the running task, which is why several
     * callers report size()+1.
     */
    Queue <InstallTask> queue = new ConcurrentLinkedQueue<InstallTask>();
    /**
     * Every task created by Add(String, ...), from the moment retrieval starts; HasTask scans it
     * for duplicates, and failed lookups are removed from it.
     */
    public ArrayList<InstallTask> installTasks = new ArrayList<>();
    /**
     * Every entry receives each task's start, progress, done and error events; AddListener keeps
     * out duplicates.
     */
    List<OnQueueListener> listeners = new ArrayList<OnQueueListener>();
    public ArrayList<InstallTaskPreference> prefItems = new ArrayList<>();

    public class LocalBinder extends Binder {
        public TransferQueueService getServerInstance() {
            return TransferQueueService.this;
        }

    }

    /**
     * Only one queue-count listener is kept; a new call replaces the previous one.
     */
    public void SetQueueChangedListener(OnQueueChangedListener listener){
        queueChangedListener = listener;
    }

    public void SetRetryInstallListener(OnRetryInstallListener listener){
        retryInstallListener = listener;
        Log.d(TAG, "SetRetryInstallListener " + retryInstallListener);
    }

    /**
     * Returns the service's own list, not a copy, so callers see later additions and removals.
     */
    public ArrayList<InstallTask> GetItemList(){
        return this.installTasks;
    }

    @Override
    public void onCreate() {
        // getFilesDir is absolute, so every path built from downloadPath is absolute too.
        downloadPath = getFilesDir().toString() + File.separator + "tmp_download" + File.separator;

        Log.d(TAG, "TransferQueueService onCreate");

        // The request queue is set up before the worker starts, since Add(String, ...) sends
        // requests through it.
        SetupRequestQue();

        // Loop blocks in queue.wait until a task arrives, so it runs on its own thread and
        // onCreate returns at once.
        new Thread(){
            public void run(){
                Loop();
            }
        }.start();
    }

    /**
     * Reports only the waiting count, without the +1 for a running task that Add and Loop include.
     */
    public void UpdateNumber(){
        Log.d(TAG, "Update display number of download tasks " + this.queue.size());
        if(queueChangedListener != null){
            queueChangedListener.changed(this.queue.size());
        }
    }

    /**
     * Runs the listener on a new thread, so the caller's thread is not held by NextTask and the
     * next file's download or install that it may start. successListener is read when the thread
     * runs, not when this method is called.
     */
    void HandleRetrySuccess(boolean success){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(successListener != null){
                    successListener.done(success);
                } else {
                    Log.d(TAG, "successListener is null!!!");
                }
            }
        }).start();
    }

    /**
     * Holds the queue monitor while polling and while starting the task's first file; wait
     * releases the monitor so Add can enqueue and notify. The while loop polls again after every
     * wake-up, so an interrupt or spurious wake just goes back to waiting.
     */
    void Loop(){
        synchronized (queue){
            InstallTask task = null;
            while ((task = queue.poll()) == null){
                try {
                    // Both Add methods enqueue only while holding the monitor this thread holds,
                    // so the count reported here is zero.
                    if(queueChangedListener != null){
                        queueChangedListener.changed(this.queue.size());
                    }
                    queue.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // The +1 counts the task just polled; for example, with two tasks still waiting,
            // listeners see 3.
            if(queueChangedListener != null){
                queueChangedListener.changed(this.queue.size()+1);
            }

            CurrentTask = task;

            // One callback serves every file of the task. It fires when the last file finishes,
            // when EarlyFail stops the task, or when a zip yields no files, and each firing starts
            // another Loop thread to take the next task.
            Callback callback = new Callback() {
                @Override
                public void done(String displayText) {
                    CurrentTask.isRunning = false;
                    // The next task waits on a thread of its own, never on the caller's (which may be the main thread).
                    new Thread(){
                        public void run(){
                            Loop();
                        }
                    }.start();
                }
            };

            // Starts with the first file while this thread still holds the queue monitor.
            InstallFileRecursive(task, callback, 0);
        }

    }

    /**
     * Returns true when the task must not go on: it is null, not running, failed or cancelling.
     * Only the failed and cancelling cases call callback.done; a null or not-running task just
     * stops. A CANCELLING task is switched to FAIL with "Cancelled." and reported once, since
     * later checks see FAIL and do not notify again.
     */
    boolean EarlyFail(final InstallTask task, final Callback callback){
        if(task == null || !task.isRunning) return true;

        if(task.status == InstallStatus.FAIL || task.status == InstallStatus.CANCELLING){
            // Actually cancel now:
            if(task.status == InstallStatus.CANCELLING){
                task.status = InstallStatus.FAIL;
                task.displayStatus = "Cancelled.";
                for(OnQueueListener listener : listeners) {
                    listener.error(task.displayStatus, task.id, task.displayStatus, task.name);
                }
            }
            // done starts Loop() to pick up the next task
            callback.done(task.displayStatus);

            return true;
        }

        return false;
    }


    /**
     * Index is captured so that removeFromList is true only for the task's last file; with 3
     * files, Index 2 gives true and Index 0 gives false.
     */
    private OnSuccessListener GetSuccessListener(InstallTask task, Callback callback, int Index){
        return new OnSuccessListener() {
            @Override
            public void done(boolean success) {
                // A task cancelled while the installer was open is ended here, and no install
                // result is reported.
                if(EarlyFail(task, callback)) return;

                if(success){
                    task.status = InstallStatus.SUCCESS;
                    task.displayStatus = "Installed successfully.";
                } else {
                    task.status = InstallStatus.FAIL;
                    task.displayStatus = "Installed failed/cancelled.";
                }

                UpdateQueue(task.displayStatus, task.id, task.displayStatus, Index == task.files.size()-1 , task.name);
                NextTask(task, callback, Index);
            }
        };
    }

    void ProgressInstall(Integer progress, String id, String displayText, String name){
        // for each listener, send message, can be many items in queue
        for(OnQueueListener listener : listeners) {
            listener.progressinstall(progress, id, displayText, name);
        }
    }

    /**
     * Passes removeFromList straight to every listener; callers set it when Index is the task's
     * last file.
     */
    void UpdateQueue(String error, String id, String displayText, boolean removeFromList, String name){
        // for each listener, send message, can be many items in queue
        for(OnQueueListener listener : listeners) {
            listener.doneinstall(error, id, displayText, removeFromList, name);
        }
    }

    // Launches the system package installer for the given file path.
    void LaunchRetryIntent(Context context, ActivityResultLauncher<Intent> launcher, String remotePath) {
        // Skips both a null path and the literal four-letter string "null".
        if (remotePath != null && !"null".equals(remotePath)) {
            Log.d(TAG, "Launching install intent for file at " + remotePath);
            // FileProvider maps the file to a content URI under this authority, which must match a
            // provider the app declares.
            Uri apkURI = FileProvider.getUriForFile(context,
                    "quest.side.vr.getfile.provider",
                    new File(remotePath));

            Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            installIntent.setDataAndType(apkURI, "application/vnd.android.package-archive");
            // The read grant lets the system installer open the content URI that this app owns.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, context.getPackageName());
            // EXTRA_RETURN_RESULT asks the installer to send a result code back to the launcher's
            // result callback.
            installIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            launcher.launch(installIntent);
        } else {
            Log.d(TAG, "Launch retry intent called with null remote path, skipping.");
        }
    }

    /**
     * Scans installed packages that carry metadata. Any package whose environment-version metadata
     * integer is at least 1 and whose recorded installer is this app has its installer name
     * cleared. The inner try keeps one failing package from stopping the scan; the outer try
     * covers the package listing itself.
     */
    public void FixCustomHomes() {
        // clear the installer package name of custom environment apps that were installed by us
        try {
            PackageManager pm = getPackageManager();
            for (ApplicationInfo info : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
                try {
                    if (info.metaData != null) {
                        // getInt falls back to 0 when the key is missing, so packages without it
                        // are skipped.
                        if (info.metaData.getInt("com.oculus.environmentVersion", 0) >= 1) {
                            // found the metadata tag for the custom environment
                            String installer = pm.getInstallerPackageName(info.packageName);
                            if (installer != null && installer.equals(getPackageName())) {
                                // found a custom environment with installer set to us! Wipe!
                                Log.d(TAG, "Found package " + info.packageName + " with its installer set to us, clearing the installer package name");
                                // Passing null as the installer clears the recorded installer
                                // name.
                                pm.setInstallerPackageName(info.packageName, null);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Finding/fixing installer package name for package " + info.packageName + " failed! " + e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Package loop for finding/fixing installer package names failed! " + e);
        }
    }

    // Callback: download then install
    // Recursive for each InstallFile within current InstallTask
    void InstallFileRecursive(final InstallTask task, final Callback callback, final int Index){
        // isRunning is set again for each file; once the task's callback clears it, EarlyFail
        // stops any late event for this task.
        task.callback = callback;
        task.isRunning = true;

        // A task failed or cancelled between files is finished here, before its next file is
        // touched.
        if(EarlyFail(task,callback)) return;

        // Callers pass 0, or Index+1 only when more files follow, so Index is within the list.
        InstallFile file = task.files.get(Index);
        String title = "";
        // With 3 files and Index 1 the title is " File 2 of 3"; a single-file task gets an empty
        // title.
        if(task.files.size() > 1){
            title = " File " + (Index+1) + " of " + task.files.size();
        }

        // Replaced per file so that an APK install result is matched to this Index.
        successListener = GetSuccessListener(task, callback, Index);

        // Local files skip the download step.
        if(file.isLocal){
            InstallLocally(file, task, Index, callback);
            return;
        }

        final String finalFileNum = title;

        DownloadFile(task, callback, Index, title, file, new Callback() {
            @Override
            public void done(String displayText) {

                // A zip is extracted, and its entries are inserted after it in task.files as local
                // files typed by extension; the zip itself is never installed.
                if(file.type == InstallFileType.ZIP){
                    UnzipFile(task, callback, Index, finalFileNum, file, new Callback() {
                        @Override
                        public void done(String displayText) {
                            List<InstallFile> files = task.files;

                            // Example: files [zip] at Index 0 with unzipFiles [a.apk, b.obb]
                            // becomes [zip, a.apk, b.obb], and processing continues at Index 1.
                            for(int i = 0; i < task.unzipFiles.length; i += 1){
                                // This file is now the current local so that's all that matters for moves/installs
                                Log.d("Files", "FileName:" + task.unzipFiles[i] );
                                InstallFile f = new InstallFile();
                                f.url = task.unzipFiles[i];
                                f.type = GetGithubFileType(f);
                                f.isLocal = true;
                                // Inserting at Index+1+i keeps the extracted order and places
                                // entries before any later listed files; [zip, x.apk] with two
                                // entries becomes [zip, a, b, x.apk].
                                files.add(Index + 1 + i, f); // increased index count so that next loop will run this file
                            }

                            // An empty archive ends the whole task through callback, so files
                            // listed after the zip are not processed.
                            if(task.unzipFiles.length == 0){
                                // Skip if we had zero files in there
                                callback.done(null);
                            } else {
                                InstallFileRecursive(task, callback, Index+1);
                            }
                        }
                    });
                } else {
                    // Any file that is not a zip goes straight to install once downloaded.
                    InstallLocally(file, task, Index, callback);
                }
            }
        });

    }

    /**
     * Resolves to the same file DownloadFile saves to, because downloadPath is absolute.
     */
    public String getFilePath(InstallFile file) {
        return downloadPath + file.getFileName();
    }

    /**
     * An APK is handed to retryInstallListener and the method returns; the result comes back
     * through HandleRetrySuccess to successListener, which then calls NextTask. An OBB is moved
     * into place and advances directly. The label reads "OBB" for any type that is not APK.
     */
    void InstallLocally(InstallFile file, final InstallTask task, int Index, final Callback callback){
        String displayName = file.type == InstallFileType.APK ? "APK" : "OBB";
        String initialText = "Installing " + displayName + " file...";
        Log.d(TAG, initialText);

        task.displayStatus = initialText;
        task.status = InstallStatus.INSTALLING;
        // Listeners get progress 0 with the installing text before the install starts.
        ProgressInstall(0, task.id, task.displayStatus, task.name);
        String localPath = null;

        if (file.type == InstallFileType.APK) {
            Log.d(TAG, "installing local apk " + downloadPath + file.getFileName());

            retryInstallListener.start(getFilePath(file));
            return; // the result of the APK install is reported through successListener
        } else if (file.type == InstallFileType.OBB) {
            // For an OBB this yields the destination file path; on null, ParseRemotePath has
            // already set FAIL and notified listeners.
            localPath = ParseRemotePath(file, task);
            Log.d(TAG, "installing local obb " + downloadPath + file.getFileName() + " " + localPath);

            if (localPath != null) {
                File from = new File(downloadPath + file.getFileName());
                File to = new File(localPath);
                Log.d(TAG, "from.exists? " + from.exists());
                // mkdirs also returns false when the directory already exists, so its result is
                // only logged.
                boolean makeDirectory = new File(to.getParent()).mkdirs();
                Log.d(TAG, "to.getParent() -> " + to.getParent());
                boolean moveFile = false;
                try {
                    Log.d(TAG, "Moving from " + from.toPath() + " to " + to.toPath());

                    // REPLACE_EXISTING overwrites an existing file of the same name, and a
                    // successful move leaves no copy in the download directory.
                    Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    moveFile = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "makeDirectory: " + makeDirectory + ", moveFile: " + moveFile);

                // the OBB is installed once it is moved
                task.status = moveFile ? InstallStatus.SUCCESS : InstallStatus.FAIL;
                task.displayStatus = moveFile ? "Installed OBB file." : "Moving OBB file failed.";
            }

            // OBB files get no install result callback, so report here
            UpdateQueue(task.displayStatus, task.id, task.displayStatus, Index == task.files.size()-1 , task.name);

            // After a failed OBB, NextTask either ends the task, if this was the last file, or
            // re-enters InstallFileRecursive, whose EarlyFail sees FAIL and ends it there.
            NextTask(task, callback, Index);
        }
    }

    /**
     * The listener's done receives the extracted names and, unless the task failed, continues
     * through ZipUnzipCallback. Progress events watch for cancellation.
     */
    void UnzipFile(final InstallTask task, final Callback callback, final int Index, final String finalFileNum, InstallFile file, final Callback ZipUnzipCallback){
        // one unzip task and one listener for its events
        task.unzipTask = new UnzipTask(new OnUnzipListener() {
            @Override
            public void start() {
                task.progress = 0;
                task.displayStatus = "Unzip files... " + finalFileNum;

                // for each listener, send message, can be many items in queue
                for(OnQueueListener listener : listeners) {
                    listener.progressdownload(task.progress, task.id, task.displayStatus, task.name);
                }
            }

            @Override
            public void error(String error) {
                task.status = InstallStatus.FAIL;
                task.displayStatus = error;

                // for each listener, send message, can be many items in queue
                for(OnQueueListener listener : listeners) {
                    listener.error(error, task.id, error, task.name);
                }

                Log.d(TAG, error);
            }

            @Override
            public void progress(Integer progress, String fileKind) {

                // Cancellation is noticed only when a progress event arrives; the status becomes
                // FAIL so that the next EarlyFail check ends the task.
                if(task.status == InstallStatus.CANCELLING){
                    task.unzipTask.cancel(true);
                    task.status = InstallStatus.FAIL;
                    task.displayStatus = "Cancelled.";
                    return;
                }

                // A late update, posted before the task went on to install or ended, is dropped.
                if(task.status != InstallStatus.DOWNLOADING) return;

                task.progress = progress;
                task.displayStatus = "Unzipping, this may take several minutes.";

                // for each listener, send message, can be many items in queue
                for(OnQueueListener listener : listeners) {
                    listener.progressdownload(task.progress, task.id, task.displayStatus, task.name);
                }
            }

            @Override
            public void done(String errorMessage, String[] unzipFiles) {
                // A message in place of null: the unzip failed, so what it left is not installed
                if(errorMessage != null && task.status != InstallStatus.FAIL) error(errorMessage);

                // After error() above the status is FAIL, so EarlyFail ends the task here, and
                // task.unzipFiles is left unchanged.
                if(EarlyFail(task, callback)) return;

                // The continuation in InstallFileRecursive reads the extracted names from the
                // task.
                task.unzipFiles = unzipFiles;

                task.progress = 100;
                task.displayStatus = "Unzip completed " + finalFileNum;

                // for each listener, send message, can be many items in queue
                for(OnQueueListener listener : listeners) {
                    listener.progressdownload(task.progress, task.id, task.displayStatus, task.name);
                }

                // next
                ZipUnzipCallback.done(null);
            }
        });

        // Extraction targets the download directory itself; savePath has no trailing separator,
        // unlike downloadPath.
        File targetFile = new File(downloadPath);
        if(!targetFile.exists()){
            targetFile.mkdirs();
        }

        String filePath = downloadPath + file.getFileName();
        String savePath = targetFile.getAbsolutePath();
        Log.d(TAG, "Trying to unzip file from " + filePath + " to " + savePath);
        // Arguments are the zip's path and the directory to extract into.
        task.unzipTask.execute(filePath, savePath);
    }

    /**
     * The listener's start sets DOWNLOADING, which gates the progress events, and its done
     * continues through DownloadCallback unless EarlyFail stops the task.
     */
    void DownloadFile(final InstallTask task, final Callback callback, final int Index, final String finalFileNum, InstallFile file, final Callback DownloadCallback){
        // download it
        // one download task and one listener for its events
        task.downloadTask = new DownloadTask(this, new OnTransferListener() {
            @Override
            public void start() {
                // Setting DOWNLOADING here is what allows the later progress and unzip progress
                // events through their status checks.
                task.status = InstallStatus.DOWNLOADING;
                task.displayStatus = "Downloading" + finalFileNum;

                // for each listener, send message, can be many items in queue
                for(OnQueueListener listener : listeners) {
                    listener.startdownload(task.id, task.displayStatus, task.name);
                }
            }

            @Override
            public void error(String error) {
                task.status = InstallStatus.FAIL;
                task.displayStatus = error;

                // for each listener, send message, can be many items in queue
                for(OnQueueListener listener : listeners) {
                    listener.error(error, task.id, error, task.name);
                }

                Log.d(TAG, error);
            }

            @Override
            public void progress(Integer progress, boolean hasTotal, long chunkSize) {

                if(task.status == InstallStatus.CANCELLING){
                    // Same cancellation handling as unzip: the transfer is cancelled and FAIL is
                    // left for EarlyFail to act on.
                    task.downloadTask.cancel(true);
                    task.status = InstallStatus.FAIL;
                    task.displayStatus = "Cancelled.";
                    return;
                }

                // A late update, posted before the task went on to install or ended, is dropped.
                if(task.status != InstallStatus.DOWNLOADING) return;

                task.progress = progress;

                // With progress 42 and the title " File 2 of 3" the text is "Downloading File 2 of
                // 3 - 42%"; a single-file task gives "Downloading - 42%".
                if(progress == 0){
                    task.displayStatus = "Downloading, this may take several minutes.";
                } else {
                    task.displayStatus = "Downloading" + finalFileNum + " - " + progress + "%";
                }

                // for each listener, send message, can be many items in queue
                for(OnQueueListener listener : listeners) {
                    listener.progressdownload(progress, task.id, task.displayStatus, task.name);
                }
            }

            @Override
            public void done(String filepath, long totalSize) {
                // A done that arrives after a cancel or an error ends the task instead of moving
                // on to unzip or install.
                if(EarlyFail(task, callback)) return;

                task.displayStatus = "Downloaded" + finalFileNum;

                // for each listener, send message, can be many items in queue
                for(OnQueueListener listener : listeners) {
                    listener.donedownload(filepath, task.id, task.displayStatus, task.name);
                }

                // next
                DownloadCallback.done(null);
            }
        });

        File targetFile = new File(downloadPath);
        if(!targetFile.exists()){
            targetFile.mkdirs();
        }

        // Same path as getFilePath(file), since targetFile's absolute path equals downloadPath
        // without its trailing separator.
        String savePath = targetFile.getAbsolutePath() + File.separator + file.getFileName();

        // Arguments are the source URL and the destination file path.
        task.downloadTask.execute(file.url, savePath);
    }

    /**
     * APK files map to the fixed remotePath. OBB files map to a directory that Config derives from
     * the file name guessed from the URL, with "/" and that name appended. A null directory, or
     * any other file type, fails the task, notifies listeners and returns null.
     */
    String ParseRemotePath(InstallFile file, InstallTask task){
        String path = null;
        if(file.type == InstallFileType.APK){
            path = remotePath;
        } else if(file.type == InstallFileType.OBB){
            String filename = URLUtil.guessFileName(file.url, null, null);
            path = Config.INSTANCE.parseObbPathFromFileName(filename);
            if(path != null){
                path = path + "/" + filename;
            } else {
                task.displayStatus = "OBB filename error: " + filename;
                Log.d(TAG, task.displayStatus);
                task.status = InstallStatus.FAIL;

                // for each listener, send message, can be many items in queue
                for(OnQueueListener listener : listeners) {
                    listener.error(task.displayStatus, task.id, task.displayStatus, task.name);
                }

                return null;
            }
        } else {
            task.displayStatus = "Not a file we can install.";
            Log.d(TAG, task.displayStatus);
            task.status = InstallStatus.FAIL;
            // for each listener, send message, can be many items in queue
            for(OnQueueListener listener : listeners) {
                listener.error(task.displayStatus, task.id, task.displayStatus, task.name);
            }

            return null;
        }

        return path;
    }

    /**
     * With 3 files, Index 2 ends the task through callback and Index 0 goes on with Index 1.
     */
    private void NextTask(InstallTask task, Callback callback, int Index){
        // next/finish
        if(Index == task.files.size()-1){
            // no next files to download/install so collapse queue item set to done and skip to next
            callback.done(null);
        } else {
            InstallFileRecursive(task, callback, Index+1);
        }
    }

    private void AttemptUninstallAndInstall(String display, final InstallTask task, final Callback callback, final int Index, String title, final InstallFile file){
        String localPackageName = ParsePackage(display);
        if (localPackageName != null){
            task.environmentPackageName = localPackageName;
        }
    }

    private String ParsePackage(String display){
        String PACKAGE_NAME_REGEX = "([A-Za-z]*[A-Za-z\\d_]*\\.)+[A-Za-z][A-Za-z\\d_]*";
        Pattern p = Pattern.compile(PACKAGE_NAME_REGEX);
        Matcher m = p.matcher(display);
        while(m.find()) {
            return m.group(0);
        }
        return null;
    }

    /**
     * Uses equals through contains, so adding the same listener twice keeps one entry.
     */
    public void AddListener(OnQueueListener listener) {
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    public void RemoveListener(OnQueueListener listener){
        if(listeners.contains(listener)){
            listeners.remove(listener);
        }
    }

    /**
     * Builds a Volley queue with a 1 MiB (1,048,576-byte) disk cache in the app cache directory
     * and a HurlStack network. start() launches the dispatcher threads; with this constructor,
     * responses are delivered on the main thread.
     */
    private void SetupRequestQue(){
        final int DISK_CACHE_SIZE = 1024 * 1024; // 1MB cap
        DiskBasedCache cache = new DiskBasedCache(getCacheDir(), DISK_CACHE_SIZE);
        BasicNetwork network = new BasicNetwork(new HurlStack());
        requestQueue = new RequestQueue(cache, network);
        requestQueue.start();
    }

    /**
     * Sets WAITING, then enqueues under the monitor and notifies, which wakes Loop if it is
     * waiting. This overload does not add the task to installTasks, so HasTask never sees it. The
     * count adds one for the running task.
     */
    public void Add(InstallTask task){
        task.status = InstallStatus.WAITING;
        task.displayStatus = "Waiting to install...";

        synchronized (queue){
            queue.add(task);
            queue.notify();
        }

        if(queueChangedListener != null){
            queueChangedListener.changed(this.queue.size()+1); // Add one for current task
        }
    }

    /**
     * Takes the last dot-separated part of the guessed file name, lowercased, so "Game.Data.OBB"
     * gives "obb". A name with no dot makes the whole name the extension, which, like any unknown
     * value, falls through to APK.
     */
    public InstallFileType GetGithubFileType(InstallFile file){
        String ext = "";
        String name = URLUtil.guessFileName(file.url, null, null);
        String[] splits = name.split("\\.");
        if(splits.length > 0){
            ext = splits[splits.length-1].toLowerCase();
        }

        Log.d(TAG, "Ext typo for  " + name + " is " + ext);

        switch (ext){
            case "obb":
                return InstallFileType.OBB;
            case "zip":
                return InstallFileType.ZIP;
            case "apk":
            default:
                return InstallFileType.APK;
        }
    }

    /**
     * Only tasks marked initialized are compared; a task whose data lacks apps_id makes getInt
     * throw, and the exception goes to the caller.
     */
    boolean HasTask(int appsId) throws JSONException{
        for (InstallTask task : installTasks) {
            if(task.initialized){
                if(task.data.getInt("apps_id") == appsId){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The task enters installTasks at once but joins the queue only after its files are known. The
     * Volley response arrives on the main thread, and each failure path goes through Fail, which
     * removes the task and reports to the caller.
     */
    public void Add(String environment, OnResponseListener listener){
        final InstallTask task = new InstallTask();
        task.id = UUID.randomUUID().toString();
        task.name = "Retrieving...";
        task.status = InstallStatus.RETRIEVING;

        // Queued once its files are known, so the worker never takes it while it is retrieving.
        installTasks.add(task);

        GetAppDownloadUrls(environment, new OnAPIRequestComplete() {
            // A lookup that fails takes its task off the install list and tells the caller.
            void Fail(String error){
                installTasks.remove(task);
                listener.error(error);
            }

            @Override
            public void done(JSONObject responseBody) {
                // Removed from the list while retrieving: not queued.
                if(!installTasks.contains(task)) return;

                if(responseBody == null){
                    Fail("Could not get the app, please try again...");
                    return;
                }

                try {
                    JSONArray apps = responseBody.getJSONArray("apps");

                    if(apps.length() < 1){
                        Fail("No app to install...");
                        return;
                    }

                    // Only the first app in the response is used; its apps_id is checked against
                    // tasks already in the list.
                    int appsId = apps.getJSONObject(0).getInt("apps_id");

                    if(HasTask(appsId)) {
                        Fail("App already in the install list...");
                        return;
                    }

                    task.status = InstallStatus.WAITING;

                    task.data = apps.getJSONObject(0);
                    task.name = task.data.getString("name");

                    // Entries with any other provider value are skipped. Release links are typed
                    // by file extension, and the other two by their provider value.
                    JSONArray provider_urls = task.data.getJSONArray("urls");
                    for (int i = 0; i < provider_urls.length(); i++) {
                        String provider = provider_urls.getJSONObject(i).getString("provider");

                        if(!(provider.equals("APK")
                            || provider.equals("OBB")
                                || provider.equals("Github Release")
                        )){
                            continue;
                        }

                        InstallFile file = new InstallFile();
                        file.url = provider_urls.getJSONObject(i).getString("link_url");
                        file.type = provider.equals("Github Release") ? GetGithubFileType(file) :
                                provider.equals("APK") ? InstallFileType.APK :
                                        provider.equals("OBB") ? InstallFileType.OBB :
                                                InstallFileType.ZIP;

                        task.files.add(file);
                    }

                    if(task.files.isEmpty()){
                        Fail("No file to install...");
                        return;
                    }

                    // The caller is told of success before the task is queued.
                    listener.done("Added " + task.name + " to the install list!");

                    synchronized (queue){
                        queue.add(task);
                        queue.notify();
                    }

                    if(queueChangedListener != null){
                        // The +1 counts the task the worker is running.
                        queueChangedListener.changed(queue.size()+1);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Fail("The app's details are incomplete...");
                }
            }
        });
    }

    private void GetAppDownloadUrls(String environment, final OnAPIRequestComplete callback) {
        String finalPath = Config.INSTANCE.getApiRoot() + "/install-from-key";
        JSONObject body = new JSONObject();

        try {
            body.put("token", environment.split(Config.INSTANCE.getProtocol())[1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request's JSON argument is null; the body is supplied by the getBody override below.
        // A missing "data" object and a network error both reach the callback as null.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, finalPath, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            callback.done(response.getJSONObject("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.done(null);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.done(null);
            }
        }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Origin", Config.INSTANCE.getWebsiteRoot());
                headers.put("Accept", "application/json");
                return headers;
            }

            @Override
            public byte[] getBody() {
                try {
                    return body == null ? null : body.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body, "utf-8");
                    return null;
                }
            }
        };

        // Volley sends the request on its own threads; the listeners above run on the main thread.
        requestQueue.add(request);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    void InstallFile(InstallTask task, Callback callback, int Index, String title, InstallFile file){
    }

    boolean isConnectedHandler(InstallTask task, Callback callback){
        return true;
    }

}
