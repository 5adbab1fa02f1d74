/*
 * Extracts APK and OBB files from a zip archive into a destination directory on an AsyncTask,
 * reporting to an OnUnzipListener. The caller passes the archive path as params[0] and the
 * destination as params[1]. onPreExecute calls listener.start first, and then doInBackground walks
 * the entries in order. It creates directory entries, rejects any entry that resolves outside the
 * destination, and streams matching files while reporting progress. Every outcome ends in
 * listener.done with an error string, or null on success, plus the paths it began writing; the
 * task result is always null.
 */
package quest.side.vr

import android.os.AsyncTask
import android.util.Log
import quest.side.vr.models.OnUnzipListener
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

@Suppress("DEPRECATION")
class UnzipTask(private val listener: OnUnzipListener)
    : AsyncTask<String, Int, String>()
{
    @Deprecated("Deprecated in Java")
    override fun onPreExecute() {
        super.onPreExecute()
        listener.start()
    }

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: String?): String? {
        val extractedFiles = ArrayList<String>()
        var zipInputStream: ZipInputStream? = null
        var output: BufferedOutputStream? = null
        try {
            Log.i(TAG, "Starting to unzip")
            zipInputStream = ZipInputStream(FileInputStream(params[0]))
            var entry: ZipEntry? = zipInputStream.nextEntry
            while (entry != null) {
                val name = entry.name
                Log.v(TAG, "Unzipping $name")
                if (entry.isDirectory) {
                    // Resolving the entry against the destination and comparing canonical paths
                    // turns names such as "../x" into real locations before the check.
                    if (!isInside(File(params[1]), File("${params[1]}/$name"))) {
                        throw IOException("Zip entry $name is outside the target directory")
                    }
                    _dirChecker("${params[1]}/$name")
                } else {
                    // split always returns at least one element, so a name without a dot yields
                    // the whole lowercased name; "Game.APK" yields "apk".
                    val extension = name.split(".").let {
                        if (it.isNotEmpty()) it[it.size - 1].lowercase(Locale.getDefault())
                        else ""
                    }

                    // Only APK and OBB files are extracted
                    if (extension == "apk" || extension == "obb") {
                        var target = File(params[1])
                        if (!target.exists()) {
                            target.mkdirs()
                        }
                        val baseDir = target
                        // Entry names may contain subfolders, but only the destination root is
                        // created above.
                        target = File(target.absolutePath, name)
                        if (!isInside(baseDir, target)) {
                            throw IOException("Zip entry $name is outside the target directory")
                        }
                        Log.d(TAG, "Extracting $name to ${target.absolutePath}")
                        // The path is recorded before any bytes are written, so a cancelled or
                        // failed run still reports a partly written file to listener.done.
                        Files.deleteIfExists(target.toPath())
                        extractedFiles.add(target.toString())
                        val fileOut = FileOutputStream(target)
                        output = BufferedOutputStream(fileOut)
                        var count = 0
                        val data = ByteArray(1024)
                        var total: Long = 0
                        Log.d(TAG, "File length for $name is ${entry.size}")
                        val length = entry.size
                        val startTime = System.currentTimeMillis()
                        // Progress is reported once every 100 chunks
                        var chunk = 0
                        // Reads up to 1024 bytes per pass; count holds the bytes actually read.
                        while (zipInputStream.read(data).also { count = it } != -1) {
                            if (!isCancelled) {
                                output.write(data, 0, count)
                                total += count.toLong()
                                // The post-increment fires on chunks 0, 100, 200 and so on, so the
                                // first chunk always reports.
                                if (chunk++ % 100 == 0) {
                                    // entry.size is -1 when the archive does not record it, giving
                                    // 0 percent; 51200 of 102400 bytes gives 50.
                                    val percent = if (length > -1) (total * 100f / length).toInt() else 0
                                    listener.progress(percent, when(extension){"apk" -> "APK file" else -> "OBB file"})
                                }
                            } else {
                                listener.error("Unzip cancelled.")
                                try {
                                    fileOut.close()
                                } catch (_: IOException) {}

                                // Caught below and turned into listener.done("Cancelled", ...),
                                // after the listener has already received error.
                                throw InterruptedException()
                            }
                        }
                        zipInputStream.closeEntry()
                        output.close()
                        fileOut.close()
                        zipInputStream.closeEntry()
                        Log.d(TAG, "Finished extracting $name to ${target.absolutePath} in ${(System.currentTimeMillis() - startTime)/1000} seconds")
                    }
                }
                entry = zipInputStream.nextEntry
            }
            zipInputStream.close()
            Log.i(TAG, "Finished unzip")
            listener.done(null, extractedFiles.toTypedArray())
        } catch (ie: InterruptedException) {
            listener.done("Cancelled", extractedFiles.toTypedArray())
        } catch (e: Exception) {
            Log.e(TAG, "Unzip Error", e)
            listener.done("Unzip Error: $e", extractedFiles.toTypedArray())
        } finally {
            // A cancelled or failed run closes what it opened.
            try {
                output?.close()
            } catch (_: IOException) {}
            try {
                zipInputStream?.close()
            } catch (_: IOException) {}
        }
        return null
    }

    /**
     * Path.startsWith compares whole name elements, so "/out2/a" is not inside "/out".
     */
    private fun isInside(base: File, target: File): Boolean {
        return target.canonicalFile.toPath().startsWith(base.canonicalFile.toPath())
    }

    /**
     * mkdirs also creates missing parents; an existing directory is left alone.
     */
    private fun _dirChecker(dir: String) {
        val f = File(dir)
        if (!f.isDirectory) {
            f.mkdirs()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(result: String?) {}

    companion object {
        private const val TAG = "UnzipTask"
    }
}
