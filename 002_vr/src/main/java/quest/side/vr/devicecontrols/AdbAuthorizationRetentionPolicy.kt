package quest.side.vr.devicecontrols

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.nio.charset.StandardCharsets

/**
 * Empty only when neither the base file nor its .bak backup exists. Unreadable or undecodable
 * content yields Unavailable.
 */
fun readAtomicAdbAuthorizationRetentionState(stateFile: AtomicFile): AdbAuthorizationRetentionStateRead {
    val file = stateFile.baseFile
    val backupFile = File(file.path + ".bak")
    return try {
        val encoded = String(
            stateFile.readFully(),
            StandardCharsets.UTF_8
        )
        AdbAuthorizationRetentionRecordCodec.decode(encoded)?.let(AdbAuthorizationRetentionStateRead::Value)
            ?: AdbAuthorizationRetentionStateRead.Unavailable
    } catch (e: FileNotFoundException) {
        // A file that exists but cannot be opened is Unavailable, not Empty.
        if (file.exists() || backupFile.exists()) {
            AdbAuthorizationRetentionStateRead.Unavailable
        } else {
            AdbAuthorizationRetentionStateRead.Empty
        }
    } catch (e: Exception) {
        AdbAuthorizationRetentionStateRead.Unavailable
    }
}
