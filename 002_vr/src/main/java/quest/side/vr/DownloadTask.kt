/*
 * Downloads a URL to a local file on an AsyncTask background thread and reports start, progress,
 * errors and completion through an OnTransferListener. doInBackground sends any saved ETag as a
 * conditional request, checks free external storage against the server's length, copies the body
 * in 1 KB chunks, and stores the new ETag afterwards. hasServerTotal and count are written during
 * the transfer and read by onProgressUpdate.
 */
package quest.side.vr

import android.content.Context
import android.os.AsyncTask
import android.os.Environment
import android.os.StatFs
import android.util.Log
import quest.side.vr.models.OnTransferListener
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asynchronous download.
 * Downloads a file in background thread and send progress publications.
 */
class DownloadTask(private val context: Context, private val listener: OnTransferListener) : AsyncTask<String, Int, String>() {

    /**
     * Set in doInBackground once the response length is known, and true only for a positive
     * length; it is sent to the listener with each progress update.
     */
    private var hasServerTotal: Boolean = false
    private val TAG = "DownloadTask"
    /**
     * Byte count of the most recent read, set by the copy loop; progress updates report this chunk
     * size, not the running total.
     */
    private var count: Int = 0

    @Deprecated("Deprecated in Java")
    override fun onPreExecute() {
        super.onPreExecute()
        listener.start()
    }

    @Deprecated("Deprecated in Java")
    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        // A null first value is reported as 0 percent.
        listener.progress(values[0] ?: 0, hasServerTotal, count.toLong())
    }

    fun externalMemoryAvailable(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    /**
     * Compares the free bytes on primary external storage with filesize, and returns false when
     * that storage is not mounted. With 1000 free blocks of 4096 bytes there are 4,096,000 bytes
     * free, so a file of exactly that size is refused because the test is strict.
     */
    fun EnoughSpace(filesize: Long): Boolean {
        var result = false
        if (this.externalMemoryAvailable()) {
            val path = Environment.getExternalStorageDirectory()
            val stats = StatFs(path.path)
            val blockSize = stats.blockSizeLong
            val availableSpace = stats.availableBlocksLong * blockSize
            if (availableSpace > filesize) {
                result = true
            }
        }
        return result
    }


    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: String?): String? {
        // params[0] is the source URL and params[1] the destination path; missing parent
        // directories are created first.
        val destination = params[1]
        File(destination as String).parentFile.run { if (!exists()) { mkdirs() } }
        val etag_path = "$destination.etag"
        var etag: String? = null
        // A saved ETag is used only when both the file and its .etag file exist. An empty or
        // unreadable first line leaves etag null, which forces a full download.
        if (File(destination).exists() && File(etag_path).exists()) {
            var etagStream: InputStream? = null
            try {
                etagStream = FileInputStream(etag_path)
                val reader = BufferedReader(InputStreamReader(etagStream))
                etag = reader.readLine()
                if (etag !== null && etag.isEmpty()) {
                    etag = null
                }
            } catch (ex: Exception) {
                etag = null
            } finally {
                try {
                    etagStream?.close()
                } catch (ignored: IOException) {
                }
            }
        }
        var output: OutputStream? = null
        var input: InputStream? = null
        var connection: HttpURLConnection? = null

        try {
            val url = URL(params[0])
            connection = url.openConnection() as HttpURLConnection

            if (etag !== null) {
                Log.d(TAG, "Have an etag for this file")
                connection.setRequestProperty("If-None-Match", etag)
            }

            connection.connect();

            // The return still runs the finally block, so a 304 leaves the existing file untouched
            // and still calls listener.done.
            if (connection.responseCode == 304) {
                Log.d(TAG, "Server says content hasn't changed, using local copy")
                return null
            } else if (connection.responseCode != 200) {
                listener.error("Server returned HTTP " + connection.responseCode + " " +
                        connection.responseMessage)
                return null
            }

            // getContentLength gives -1 when the length is unknown or beyond Int range, so the
            // header is parsed as a Long instead. A missing or non-numeric header is caught and
            // leaves hasServerTotal false.
            var fileLength: Long = connection.contentLength.toLong()
            hasServerTotal = fileLength > 0
            if (!hasServerTotal) {
                try {
                    fileLength = connection.getHeaderField("content-length").toLong()
                    hasServerTotal = fileLength > 0
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Lack of space is raised as InterruptedException so that it reaches the same
            // Cancelled handler as a user cancel.
            if (hasServerTotal && !EnoughSpace(fileLength)) {
                connection.disconnect()
                throw InterruptedException()
            }
            input = connection.inputStream
            output = FileOutputStream(destination)
            val data = ByteArray(1024)
            var total: Long = 0
            var i = 0
            // Reads at most 1024 bytes per pass until end of stream, and checks for cancellation
            // before each chunk is written.
            while (input.read(data).also { count = it }  != -1) {
                if (isCancelled) {
                    listener.error("Download cancelled.")
                    throw InterruptedException()
                }
                total += count.toLong()
                // Progress goes out on reads 1, 101, 201 and so on. The Long product keeps total *
                // 100 from overflowing; 512,000 of 1,024,000 bytes gives 50.
                if (i++ % 100 == 0) {
                    publishProgress(((total * 100 / fileLength).toInt()))
                }
                output.write(data, 0, count)
            }
            try {
                output.close();
                input.close();
            } catch (ignored: IOException) {
            }
            // Nulling the streams stops the finally block from closing them a second time.
            output = null
            input = null
            // The ETag is kept only once the whole file is written, so a failed or cancelled
            // download is not taken for the server's copy.
            val etag_response = connection.getHeaderField("etag")
            if (etag_response !== null && etag_response.isNotEmpty()) {
                try {
                    val fd = File(etag_path)
                    fd.createNewFile()
                    OutputStreamWriter(FileOutputStream(fd))
                        .use { it.append(etag_response) }
                    Log.d(TAG, "Wrote etag")
                } catch (ex: IOException) {
                    Log.e(TAG, "Writing etag file failed " + ex)
                }
            }
        } catch (e: InterruptedException) {
            listener.error("Cancelled.")
        } catch (e: IOException) {
                // The EACCES substring in the exception text selects the permissions message; any
                // other failure gets the generic retry message.
                if (e.toString().contains("EACCES ")) {
                    listener.error("Permissions error, check app permissions...")
                } else {
                    listener.error("Download failed, please try again...")
                }
                Log.d(TAG, "Download" + e)
                e.printStackTrace()
        } catch (e: IllegalStateException) {
                if (e.toString().contains("EACCES ")) {
                    listener.error("Permissions error, check app permissions...")
                } else {
                    listener.error("Download failed, please try again...")
                }
                Log.d(TAG, "Download" + e)
                e.printStackTrace()
        } finally {
            try {
                output?.close()
                input?.close()
            } catch (ignored: IOException) {
            }
            if (connection != null) {
                connection.disconnect()
            }
            // Runs on every path that enters the try block, including success, 304, HTTP errors
            // and cancellation, so done follows any reported error.
            listener.done(null, 0)
        }
        return null
    }

    /**
     * doInBackground returns null on every path, so there is no result to handle here.
     */
    @Deprecated("Deprecated in Java")
    override fun onPostExecute(message: String?) {

    }

}
