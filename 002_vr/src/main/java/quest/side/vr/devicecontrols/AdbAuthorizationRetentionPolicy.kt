/*
 * Makes the global ADB allowed-connection-time setting never expire, and later undoes that change,
 * using a state file to record the value to put back. The companion entry points check the package
 * and the WRITE_SECURE_SETTINGS permission, then run one policy call under a shared lock, using
 * the real settings gateway and a state store in no-backup storage. prepare writes a PENDING
 * record holding the current setting, finalizeNeverExpire writes the never-expire value and marks
 * the record APPLIED, and reset puts the prior value back and deletes the record. Each settings
 * write is read back to confirm it. If the setting is found to differ from both the never-expire
 * value and the recorded prior value, the code treats it as changed by someone else and does not
 * overwrite it.
 */
package quest.side.vr.devicecontrols

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.nio.charset.StandardCharsets

/**
 * Returns Value when the file decodes. It returns Unavailable when decoding fails or reading
 * throws, so a corrupt file stops callers instead of looking like no state. A missing file is
 * Empty only when neither the base file nor the .bak file exists.
 */
fun readAtomicAdbAuthorizationRetentionState(stateFile: AtomicFile): AdbAuthorizationRetentionStateRead {
    val file = stateFile.baseFile
    // Path of the .bak sibling, checked below when reading reports the base file as missing.
    val backupFile = File(file.path + ".bak")
    return try {
        val encoded = String(
            stateFile.readFully(),
            StandardCharsets.UTF_8
        )
        AdbAuthorizationRetentionRecordCodec.decode(encoded)?.let(AdbAuthorizationRetentionStateRead::Value)
            ?: AdbAuthorizationRetentionStateRead.Unavailable
    } catch (e: FileNotFoundException) {
        // If a base or backup file still exists, the state is treated as unreadable rather than
        // absent, so callers do not start over and lose a recorded prior value.
        if (file.exists() || backupFile.exists()) {
            AdbAuthorizationRetentionStateRead.Unavailable
        } else {
            AdbAuthorizationRetentionStateRead.Empty
        }
    } catch (e: Exception) {
        AdbAuthorizationRetentionStateRead.Unavailable
    }
}

/**
 * The methods here are not synchronized. The companion wraps each call in applicationLock, so the
 * read-check-write sequences against the settings and the store do not interleave within this
 * process.
 */
