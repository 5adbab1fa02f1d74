/*
 * Wraps the platform PackageInstaller in a two-step install. prepare creates a full-install
 * session, streams the APK into it while reporting progress and checking for cancellation, and
 * returns the session id. commit then takes that id and sends the install result to the given
 * receiver through a PendingIntent. isActive, isSealed and abandon query or discard a session by
 * id. No session state is kept here, so the caller must hold the id between steps.
 */
package quest.side.vr

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

class AngularPackageInstaller(
    private val context: Context
) {

    @Throws(IOException::class)
    fun prepare(
        apk: File,
        expectedPackageName: String? = null,
        isCancelled: () -> Boolean = { false },
        onSessionCreated: (Int) -> Unit = {},
        onProgress: (transferredBytes: Long, totalBytes: Long) -> Unit = { _, _ -> }
    ): Int {
        // Fails with IllegalArgumentException before any session exists, so there is nothing to
        // abandon yet.
        require(apk.isFile && apk.length() > 0L) { "APK file is missing or empty" }
        if (isCancelled()) throw CancellationException("APK installation was cancelled")
        val totalBytes = apk.length()
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        ).apply {
            expectedPackageName?.let(::setAppPackageName)
            setSize(totalBytes)
            // From Android 12 on, this asks the system to always show the user a confirmation
            // prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                )
            }
        }

        val sessionId = installer.createSession(params)
        return try {
            // Runs inside the try, so the session is abandoned if this callback throws.
            onSessionCreated(sessionId)
            installer.openSession(sessionId).use { session ->
                apk.inputStream().use { source ->
                    session.openWrite("base.apk", 0L, totalBytes).use { output ->
                        val buffer = ByteArray(COPY_BUFFER_BYTES)
                        var copiedBytes = 0L
                        // Reports a starting point before the first read, for example 0 of
                        // 5000000.
                        onProgress(0L, totalBytes)
                        // Only leaves the loop at end of file; a cancel request aborts right away.
                        while (true) {
                            if (isCancelled()) {
                                throw CancellationException("APK installation was cancelled")
                            }
                            val count = source.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            copiedBytes += count
                            onProgress(copiedBytes, totalBytes)
                        }
                        // The length was read once at the start. If the file measured 5000000
                        // bytes but only 4000000 are read, the install fails instead of committing
                        // a truncated APK.
                        if (copiedBytes != totalBytes) {
                            throw IllegalArgumentException(
                                "APK file changed while it was being prepared"
                            )
                        }
                        // This last check is the only one after the final read, so a cancel that
                        // arrives during the last write still aborts before fsync.
                        if (isCancelled()) {
                            throw CancellationException("APK installation was cancelled")
                        }
                        // Flushes the written bytes to storage before the session can be
                        // committed.
                        session.fsync(output)
                    }
                }
            }
            sessionId
        } catch (e: Exception) {
            // Any failure, including cancellation, abandons the session and then rethrows the
            // original exception.
            abandon(sessionId)
            throw e
        }
    }

    @Throws(IOException::class)
    fun commit(
        sessionId: Int,
        receiverClass: Class<out BroadcastReceiver>,
        callbackAction: String
    ) {
        val callback = Intent(context, receiverClass).setAction(callbackAction)
        // Android 12 and later require an explicit mutability flag. It is mutable so the system
        // can add the install status extras to the broadcast.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            0
        }
        // Using the session id as the request code gives each session its own PendingIntent, so
        // one commit does not replace another's callback.
        val result = PendingIntent.getBroadcast(context, sessionId, callback, flags)
        installer.openSession(sessionId).use { session ->
            session.commit(result.intentSender)
        }
    }

    /**
     * The platform returns null for a session that is unknown, abandoned or finished.
     */
    fun isActive(sessionId: Int): Boolean =
        installer.getSessionInfo(sessionId) != null

    /**
     * A session becomes sealed once it is committed; an unknown session gives false.
     */
    fun isSealed(sessionId: Int): Boolean =
        installer.getSessionInfo(sessionId)?.isSealed == true

    fun abandon(sessionId: Int) {
        // Errors are swallowed, so this can run from the catch block in prepare without hiding the
        // first exception.
        runCatching { installer.abandonSession(sessionId) }
    }

    private val installer: PackageInstaller
        get() = context.packageManager.packageInstaller

    private companion object {
        /**
         * Each read takes at most 262144 bytes.
         */
        const val COPY_BUFFER_BYTES = 256 * 1024
    }
}
