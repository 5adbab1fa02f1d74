/*
 * Runs one APK install at a time through phases saved in SharedPreferences, so an install can be
 * picked up again after the coordinator or the process is recreated. start validates the staged
 * file and records "preparing" or "permission_required", then hands prepareAndCommit to a bounded
 * worker. The worker writes the APK into an installer session, saves "prepared", commits, and
 * moves to "installing". Install results arrive as a RESULT_ACTION broadcast that makes
 * refreshAndEmit re-read the saved record. Every change is written while holding lock and then
 * AngularApkInstallProtocol.stateLock, is mirrored into current, and is passed to onStatus outside
 * both locks.
 */
package quest.side.vr

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor

/**
 * onStatus receives each status this class emits. releaseTransientSource gets a sourceId once its
 * status allows a release, and its Boolean result decides whether the releaseSourceOnTerminal flag
 * is cleared.
 */
internal class AngularApkInstallCoordinator(
    context: Context,
    private val onStatus: (AngularApkInstallStatus) -> Unit,
    private val releaseTransientSource: (String) -> Boolean,
) {
    /**
     * Handle shared by the caller's thread and the worker thread. cancelled and sessionId are
     * volatile because cancel, onSessionCreated and fail read or write them from different
     * threads. publishProgress compares active to this handle by identity, so a stale handle never
     * matches a newer one.
     */
    private data class ActiveInstall(
        val operationId: String,
        val sourceId: String,
        @Volatile var cancelled: Boolean = false,
        @Volatile var sessionId: Int = AngularApkInstallProtocol.NO_SESSION,
    )

    private val appContext = context.applicationContext
    internal val prefs: SharedPreferences =
        appContext.getSharedPreferences(AngularApkInstallProtocol.PREFS_NAME, Context.MODE_PRIVATE)
    private val packageInstaller = AngularPackageInstaller(appContext)
    private val worker = newBoundedAngularBridgeWorker("MelreDorApkInstall")
    internal val lock = Any()
    /**
     * Guarded by lock. It is set only when start launches a preparation and cleared on each
     * terminal transition made here.
     */
    private var active: ActiveInstall? = null
    @Volatile private var destroyed = false
    /**
     * Guarded by lock. It holds the time of the last progress emission and is used for throttling.
     */
    private var lastProgressAt = 0L
    /**
     * The broadcast carries no status of its own. It only triggers a re-read of the saved record.
     */
    private val resultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == AngularApkInstallProtocol.RESULT_ACTION) refreshAndEmit()
        }
    }

    /**
     * In-memory mirror of the latest saved or observed status. Progress updates change only this
     * field, never prefs.
     */
    internal var current: AngularApkInstallStatus? = null

    /**
     * The order matters. restoreState fills current before resumePreparedIfNeeded reads it, and
     * the release runs last so a restored terminal record can free its source.
     */
    init {
        current = restoreState()
        registerResultReceiver()
        resumePreparedIfNeeded()
        releaseTransientSourceIfSafe()
    }

    fun canInstallPackages(): Boolean = appContext.packageManager.canRequestPackageInstalls()

    /**
     * Returns false when permission is already granted. Otherwise it returns the router's launch
     * result.
     */
    fun requestInstallPermission(): Boolean {
        if (canInstallPackages()) return false
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${appContext.packageName}"),
        )
        return AngularSystemUiRouter.launch(
            appContext,
            intent,
        ) { error ->
            Log.w(TAG, "Could not open MelreDor's APK install permission screen", error)
        }
    }

    fun start(
        operationId: String,
        descriptor: AngularImportDescriptor,
        releaseSourceOnTerminal: Boolean = false,
    ): AngularApkInstallStatus {
        AngularImportPolicy.requireOperationId(operationId)
        AngularImportPolicy.requireSourceId(descriptor.sourceId)
        require(descriptor.kind == AngularImportKind.Apk) { "Only APK imports can be installed." }
        // A staging file whose on-disk length differs from sizeBytes is rejected before any state
        // is touched. For example, 4096 bytes on disk against an expected 8192 is rejected.
        require(descriptor.file.isFile && descriptor.file.length() == descriptor.sizeBytes) {
            "APK staging is missing or incomplete."
        }

        // lock is always taken before stateLock throughout this class. The saved record read here
        // also refreshes current.
        val (operation, document) = synchronized(lock) {
            val existing = synchronized(AngularApkInstallProtocol.stateLock) {
                AngularApkInstallProtocol.read(prefs)?.also { current = it }
            }
            // Only a terminal record or a permission block lets a new start through. An existing
            // "installing" record, for example, throws.
            if (
                existing != null &&
                !existing.isTerminal &&
                existing.phase != "permission_required"
            ) {
                throw IllegalArgumentException("Another APK installation is already active.")
            }
            // A permission-blocked record may only be retried with the same operation and source.
            // A terminal record may be replaced by any new start.
            if (
                existing?.phase == "permission_required" &&
                (existing.operationId != operationId || existing.sourceId != descriptor.sourceId)
            ) {
                throw IllegalArgumentException(
                    "The permission-blocked APK installation must be resumed with its original operation and source."
                )
            }
            val next: AngularApkInstallStatus
            val started: ActiveInstall?
            when {
                // Without permission no ActiveInstall is created and no worker runs. The saved
                // record waits for start to be called again after the user grants access.
                !canInstallPackages() -> {
                    next = AngularApkInstallStatus(
                        operationId = operationId,
                        sourceId = descriptor.sourceId,
                        phase = "permission_required",
                        bytesTransferred = 0,
                        bytesTotal = descriptor.sizeBytes,
                        errorCode = "install_permission_required",
                        errorMessage =
                            "Allow MelreDor to install unknown apps, then try again.",
                        releaseSourceOnTerminal = releaseSourceOnTerminal,
                    )
                    started = null
                }
                else -> {
                    next = AngularApkInstallStatus(
                        operationId = operationId,
                        sourceId = descriptor.sourceId,
                        phase = "preparing",
                        bytesTransferred = 0,
                        bytesTotal = descriptor.sizeBytes,
                        releaseSourceOnTerminal = releaseSourceOnTerminal,
                    )
                    started = ActiveInstall(operationId, descriptor.sourceId)
                    active = started
                    // Clears a leftover cancel marker from an earlier attempt with the same
                    // operationId. Otherwise the new worker's isCancelled check would stop it
                    // immediately.
                    PROCESS_CANCELLED.remove(operationId)
                }
            }
            persistLocked(next)
            Pair(started, next)
        }
        onStatus(document)

        operation?.let { install ->
            PROCESS_PREPARING += install.operationId
            try {
                worker.execute { prepareAndCommit(install, descriptor) }
            } catch (_: RejectedExecutionException) {
                PROCESS_PREPARING -= install.operationId
                fail(
                    install,
                    "installer_busy",
                    "The APK installer is busy. Try again in a moment.",
                )
            }
        }
        // Re-reads the record because the worker may already have moved it forward. Falls back to
        // document if the record now belongs to another operation.
        return status(operationId) ?: document
    }

    /**
     * Returns false when there is no record, it belongs to another operation, or it is already
     * terminal. The process-wide set is updated as well as the handle, so a worker started by
     * another instance still sees the cancel.
     */
    fun cancel(operationId: String): Boolean {
        AngularImportPolicy.requireOperationId(operationId)
        val (sessionId, status) = synchronized(lock) {
            synchronized(AngularApkInstallProtocol.stateLock) {
                val existing = AngularApkInstallProtocol.read(prefs) ?: return false
                if (existing.operationId != operationId || existing.isTerminal) return false
                active?.takeIf { it.operationId == operationId }?.cancelled = true
                PROCESS_CANCELLED += operationId
                val cancelled = existing.copy(
                    phase = "cancelled",
                    errorCode = "install_cancelled",
                    errorMessage = "APK installation was cancelled.",
                )
                persistLocked(cancelled)
                active = null
                Pair(cancelled.sessionId, cancelled)
            }
        }
        // A sessionId of NO_SESSION means no session was recorded yet. The worker then finds the terminal
        // state in onSessionCreated and stops on its own.
        if (sessionId != AngularApkInstallProtocol.NO_SESSION) packageInstaller.abandon(sessionId)
        onStatus(status)
        // The record is now terminal, so a source marked for release can be freed.
        releaseTransientSourceIfSafe()
        return true
    }

    /**
     * Refreshes current from prefs first. A null operationId matches any record, while a
     * mismatched id yields null.
     */
    fun status(operationId: String? = null): AngularApkInstallStatus? =
        synchronized(lock) {
            synchronized(AngularApkInstallProtocol.stateLock) {
                AngularApkInstallProtocol.read(prefs)?.let { current = it }
            }
            current?.takeIf { operationId == null || it.operationId == operationId }
        }
    /**
     * Checks only the cached current and does not re-read prefs.
     */
    fun isPreparingSource(sourceId: String): Boolean =
        synchronized(lock) {
            current?.let { it.sourceId == sourceId && it.phase == "preparing" } == true
        }

    fun onResume() = refreshAndEmit()

    /**
     * The destroyed flag makes repeated calls harmless. runCatching absorbs the exception
     * unregisterReceiver throws for a receiver that is not registered.
     */
    fun destroy() {
        if (destroyed) return
        destroyed = true
        runCatching { appContext.unregisterReceiver(resultReceiver) }
        worker.shutdown()
    }

    private fun prepareAndCommit(installState: ActiveInstall, descriptor: AngularImportDescriptor) {
        // Declared outside the try block so the failure path can record the package name if it was
        // read.
        var packageName: String? = null
        try {
            // getPackageArchiveInfo returns null for a file it cannot parse. That becomes an
            // IllegalArgumentException whose message is shown to the user.
            val archiveInfo =
                appContext.packageManager.getPackageArchiveInfo(descriptor.file.absolutePath, 0)
                    ?: throw IllegalArgumentException("This file is not a valid installable APK.")
            packageName = archiveInfo.packageName.takeIf(String::isNotBlank)
                ?: throw IllegalArgumentException("This APK does not declare a package name.")
            // force skips the throttle so this first 0-byte update, which carries the package
            // name, is always emitted.
            publishProgress(installState, descriptor.sizeBytes, 0L, packageName, force = true)

            val sessionId = packageInstaller.prepare(
                apk = descriptor.file,
                expectedPackageName = packageName,
                isCancelled = {
                    installState.cancelled ||
                        installState.operationId in PROCESS_CANCELLED ||
                        Thread.currentThread().isInterrupted
                },
                onSessionCreated = { id ->
                    installState.sessionId = id
                    synchronized(lock) {
                        // The session id is saved as soon as it exists so that cancel or a restart
                        // can abandon it. If the record was cancelled or replaced in the meantime,
                        // the handle is flagged and isCancelled stops the copy.
                        synchronized(AngularApkInstallProtocol.stateLock) {
                            val existing = AngularApkInstallProtocol.read(prefs)
                            if (
                                existing != null &&
                                existing.operationId == installState.operationId &&
                                !existing.isTerminal &&
                                installState.operationId !in PROCESS_CANCELLED
                            ) {
                                persistLocked(existing.copy(packageName = packageName, sessionId = id))
                            } else {
                                existing?.let { current = it }
                                installState.cancelled = true
                            }
                        }
                    }
                },
            ) { written, total ->
                publishProgress(installState, total, written, packageName)
            }
            installState.sessionId = sessionId

            // Re-checks the record after the copy, because a cancel may have landed while bytes
            // were being written. A null result leads to the session being abandoned below.
            val prepared = synchronized(lock) {
                synchronized(AngularApkInstallProtocol.stateLock) {
                    val existing = AngularApkInstallProtocol.read(prefs)
                    if (
                        installState.cancelled ||
                        installState.operationId in PROCESS_CANCELLED ||
                        existing == null ||
                        existing.operationId != installState.operationId ||
                        existing.isTerminal
                    ) {
                        existing?.let { current = it }
                        null
                    } else {
                        // "prepared" is saved before commit. If the process dies between the two
                        // steps, resumePreparedIfNeeded commits on the next start.
                        val next = existing.copy(
                            phase = "prepared",
                            bytesTransferred = descriptor.sizeBytes,
                            packageName = packageName,
                            sessionId = sessionId,
                            errorCode = null,
                            errorMessage = null,
                        )
                        persistLocked(next)
                        next
                    }
                }
            }
            if (prepared != null) {
                try {
                    packageInstaller.commit(
                        sessionId,
                        AngularApkInstallReceiver::class.java,
                        AngularApkInstallProtocol.CALLBACK_ACTION,
                    )
                } catch (error: Exception) {
                    // A session that was already sealed has been handed to the system installer.
                    if (!packageInstaller.isSealed(sessionId)) throw error
                }
                // Moves to "installing" only while the record still names this session and is
                // "prepared". The result broadcast may already have moved it further, in which
                // case only current is refreshed.
                val installing = synchronized(lock) {
                    synchronized(AngularApkInstallProtocol.stateLock) {
                        val existing = AngularApkInstallProtocol.read(prefs)
                        if (
                            existing?.operationId == installState.operationId &&
                            existing.sessionId == sessionId &&
                            existing.phase == "prepared"
                        ) {
                            existing.copy(phase = "installing").also { persistLocked(it) }
                        } else {
                            existing?.also { current = it }
                        }
                    }
                }
                if (installing?.phase == "installing") onStatus(installing)
                // Once the session is committed, the staged source is no longer needed, so
                // "installing" also allows a release.
                releaseTransientSourceIfSafe(includeInstalling = true)
            } else {
                packageInstaller.abandon(sessionId)
            }
        } catch (_: CancellationException) {
            markCancelledIfTracked(installState)
        } catch (error: Exception) {
            Log.w(TAG, "Could not prepare or commit APK installation", error)
            // IllegalArgumentException messages come from the validation above and are shown as
            // they are. Any other error gets a generic message.
            val message = if (error is IllegalArgumentException) {
                error.message ?: "This file is not a valid installable APK."
            } else {
                "Android could not prepare this APK for installation. Please try again."
            }
            fail(
                installState,
                "install_prepare_failed",
                message,
                packageName = packageName,
            )
        } finally {
            // Runs on every exit path, so neither set keeps this operation after the worker
            // finishes.
            PROCESS_PREPARING -= installState.operationId
            PROCESS_CANCELLED -= installState.operationId
        }
    }

    /**
     * Updates only current and onStatus. Nothing is written to prefs, so saved progress moves only
     * at phase changes.
     */
    private fun publishProgress(
        installState: ActiveInstall,
        totalBytes: Long,
        bytesWritten: Long,
        packageName: String?,
        force: Boolean = false,
    ) {
        val now = System.currentTimeMillis()
        val document = synchronized(lock) {
            val existing = current ?: return
            // Drops updates from a handle that is no longer active, a record that is terminal or
            // replaced, or a cancelled handle.
            if (
                active !== installState ||
                    existing.operationId != installState.operationId ||
                    existing.isTerminal ||
                    installState.cancelled
            ) {
                return
            }
            // Throttling example: with updates at 1000 ms and 1050 ms and the total not yet
            // reached, the second is dropped. An update where bytesWritten reaches totalBytes
            // always passes.
            if (!force && bytesWritten < totalBytes &&
                now - lastProgressAt < PROGRESS_INTERVAL_MS
            ) {
                return
            }
            lastProgressAt = now
            // coerceIn caps the reported bytes. For example, 9000 written against a total of 8192
            // is reported as 8192.
            existing.copy(
                bytesTransferred = bytesWritten.coerceIn(0L, totalBytes),
                bytesTotal = totalBytes,
                packageName = packageName,
            ).also { current = it }
        }
        onStatus(document)
    }

    /**
     * Does nothing if cancel or another path already made the record terminal.
     */
    private fun markCancelledIfTracked(installState: ActiveInstall) {
        val status = synchronized(lock) {
            synchronized(AngularApkInstallProtocol.stateLock) {
                val existing = AngularApkInstallProtocol.read(prefs) ?: return
                if (existing.operationId != installState.operationId || existing.isTerminal) return
                val cancelled = existing.copy(
                    phase = "cancelled",
                    errorCode = "install_cancelled",
                    errorMessage = "APK installation was cancelled.",
                )
                persistLocked(cancelled)
                active = null
                cancelled
            }
        }
        onStatus(status)
        releaseTransientSourceIfSafe()
    }

    private fun fail(
        installState: ActiveInstall,
        code: String,
        message: String,
        packageName: String? = null,
    ) {
        val status = synchronized(lock) {
            synchronized(AngularApkInstallProtocol.stateLock) {
                val existing = AngularApkInstallProtocol.read(prefs) ?: return
                if (existing.operationId != installState.operationId || existing.isTerminal) return
                // The session is abandoned only once one was recorded. This runs inside both
                // locks, before the failed record is saved.
                if (installState.sessionId != AngularApkInstallProtocol.NO_SESSION) packageInstaller.abandon(installState.sessionId)
                val failed = existing.copy(
                    phase = "failed",
                    packageName = packageName ?: existing.packageName,
                    errorCode = code,
                    errorMessage = message.take(MAX_ERROR_LENGTH),
                )
                persistLocked(failed)
                active = null
                failed
            }
        }
        onStatus(status)
        releaseTransientSourceIfSafe()
    }

    /**
     * Decides whether the saved record still describes running work, or is left over from a worker
     * or session that is gone.
     */
    private fun restoreState(): AngularApkInstallStatus? {
        val read = synchronized(AngularApkInstallProtocol.stateLock) {
            AngularApkInstallProtocol.read(prefs)
        } ?: return null
        // "preparing" counts as live only while some instance in this process is still preparing
        // that operation. A later phase counts as live only while its installer session is still
        // active.
        val live = read.isTerminal ||
            read.phase == "permission_required" ||
            (read.phase == "preparing" &&
                read.operationId in PROCESS_PREPARING) ||
            (read.phase == "prepared" &&
                read.sessionId != AngularApkInstallProtocol.NO_SESSION &&
                packageInstaller.isActive(read.sessionId)) ||
            (read.phase != "preparing" &&
                read.sessionId != AngularApkInstallProtocol.NO_SESSION &&
                packageInstaller.isActive(read.sessionId))
        if (live) return read
        // A committed or prepared phase whose session vanished is converted by afterMissingSession
        // instead of being marked interrupted.
        if (read.phase in setOf(
                "prepared",
                "installing",
                "pending_user_action",
            )
        ) {
            return persistRecoveryIfUnchanged(read, AngularApkInstallProtocol.afterMissingSession(read))
        }
        // Reached by a non-terminal record that is not live, such as "preparing" with no worker
        // left. It is marked cancelled with install_interrupted.
        if (read.sessionId != AngularApkInstallProtocol.NO_SESSION) packageInstaller.abandon(read.sessionId)
        val recovered = read.copy(
            phase = "cancelled",
            errorCode = "install_interrupted",
            errorMessage = "APK installation was interrupted. Please try again.",
        )
        return persistRecoveryIfUnchanged(read, recovered)
    }

    /**
     * Compare-and-set under stateLock, because restoreState reads without lock. If another writer
     * changed the record, theirs wins. If the record vanished, recovered is returned without being
     * written.
     */
    private fun persistRecoveryIfUnchanged(
        observed: AngularApkInstallStatus,
        recovered: AngularApkInstallStatus,
    ): AngularApkInstallStatus =
        synchronized(AngularApkInstallProtocol.stateLock) {
            val fresh = AngularApkInstallProtocol.read(prefs)
            if (fresh != observed) {
                fresh ?: recovered
            } else {
                AngularApkInstallProtocol.write(prefs, recovered)
                recovered
            }
        }

    /**
     * Finishes an install whose process stopped after "prepared" was saved but possibly before the
     * commit.
     */
    private fun resumePreparedIfNeeded() {
        val prepared = synchronized(lock) {
            current?.takeIf { it.phase == "prepared" }
        } ?: return
        try {
            // The session is gone, so refreshAndEmit rewrites the record through
            // afterMissingSession.
            if (!packageInstaller.isActive(prepared.sessionId)) {
                refreshAndEmit()
                return
            }
            // A sealed session has already been handed to the system installer, so it is not
            // committed twice.
            if (!packageInstaller.isSealed(prepared.sessionId)) {
                packageInstaller.commit(
                    prepared.sessionId,
                    AngularApkInstallReceiver::class.java,
                    AngularApkInstallProtocol.CALLBACK_ACTION,
                )
            }
            // Promotes the record only if it is still "prepared" for this operation. Otherwise
            // current just takes the newer record.
            synchronized(lock) {
                synchronized(AngularApkInstallProtocol.stateLock) {
                    val existing = AngularApkInstallProtocol.read(prefs)
                    if (existing?.operationId == prepared.operationId &&
                        existing.phase == "prepared"
                    ) {
                        persistLocked(
                            existing.copy(phase = "installing")
                        )
                    } else {
                        existing?.let { current = it }
                    }
                }
            }
            releaseTransientSourceIfSafe(includeInstalling = true)
        } catch (error: Exception) {
            Log.w(TAG, "Could not resume prepared APK session", error)
            // A temporary handle carrying the saved sessionId lets fail abandon that session.
            fail(
                ActiveInstall(prepared.operationId, prepared.sourceId, sessionId = prepared.sessionId),
                "install_prepare_failed",
                "Android could not resume this APK installation.",
            )
        }
    }

    /**
     * Called by the result broadcast and by onResume. It reconciles the saved record with the
     * installer's live sessions.
     */
    private fun refreshAndEmit() {
        val document = synchronized(lock) {
            synchronized(AngularApkInstallProtocol.stateLock) {
                val existing = AngularApkInstallProtocol.read(prefs) ?: return
                // These states are kept as saved. Any other non-terminal record with no active
                // session is treated as having lost its session.
                val observed = if (
                    existing.isTerminal ||
                    existing.phase == "permission_required" ||
                    existing.phase == "preparing" ||
                    (existing.sessionId != AngularApkInstallProtocol.NO_SESSION && packageInstaller.isActive(existing.sessionId))
                ) {
                    existing
                } else {
                    val fresh = AngularApkInstallProtocol.read(prefs) ?: return
                    if (fresh != existing) {
                        fresh
                    } else {
                        // The record's session is no longer active, so it is rewritten through
                        // afterMissingSession.
                        val missing = AngularApkInstallProtocol.afterMissingSession(fresh)
                        AngularApkInstallProtocol.write(prefs, missing)
                        missing
                    }
                }
                current = observed
                if (observed.isTerminal) active = null
                observed
            }
        }
        releaseTransientSourceIfSafe()
        // status() re-reads because the release step may have cleared releaseSourceOnTerminal.
        onStatus(status() ?: document)
    }

    /**
     * Frees the staged source at most once per operation. includeInstalling is passed only right
     * after a successful commit.
     */
    private fun releaseTransientSourceIfSafe(includeInstalling: Boolean = false) {
        val snapshot = synchronized(lock) {
            current?.takeIf {
                it.releaseSourceOnTerminal &&
                    (
                        it.isTerminal ||
                            it.phase == "pending_user_action" ||
                            (includeInstalling &&
                                it.phase == "installing")
                        )
            }
        } ?: return
        // The callback runs outside the locks. A false result leaves the flag set, so a later call
        // tries again.
        if (!releaseTransientSource(snapshot.sourceId)) return
        synchronized(lock) {
            synchronized(AngularApkInstallProtocol.stateLock) {
                AngularApkInstallProtocol.read(prefs)?.let { existing ->
                    if (existing.operationId == snapshot.operationId && existing.releaseSourceOnTerminal) {
                        // Clearing the flag stops any later status from releasing the same source
                        // again.
                        persistLocked(existing.copy(releaseSourceOnTerminal = false))
                    } else {
                        current = existing
                    }
                }
            }
        }
    }

    /**
     * Callers hold lock, which guards current. Taking stateLock again here is allowed because Java
     * monitors are reentrant.
     */
    internal fun persistLocked(status: AngularApkInstallStatus) {
        synchronized(AngularApkInstallProtocol.stateLock) {
            AngularApkInstallProtocol.write(prefs, status)
        }
        current = status
    }
    private fun registerResultReceiver() {
        val filter = IntentFilter(AngularApkInstallProtocol.RESULT_ACTION)
        // RECEIVER_NOT_EXPORTED exists from API 33, so older releases use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(resultReceiver, filter)
        }
    }

    companion object {
        private const val TAG = "MelreDorApkInstall"
        private const val PROGRESS_INTERVAL_MS = 100L
        private const val MAX_ERROR_LENGTH = 2048
        /**
         * These sets are shared by all instances in the process and lost when the process dies.
         * restoreState relies on that difference to tell a queued or running preparation from an
         * interrupted one.
         */
        private val PROCESS_PREPARING = ConcurrentHashMap.newKeySet<String>()
        private val PROCESS_CANCELLED = ConcurrentHashMap.newKeySet<String>()
    }
}