internal class AdbAuthorizationRetentionPolicy(
    private val settings: AdbAuthorizationSettingsGateway,
    private val stateStore: AdbAuthorizationRetentionStateStore
) {
    /**
     * DEFAULT_EXPIRY_V1 undoes any change this code owns and reports DEFAULT. NEVER_EXPIRE_V1 only
     * records intent (or confirms the change is already in place) and leaves the actual settings
     * write to finalizeNeverExpire.
     */
    fun prepare(
        mode: AdbAuthorizationRetentionMode,
        serviceName: String
    ): AdbAuthorizationRetentionPreparationResult {
        return when (mode) {
            AdbAuthorizationRetentionMode.DEFAULT_EXPIRY_V1 ->
                when (val result = restoreOwnedChange()) {
                    // restoreOwnedChange also returns Applied when no record exists, so DEFAULT is
                    // reported even when there was nothing to undo.
                    AdbAuthorizationRetentionResult.Applied ->
                        AdbAuthorizationRetentionPreparationResult.Ready(
                            AdbAuthorizationRetentionPreparedState.DEFAULT
                        )
                    is AdbAuthorizationRetentionResult.Failed -> preparationFailed(result.reason)
                }
            AdbAuthorizationRetentionMode.NEVER_EXPIRE_V1 ->
                prepareNeverExpire(serviceName)
        }
    }

    /**
     * Needs an earlier prepare with the same service name. An Empty store gives
     * FINALIZE_NOT_PREPARED, and an unreadable store gives STATE_READ_FAILED.
     */
    fun finalizeNeverExpire(serviceName: String): AdbAuthorizationRetentionResult {
        val readRecord = stateStore.read()
        if (readRecord == AdbAuthorizationRetentionStateRead.Empty) {
            return failed(AdbAuthorizationRetentionFailure.FINALIZE_NOT_PREPARED)
        }
        if (readRecord !is AdbAuthorizationRetentionStateRead.Value) {
            return failed(AdbAuthorizationRetentionFailure.STATE_READ_FAILED)
        }

        var record = readRecord.record
        // A record decoded from the v1 format has no service name. prepareNeverExpire must rebind
        // it, because the codec cannot encode an unbound record.
        if (record.serviceName == null) {
            return failed(AdbAuthorizationRetentionFailure.LEGACY_STATE_REQUIRES_PREPARE)
        }
        if (record.serviceName != serviceName) {
            return failed(AdbAuthorizationRetentionFailure.FINALIZE_SERVICE_MISMATCH)
        }
        val currentSetting = readCurrentSetting()
            ?: return failed(AdbAuthorizationRetentionFailure.SETTINGS_READ_FAILED)

        return when (record.phase) {
            // The record is already APPLIED, so the setting must still hold the never-expire
            // value. Any other value means it was changed outside this code.
            AdbAuthorizationRetentionPhase.APPLIED ->
                if (isNeverExpire(currentSetting)) AdbAuthorizationRetentionResult.Applied
                else failed(AdbAuthorizationRetentionFailure.OWNERSHIP_CONFLICT)
            // If the setting is already never-expire (for example, an earlier finalize wrote it
            // but failed to update the record), only the record is updated. If it still equals the
            // recorded prior value, it is written now. Anything else is a conflict.
            AdbAuthorizationRetentionPhase.PENDING ->
                when {
                    isNeverExpire(currentSetting) -> markNeverExpireApplied(record)
                    matchesPrevious(currentSetting, record) -> writeNeverExpire(record)
                    else -> failed(AdbAuthorizationRetentionFailure.OWNERSHIP_CONFLICT)
                }
        }
    }

    /**
     * Undoes the owned change exactly as DEFAULT_EXPIRY_V1 preparation does.
     */
    fun reset(): AdbAuthorizationRetentionResult = restoreOwnedChange()

    private fun prepareNeverExpire(
        serviceName: String
    ): AdbAuthorizationRetentionPreparationResult {
        // An unreadable store fails here instead of being overwritten, so a recorded prior value
        // is never replaced by a blind write.
        val readRecord = stateStore.read()
        val existingRecord = when (readRecord) {
            AdbAuthorizationRetentionStateRead.Empty -> null
            is AdbAuthorizationRetentionStateRead.Value -> readRecord.record
            else -> return preparationFailed(AdbAuthorizationRetentionFailure.STATE_READ_FAILED)
        }
        val currentSetting = readCurrentSetting()
            ?: return preparationFailed(AdbAuthorizationRetentionFailure.SETTINGS_READ_FAILED)

        // The setting is never-expire but nothing here owns it, so no record is written. A later
        // reset then finds Empty and leaves the setting as it is.
        if (existingRecord == null && isNeverExpire(currentSetting)) {
            return AdbAuthorizationRetentionPreparationResult.Ready(
                AdbAuthorizationRetentionPreparedState.ALREADY_APPLIED
            )
        }

        // A new record captures the current setting as the value to restore later.
        val nextRecord = if (existingRecord == null) {
            pendingOwnedRecord(currentSetting, serviceName)
                ?: return preparationFailed(AdbAuthorizationRetentionFailure.SETTINGS_READ_FAILED)
        } else {
            when {
                // Marks the existing record APPLIED, keeping its service name or binding the given
                // one when the record is from v1. It writes only when the record actually changed.
                isNeverExpire(currentSetting) ->
                    return existingRecord.copy(
                        phase = AdbAuthorizationRetentionPhase.APPLIED,
                        serviceName = existingRecord.serviceName ?: serviceName
                    ).let { applied ->
                        if (existingRecord != applied && !stateStore.write(applied)) {
                            preparationFailed(AdbAuthorizationRetentionFailure.STATE_WRITE_FAILED)
                        } else {
                            AdbAuthorizationRetentionPreparationResult.Ready(
                                AdbAuthorizationRetentionPreparedState.ALREADY_APPLIED
                            )
                        }
                    }
                // The setting is neither never-expire nor the recorded prior value, so ownership
                // is in doubt and preparation stops.
                !matchesPrevious(currentSetting, existingRecord) ->
                    return preparationFailed(AdbAuthorizationRetentionFailure.OWNERSHIP_CONFLICT)
                else -> existingRecord.copy(
                    phase = AdbAuthorizationRetentionPhase.PENDING,
                    serviceName = serviceName
                )
            }
        }
        // Data class equality skips a redundant write when the record is already exactly PENDING
        // with this service name.
        if (existingRecord != nextRecord && !stateStore.write(nextRecord)) {
            return preparationFailed(AdbAuthorizationRetentionFailure.STATE_WRITE_FAILED)
        }
        return AdbAuthorizationRetentionPreparationResult.Ready(
            AdbAuthorizationRetentionPreparedState.PENDING
        )
    }

    /**
     * PlatformDefault becomes a null prior value, which means restoring will clear the setting. A
     * positive value is stored as is, for example 3600000 is restored as 3600000. Any other read
     * gives null, and the caller reports SETTINGS_READ_FAILED.
     */
    private fun pendingOwnedRecord(
        previousSetting: AdbAuthorizationSettingRead,
        serviceName: String
    ): AdbAuthorizationRetentionRecord? {
        if (previousSetting == AdbAuthorizationSettingRead.PlatformDefault) {
            return AdbAuthorizationRetentionRecord(
                AdbAuthorizationRetentionPhase.PENDING,
                null,
                serviceName
            )
        }
        val value = previousSetting as? AdbAuthorizationSettingRead.Value ?: return null
        // The record constructor requires a positive prior value, so zero is filtered out here
        // rather than letting the constructor throw.
        val restoreValue = value.allowedConnectionTimeMs.takeIf { it > 0L }
        return restoreValue?.let {
            AdbAuthorizationRetentionRecord(
                AdbAuthorizationRetentionPhase.PENDING,
                it,
                serviceName
            )
        }
    }

    /**
     * Reads the setting again just before writing, so a change made after finalizeNeverExpire's
     * own read is still caught as a conflict.
     */
    private fun writeNeverExpire(
        record: AdbAuthorizationRetentionRecord
    ): AdbAuthorizationRetentionResult {
        val currentSetting = readCurrentSetting()
            ?: return failed(AdbAuthorizationRetentionFailure.SETTINGS_READ_FAILED)
        if (isNeverExpire(currentSetting)) return markNeverExpireApplied(record)
        if (!matchesPrevious(currentSetting, record)) {
            return failed(AdbAuthorizationRetentionFailure.OWNERSHIP_CONFLICT)
        }
        if (!settings.writeAllowedConnectionTime(NEVER_EXPIRE_VALUE_MS)) {
            return failed(AdbAuthorizationRetentionFailure.SETTINGS_WRITE_FAILED)
        }

        // Reads the value back, because a write can report success while the stored value differs.
        val verifiedSetting = readCurrentSetting()
            ?: return failed(AdbAuthorizationRetentionFailure.SETTINGS_READBACK_FAILED)
        if (!isNeverExpire(verifiedSetting)) {
            return failed(AdbAuthorizationRetentionFailure.SETTINGS_READBACK_FAILED)
        }
        return markNeverExpireApplied(record)
    }

    /**
     * Leaves an APPLIED record untouched. If the write fails, the setting is already never-expire
     * while the record stays PENDING, and the next finalize resolves this through its never-expire
     * check.
     */
    private fun markNeverExpireApplied(
        record: AdbAuthorizationRetentionRecord
    ): AdbAuthorizationRetentionResult {
        if (record.phase == AdbAuthorizationRetentionPhase.APPLIED) {
            return AdbAuthorizationRetentionResult.Applied
        }
        val appliedRecord = record.copy(phase = AdbAuthorizationRetentionPhase.APPLIED)
        return if (stateStore.write(appliedRecord)) {
            AdbAuthorizationRetentionResult.Applied
        } else {
            failed(AdbAuthorizationRetentionFailure.STATE_WRITE_FAILED)
        }
    }

    /**
     * Empty means nothing is owned, so this succeeds. If the setting is never-expire, the prior
     * value is written back (or the setting is cleared when the prior value is null) and then
     * verified. In every other case the record is deleted and the setting is left as it is.
     */
    private fun restoreOwnedChange(): AdbAuthorizationRetentionResult {
        val readRecord = stateStore.read()
        if (readRecord == AdbAuthorizationRetentionStateRead.Empty) {
            return AdbAuthorizationRetentionResult.Applied
        }
        if (readRecord !is AdbAuthorizationRetentionStateRead.Value) {
            return failed(AdbAuthorizationRetentionFailure.STATE_READ_FAILED)
        }
        val record = readRecord.record

        val currentSetting = readCurrentSetting()
            ?: return failed(AdbAuthorizationRetentionFailure.SETTINGS_READ_FAILED)
        if (isNeverExpire(currentSetting)) {
            // Read again just before restoring the previous value.
            val latestSetting = readCurrentSetting()
                ?: return failed(AdbAuthorizationRetentionFailure.SETTINGS_READ_FAILED)
            // The setting changed between the two reads, so it is no longer ours to restore. Only
            // the record is dropped.
            if (!isNeverExpire(latestSetting)) return clearOwnedRecord()
            // A null prior value means the setting was unset, so it is cleared instead of written.
            // A non-null value goes through writeAllowedConnectionTime, whose Boolean result skips
            // the clear.
            val restored = record.previousAllowedConnectionTimeMs?.let {
                settings.writeAllowedConnectionTime(it)
            } ?: settings.clearAllowedConnectionTime()
            if (!restored) {
                return failed(AdbAuthorizationRetentionFailure.SETTINGS_WRITE_FAILED)
            }
            val verifiedSetting = readCurrentSetting()
                ?: return failed(AdbAuthorizationRetentionFailure.SETTINGS_READBACK_FAILED)
            // Verification uses the same rule as ownership: a null prior value must read back as
            // PlatformDefault, and any other prior value must read back as that exact Value.
            if (!matchesPrevious(verifiedSetting, record)) {
                return failed(AdbAuthorizationRetentionFailure.SETTINGS_READBACK_FAILED)
            }
        } else if (!matchesPrevious(currentSetting, record)) {
            return clearOwnedRecord()
        }
        return clearOwnedRecord()
    }

    /**
     * Reports Applied only when the store confirms that every state file is gone.
     */
    private fun clearOwnedRecord(): AdbAuthorizationRetentionResult =
        if (stateStore.clear()) {
            AdbAuthorizationRetentionResult.Applied
        } else {
            failed(AdbAuthorizationRetentionFailure.STATE_CLEAR_FAILED)
        }

    /**
     * Turns Unavailable into null, so each caller can fail with its own reason using an elvis
     * return.
     */
    private fun readCurrentSetting(): AdbAuthorizationSettingRead? {
        val setting = settings.readAllowedConnectionTime()
        return if (setting == AdbAuthorizationSettingRead.Unavailable) null else setting
    }

    /**
     * Only an explicitly stored value equal to NEVER_EXPIRE_VALUE_MS counts. PlatformDefault never
     * does.
     */
    private fun isNeverExpire(setting: AdbAuthorizationSettingRead): Boolean =
        setting is AdbAuthorizationSettingRead.Value &&
            setting.allowedConnectionTimeMs == NEVER_EXPIRE_VALUE_MS

    /**
     * A null prior value matches only PlatformDefault. A positive prior value matches only a Value
     * with exactly that number.
     */
    private fun matchesPrevious(
        setting: AdbAuthorizationSettingRead,
        record: AdbAuthorizationRetentionRecord
    ): Boolean = when (val previous = record.previousAllowedConnectionTimeMs) {
        null -> setting == AdbAuthorizationSettingRead.PlatformDefault
        else -> setting is AdbAuthorizationSettingRead.Value &&
            setting.allowedConnectionTimeMs == previous
    }

    private fun preparationFailed(
        reason: AdbAuthorizationRetentionFailure
    ): AdbAuthorizationRetentionPreparationResult =
        AdbAuthorizationRetentionPreparationResult.Failed(reason)

    private fun failed(
        reason: AdbAuthorizationRetentionFailure
    ): AdbAuthorizationRetentionResult = AdbAuthorizationRetentionResult.Failed(reason)

    companion object {
        // NEVER_EXPIRE_V1 is refused unless the app runs under the production application id. A
        // fresh policy is built for every call, so all state lives in the setting and the file.
        fun prepare(
            context: Context,
            mode: AdbAuthorizationRetentionMode,
            serviceName: String
        ): AdbAuthorizationRetentionPreparationResult {
            val applicationContext = context.applicationContext
            val packageName = applicationContext.packageName
            if (!isModeSupportedForPackage(mode, packageName)) {
                return AdbAuthorizationRetentionPreparationResult.Failed(
                    AdbAuthorizationRetentionFailure.UNSUPPORTED_PACKAGE
                )
            }
            if (applicationContext.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return AdbAuthorizationRetentionPreparationResult.Failed(
                    AdbAuthorizationRetentionFailure.PERMISSION_MISSING
                )
            }
            return synchronized(applicationLock) {
                createPolicy(applicationContext).prepare(mode, serviceName)
            }
        }

        fun finalizeNeverExpire(
            context: Context,
            serviceName: String
        ): AdbAuthorizationRetentionResult {
            val applicationContext = context.applicationContext
            // Unlike prepare, this refuses every non-production package, whatever mode was used to
            // prepare.
            if (applicationContext.packageName != DeviceControlPersistentStateLayout.PRODUCTION_APPLICATION_ID) {
                return AdbAuthorizationRetentionResult.Failed(
                    AdbAuthorizationRetentionFailure.UNSUPPORTED_PACKAGE
                )
            }
            if (applicationContext.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return AdbAuthorizationRetentionResult.Failed(
                    AdbAuthorizationRetentionFailure.PERMISSION_MISSING
                )
            }
            return synchronized(applicationLock) {
                createPolicy(applicationContext).finalizeNeverExpire(serviceName)
            }
        }

        // Only the permission is checked, so any package holding it can undo a leftover owned
        // change.
        fun reset(context: Context): AdbAuthorizationRetentionResult {
            val applicationContext = context.applicationContext
            if (applicationContext.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return AdbAuthorizationRetentionResult.Failed(
                    AdbAuthorizationRetentionFailure.PERMISSION_MISSING
                )
            }
            return synchronized(applicationLock) {
                createPolicy(applicationContext).reset()
            }
        }

        private fun createPolicy(context: Context): AdbAuthorizationRetentionPolicy =
            AdbAuthorizationRetentionPolicy(
                AndroidAdbAuthorizationSettingsGateway(context),
                NoBackupAdbAuthorizationRetentionStateStore(context)
            )

        // DEFAULT_EXPIRY_V1 is allowed in any package, and NEVER_EXPIRE_V1 only in the production
        // one.
        internal fun isModeSupportedForPackage(
            mode: AdbAuthorizationRetentionMode,
            packageName: String
        ): Boolean {
            return mode == AdbAuthorizationRetentionMode.DEFAULT_EXPIRY_V1 ||
                packageName == DeviceControlPersistentStateLayout.PRODUCTION_APPLICATION_ID
        }

        // Serializes entry points within this JVM only. Other processes or other writers of the
        // global setting are not blocked, which is why every step rechecks the setting.
        private val applicationLock = Any()

        private class AndroidAdbAuthorizationSettingsGateway(
            private val context: Context
        ) : AdbAuthorizationSettingsGateway {
            override fun readAllowedConnectionTime(): AdbAuthorizationSettingRead =
                try {
                    val rawValue = Settings.Global.getString(
                        context.contentResolver,
                        ADB_ALLOWED_CONNECTION_TIME
                    )
                    // An absent setting reads as PlatformDefault.
                    if (rawValue == null) {
                        AdbAuthorizationSettingRead.PlatformDefault
                    } else {
                        // Text that is not a number or is negative reads as Unavailable; for
                        // example "-1" and "abc" both do.
                        rawValue.toLongOrNull()?.let {
                            if (it < 0L) {
                                AdbAuthorizationSettingRead.Unavailable
                            } else {
                                AdbAuthorizationSettingRead.Value(it)
                            }
                        } ?: AdbAuthorizationSettingRead.Unavailable
                    }
                } catch (_: Exception) {
                    AdbAuthorizationSettingRead.Unavailable
                }

            override fun writeAllowedConnectionTime(valueMs: Long): Boolean =
                try {
                    Settings.Global.putLong(
                        context.contentResolver,
                        ADB_ALLOWED_CONNECTION_TIME,
                        valueMs
                    )
                } catch (_: Exception) {
                    false
                }

            override fun clearAllowedConnectionTime(): Boolean =
                try {
                    // Stores null as the value. restoreOwnedChange then expects the readback to be
                    // PlatformDefault.
                    Settings.Global.putString(
                        context.contentResolver,
                        ADB_ALLOWED_CONNECTION_TIME,
                        null
                    )
                } catch (_: Exception) {
                    false
                }
        }

        // Keeps the record under noBackupFilesDir, which Android leaves out of automatic backup.
        private class NoBackupAdbAuthorizationRetentionStateStore(
            context: Context
        ) : AdbAuthorizationRetentionStateStore {
            private val directory = DeviceControlPersistentStateLayout
                .authorizationDirectory(context.noBackupFilesDir)
            private val stateFile = AtomicFile(
                DeviceControlPersistentStateLayout
                    .authorizationStateFile(context.noBackupFilesDir)
            )

            override fun read(): AdbAuthorizationRetentionStateRead =
                readAtomicAdbAuthorizationRetentionState(stateFile)

            override fun write(record: AdbAuthorizationRetentionRecord): Boolean {
                // Fails when the directory cannot be created or the path exists but is not a
                // directory.
                if (!directory.exists() && !directory.mkdirs() || !directory.isDirectory) {
                    return false
                }
                // If startWrite throws there is no stream to abort, so the method returns at once.
                val stream = try {
                    stateFile.startWrite()
                } catch (_: Exception) {
                    return false
                }
                return try {
                    stream.write(
                        AdbAuthorizationRetentionRecordCodec
                            .encode(record)
                            .toByteArray(StandardCharsets.UTF_8)
                    )
                    // The decoded result must equal the record. A record without a service name
                    // makes encode throw, which ends up in the catch below.
                    stateFile.finishWrite(stream)
                    // Read the file back to confirm the record was stored intact.
                    readAtomicAdbAuthorizationRetentionState(stateFile) ==
                        AdbAuthorizationRetentionStateRead.Value(record)
                } catch (_: Exception) {
                    // runCatching keeps a failure inside failWrite from escaping the method.
                    runCatching { stateFile.failWrite(stream) }
                    false
                }
            }

            /**
             * Counts as cleared only when the base, .new and .bak files are all gone after the
             * delete.
             */
            override fun clear(): Boolean =
                try {
                    stateFile.delete()
                    val baseFile = stateFile.baseFile
                    !baseFile.exists() &&
                        !File(baseFile.path + ".new").exists() &&
                        !File(baseFile.path + ".bak").exists()
                } catch (_: Exception) {
                    false
                }
        }

        private const val ADB_ALLOWED_CONNECTION_TIME = "adb_allowed_connection_time"
        // The stored value that this code treats as never-expire.
        private const val NEVER_EXPIRE_VALUE_MS = 0L
    }
}
