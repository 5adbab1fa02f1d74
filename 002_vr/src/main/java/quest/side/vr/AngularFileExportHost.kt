/*
 * Receives JSON requests from the page through a web message listener limited to the app's asset
 * origin, and answers each with one response that carries the request's id. Picker requests run on
 * the main thread and leave one pendingPicker, which completeSavePicker or completeDirectoryPicker
 * answers. File commands run on a bounded worker that alone reads and writes the exports map. The
 * page must pick first; for a folder it then calls startFile, then writeChunk with offsets that
 * continue exactly where the last chunk ended, then finishFile, and it may abort at any point.
 */
package quest.side.vr

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.OutputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject

/**
 * Bridges the packaged Angular page's exports to a document or folder the user picks. saveAs and
 * chooseFolder open the system picker and are answered once it returns; the page then streams each
 * file in chunks (writeChunk) and ends it (finishFile). In a folder, startFile names each file by
 * its relative path: the bytes go to a staged copy that is published under the final name, and an
 * existing file is kept as a backup until the copy stands (AngularFileExportTransaction).
 */
internal class AngularFileExportHost(
    private val angularView: WebView,
    private val launchSavePicker: (String) -> Boolean,
    private val launchDirectoryPicker: () -> Boolean,
) {
    /**
     * Remembers which request opened the picker and of which kind, so the matching completion can
     * reply to that id.
     */
    private data class PendingPicker(val replyProxy: JavaScriptReplyProxy, val id: String, val save: Boolean)

    /**
     * A provider document as read by child or queryDocument; mimeType tells folders from files.
     */
    private data class Document(val uri: Uri, val name: String, val mimeType: String?)

    /** A save export's target is the picked document; a folder export's is the picked tree. */
    private class Export(val target: Uri, val save: Boolean) {
        /**
         * Non-null while a file is open; startFile refuses a second one, so a folder export has at
         * most one at a time.
         */
        var file: ExportFile? = null
    }

    /**
     * written is the document that receives the bytes: the picked document for Save As, the staged
     * copy in a folder. nonce ties one file's staging and backup names together.
     */
    private class ExportFile(
        val output: OutputStream,
        val written: Uri,
        val finalName: String,
        val existing: Document?,
        val nonce: String,
    ) {
        /**
         * Also the exact offset that the next writeChunk must send.
         */
        var bytesWritten = 0L
    }

    private val resolver: ContentResolver = angularView.context.contentResolver
    /**
     * All export file work runs here, off the main thread; a refused task turns into a busy error
     * reply.
     */
    private val worker = newBoundedAngularBridgeWorker(TAG)
    /** Read and written on the main thread only. */
    private var pendingPicker: PendingPicker? = null
    /** Read and written on the worker only. */
    private val exports = mutableMapOf<String, Export>()
    /**
     * Set only after the listener is added, so destroy removes only a listener that exists.
     */
    private var bridgeInstalled = false

    /**
     * Read on the worker and in posted reply blocks, hence volatile.
     */
    @Volatile
    private var destroyed = false

    fun installBridge(): Boolean {
        // Without WebMessageListener there is no origin-restricted channel, so no bridge is
        // installed and the caller gets false.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.e(TAG, "WebView does not support an origin-restricted file-export bridge")
            return false
        }
        WebViewCompat.addWebMessageListener(
            angularView,
            BRIDGE_NAME,
            setOf(APP_ORIGIN),
        ) { _, message, sourceOrigin, isMainFrame, replyProxy ->
            if (isMainFrame && isTrustedAngularOrigin(sourceOrigin.scheme, sourceOrigin.host, sourceOrigin.port)) {
                // Besides the origin rule given to the listener, a message must come from the main
                // frame and match scheme, host and port again.
                handleMessage(message, replyProxy)
            } else {
                Log.w(TAG, "Rejected file-export message from $sourceOrigin (mainFrame=$isMainFrame)")
            }
        }
        bridgeInstalled = true
        return true
    }

    /** The Save As picker's answer: null when the user cancelled it. */
    fun completeSavePicker(uri: Uri?) = completePicker(uri, save = true)

    /** The folder picker's answer: null when the user cancelled it. */
    fun completeDirectoryPicker(uri: Uri?) = completePicker(uri, save = false)

    /**
     * Open files are closed and their staged copies deleted. A Save As document that was being
     * written keeps the bytes it has.
     */
    fun destroy() {
        // A second call does nothing.
        if (destroyed) return
        destroyed = true
        if (bridgeInstalled && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.removeWebMessageListener(angularView, BRIDGE_NAME)
        }
        bridgeInstalled = false
        // A picker that returns after this finds nothing pending and is ignored.
        pendingPicker = null
        try {
            // Cleanup is queued on the worker, so the exports map is still touched on the worker
            // only.
            worker.execute { exports.values.forEach(::abandon) }
        } catch (_: RejectedExecutionException) {
        }
        // shutdown still lets queued tasks run, this cleanup included; their replies are dropped
        // in postMessage because destroyed is already set.
        worker.shutdown()
    }

    private fun handleMessage(message: WebMessageCompat, replyProxy: JavaScriptReplyProxy) {
        val raw = message.data
        // A non-string or oversized message gets an error with a null id, because no id could be
        // read yet.
        if (raw == null || raw.length > MAX_MESSAGE_LENGTH) {
            return sendError(replyProxy, null, "File-export message must be a reasonably sized JSON string")
        }
        val json = try {
            JSONObject(raw)
        } catch (_: Exception) {
            return sendError(replyProxy, null, "File-export message was not valid JSON")
        }
        // optString gives an empty string for a missing id, which isNotBlank refuses; ids longer
        // than 128 characters are refused too.
        val id = json.optString("id").takeIf { it.isNotBlank() && it.length <= MAX_ID_LENGTH }
            ?: return sendError(replyProxy, null, "File-export message requires an id")
        val method = json.optString("method")
        // Missing params become an empty object, so each method's own required-field checks
        // produce the error.
        val params = json.optJSONObject("params") ?: JSONObject()
        try {
            when (method) {
                "saveAs" -> openPicker(replyProxy, id, save = true) {
                    // The suggested name is checked before the picker opens, so a bad name fails
                    // without showing any UI.
                    launchSavePicker(AngularFileExportPathPolicy.requireSuggestedName(requireString(params, "suggestedName")))
                }
                "chooseFolder" -> openPicker(replyProxy, id, save = false) { launchDirectoryPicker() }
                "startFile", "writeChunk", "finishFile", "abort" -> execute(replyProxy, id) {
                    // These four commands run on the worker, where the export lookup and all file
                    // I/O happen.
                    val exportId = requireString(params, "exportId")
                    // Export ids come only from a completed picker; an unknown, aborted or
                    // finished id is refused.
                    val export = exports[exportId] ?: throw IllegalArgumentException("Export is not active.")
                    when (method) {
                        "startFile" -> startFile(export, AngularFileExportPathPolicy.parseRelativePath(requireString(params, "relativePath")))
                        "writeChunk" -> writeChunk(export, requireOffset(params), requireChunk(params))
                        "finishFile" -> finishFile(exportId, export)
                        else -> {
                            // Removed before abandon, so later commands for this id fail as not
                            // active.
                            exports.remove(exportId)
                            abandon(export)
                            JSONObject().put("exportId", exportId).put("aborted", true)
                        }
                    }
                }
                else -> throw IllegalArgumentException("Unknown file-export method")
            }
        } catch (error: Exception) {
            // Catches failures of the main-thread part, such as openPicker or a bad suggested
            // name; worker failures are answered inside execute.
            Log.w(TAG, "File-export command failed: $method", error)
            sendError(replyProxy, id, error.message ?: "File-export command failed")
        }
    }

    /** One picker at a time; its request is answered when the picker returns. */
    private fun openPicker(replyProxy: JavaScriptReplyProxy, id: String, save: Boolean, launch: () -> Boolean) {
        // A second picker request while one is open gets an error reply and leaves the first
        // untouched.
        check(pendingPicker == null) { "An export picker is already open." }
        pendingPicker = PendingPicker(replyProxy, id, save)
        // pendingPicker is cleared again when launching throws or returns false, so a failed
        // launch does not block the next picker.
        val launched = try {
            launch()
        } catch (error: Exception) {
            pendingPicker = null
            throw error
        }
        if (!launched) {
            pendingPicker = null
            throw IllegalStateException("MelreDor couldn't open the system picker.")
        }
    }

    private fun completePicker(uri: Uri?, save: Boolean) {
        // A completion for the other picker kind, or with nothing pending, is ignored.
        val pending = pendingPicker?.takeIf { it.save == save } ?: return
        pendingPicker = null
        // The pending picker is still cleared after destroy, but no export is opened and no reply
        // is sent.
        if (destroyed) return
        // A cancelled picker answers the original request with an error.
        if (uri == null) return sendError(pending.replyProxy, pending.id, "The export was cancelled.")
        execute(pending.replyProxy, pending.id) {
            // A fresh random id for each export; a Save As file reuses it as its nonce, which only
            // folder files use for names.
            val exportId = UUID.randomUUID().toString()
            val export = Export(uri, save)
            val name: String
            if (save) {
                name = displayName(uri)
                // Save As opens the picked document at once in mode wt, which truncates its old
                // content, so the page can write chunks without startFile.
                export.file = ExportFile(openOutput(uri, "wt"), uri, name, null, exportId)
            } else {
                // A folder export reports the picked folder's display name, or an empty string
                // when the provider gives none.
                name = queryDocument(rootOf(uri))?.name ?: ""
            }
            // Registered only after the output opened, so a failed open leaves no export behind.
            exports[exportId] = export
            JSONObject().put("exportId", exportId).put("name", name)
        }
    }

    /** Missing folders on the way are created; the file itself is written as a staged copy. */
    private fun startFile(export: Export, segments: List<String>): JSONObject {
        require(!export.save) { "A Save As export has a single file." }
        check(export.file == null) { "The previous file is not finished." }
        // Walks every segment but the last from the picked root, reusing folders that exist and
        // creating missing ones: for a/b/c.txt, a and b are folders and c.txt is the leaf.
        var parent = rootOf(export.target)
        for (segment in segments.dropLast(1)) {
            val found = child(export.target, parent, segment)
            parent = if (found == null) {
                createDocument(parent, DocumentsContract.Document.MIME_TYPE_DIR, segment)
            } else {
                // A segment that names an existing file instead of a folder stops the walk.
                require(found.mimeType == DocumentsContract.Document.MIME_TYPE_DIR) { "relativePath crosses a file" }
                found.uri
            }
        }
        val leaf = segments.last()
        // An existing leaf is left alone here; finishFile swaps the staged copy in for it.
        val existing = child(export.target, parent, leaf)
        require(existing?.mimeType != DocumentsContract.Document.MIME_TYPE_DIR) { "relativePath names a folder" }
        val nonce = UUID.randomUUID().toString()
        // The staged copy lives in the same folder under stagingName(leaf, nonce); its type comes
        // from forStagedReplacement, given the existing file's type or null for a new file.
        val staged = createDocument(
            parent,
            AngularFileExportMimePolicy.forStagedReplacement(existing?.mimeType),
            AngularFileExportTransaction.stagingName(leaf, nonce),
        )
        export.file = try {
            ExportFile(openOutput(staged, "w"), staged, leaf, existing, nonce)
        } catch (error: Exception) {
            // If the stream can't be opened, the just-created staged document is deleted; a failed
            // delete is ignored so the original error is thrown.
            runCatching { DocumentsContract.deleteDocument(resolver, staged) }
            throw error
        }
        // The path is echoed as the parsed segments joined by /.
        return JSONObject().put("relativePath", segments.joinToString("/"))
    }

    private fun writeChunk(export: Export, offset: Long, bytes: ByteArray): JSONObject {
        val file = export.file ?: throw IllegalArgumentException("No file is being written.")
        // Chunks must arrive with no gap or overlap: after chunks of 49152 and 1000 bytes, the
        // next offset must be 50152.
        require(offset == file.bytesWritten) { "Export offset is out of sequence." }
        // The new size is computed before any byte is written, so if nextSize throws the file is
        // left unchanged.
        val next = AngularFileExportSizePolicy.nextSize(file.bytesWritten, bytes.size)
        file.output.write(bytes)
        file.bytesWritten = next
        return JSONObject().put("bytesWritten", next)
    }

    private fun finishFile(exportId: String, export: Export): JSONObject {
        val file = export.file ?: throw IllegalArgumentException("No file is being written.")
        // The file is detached first, so even after a failure below a folder export can start its
        // next file.
        export.file = null
        // A Save As export ends with its one file; a folder export stays open for more files.
        if (export.save) exports.remove(exportId)
        val result = JSONObject().put("bytesWritten", file.bytesWritten).put("name", file.finalName)
        try {
            file.output.close()
            // Save As wrote straight into the picked document, so closing the stream is all that
            // is left.
            if (export.save) return result
            // With no old file, the staged copy is simply renamed to its final name.
            if (file.existing == null) {
                // renameDocument returns null when the provider could not rename, which fails the
                // command.
                checkNotNull(DocumentsContract.renameDocument(resolver, file.written, file.finalName)) {
                    "The selected provider could not name the exported file."
                }
                return result
            }
            // With an old file, the swap is done by the transaction, given the provider's rename
            // and delete.
            val replaced = AngularFileExportTransaction.replace(
                existing = file.existing.uri,
                staged = file.written,
                originalName = file.finalName,
                backupName = AngularFileExportTransaction.backupName(file.finalName, file.nonce),
                rename = { uri, name -> DocumentsContract.renameDocument(resolver, uri, name) },
                delete = { uri -> DocumentsContract.deleteDocument(resolver, uri) },
            )
            // org.json drops a key whose value is null, so the reply has leftoverBackup only when
            // a backup document remains.
            return result.put(
                "leftoverBackup",
                replaced.leftoverBackup?.let { AngularFileExportTransaction.backupName(file.finalName, file.nonce) },
            )
        } catch (error: Exception) {
            // A failed folder file has its staged copy deleted; a Save As document keeps what was
            // written.
            if (!export.save) runCatching { DocumentsContract.deleteDocument(resolver, file.written) }
            throw error
        }
    }

    private fun abandon(export: Export) {
        // Close and delete errors are ignored, so destroy goes on to clean up the other exports.
        val file = export.file ?: return
        export.file = null
        runCatching { file.output.close() }
        if (!export.save) runCatching { DocumentsContract.deleteDocument(resolver, file.written) }
    }

    private fun openOutput(uri: Uri, mode: String): OutputStream =
        resolver.openOutputStream(uri, mode) ?: throw IllegalStateException("The selected document could not be opened.")

    /**
     * The picked folder's own document, from which every relative path starts.
     */
    private fun rootOf(tree: Uri): Uri =
        DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))

    private fun createDocument(parent: Uri, mimeType: String, name: String): Uri =
        DocumentsContract.createDocument(resolver, parent, mimeType, name)
            ?: throw IllegalStateException("The selected provider could not create $name.")

    /**
     * Lists the folder's children and returns the first one whose display name matches exactly and
     * case-sensitively; columns are read by their index in DOCUMENT_COLUMNS.
     */
    private fun child(tree: Uri, parent: Uri, name: String): Document? {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(parent))
        resolver.query(children, DOCUMENT_COLUMNS, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                if (cursor.getString(1) == name) {
                    return Document(DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)), name, cursor.getString(2))
                }
            }
        }
        return null
    }

    private fun queryDocument(uri: Uri): Document? =
        resolver.query(uri, DOCUMENT_COLUMNS, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) Document(uri, cursor.getString(1), cursor.getString(2)) else null
        }

    /**
     * Passes the provider's display name, which may be null, to safeDisplayName with export as the
     * fallback argument.
     */
    private fun displayName(uri: Uri): String {
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
        return AngularFileExportPathPolicy.safeDisplayName(name, "export")
    }

    /** Runs a request on the worker; its result, or its error, is the request's one reply. */
    private fun execute(replyProxy: JavaScriptReplyProxy, id: String, task: () -> JSONObject) {
        // When the worker refuses the task, the request is answered at once with a busy error
        // instead of being queued.
        try {
            worker.execute {
                try {
                    sendResponse(replyProxy, id, task())
                } catch (error: Exception) {
                    Log.w(TAG, "File-export request failed", error)
                    sendError(replyProxy, id, error.message ?: "File export failed")
                }
            }
        } catch (_: RejectedExecutionException) {
            sendError(replyProxy, id, "File export is busy. Try again in a moment.")
        }
    }

    private fun requireString(params: JSONObject, name: String): String =
        params.opt(name) as? String ?: throw IllegalArgumentException("$name must be a string")

    private fun requireOffset(params: JSONObject): Long {
        // JSON numbers may arrive as Integer, Long or Double; negatives and fractions such as 1.5
        // are refused.
        val value = params.opt("offset") as? Number ?: throw IllegalArgumentException("offset must be a number")
        require(value.toDouble() >= 0 && value.toDouble() % 1.0 == 0.0) { "offset is invalid" }
        return value.toLong()
    }

    /** 64 × 1024 Base64 characters decode to at most 49152 bytes; an empty chunk is refused. */
    private fun requireChunk(params: JSONObject): ByteArray {
        val encoded = requireString(params, "data")
        // The encoded length is checked before decoding, so an oversized string is never decoded.
        require(encoded.isNotEmpty() && encoded.length <= 64 * 1024) { "data has an invalid size" }
        val bytes = try {
            Base64.getDecoder().decode(encoded)
        } catch (_: IllegalArgumentException) {
            throw IllegalArgumentException("data is not Base64")
        }
        // The decoded byte count is checked again against 1 to MAX_CHUNK_BYTES.
        require(bytes.size in 1..MAX_CHUNK_BYTES) { "data has an invalid size" }
        return bytes
    }

    private fun sendResponse(replyProxy: JavaScriptReplyProxy, id: String, result: JSONObject) {
        // Success replies carry the request's id with ok true, so the page can match each one to
        // its pending call.
        postMessage(replyProxy, JSONObject().put("type", "response").put("id", id).put("ok", true).put("result", result))
    }

    private fun sendError(replyProxy: JavaScriptReplyProxy, id: String?, message: String) {
        // Errors use the same response shape with ok false; a missing id is sent as JSON null.
        postMessage(
            replyProxy,
            JSONObject()
                .put("type", "response")
                .put("id", id ?: JSONObject.NULL)
                .put("ok", false)
                .put("error", JSONObject().put("message", message)),
        )
    }

    /** Replies are delivered on the WebView's thread and dropped once the host is destroyed. */
    private fun postMessage(replyProxy: JavaScriptReplyProxy, message: JSONObject) {
        val encoded = message.toString()
        // destroyed is checked inside the posted block, so replies queued just before destroy are
        // dropped as well.
        angularView.post {
            if (destroyed) return@post
            try {
                replyProxy.postMessage(encoded)
            } catch (error: Exception) {
                // A failed delivery is only logged; the reply is not sent again.
                Log.w(TAG, "Could not deliver file-export response to Angular", error)
            }
        }
    }

    companion object {
        private const val TAG = "MelreDorFileExport"
        private const val BRIDGE_NAME = "melredorFileExportHost"
        private const val APP_HOST = "appassets.androidplatform.net"
        private const val APP_ORIGIN = "https://$APP_HOST"
        private const val MAX_ID_LENGTH = 128
        /**
         * Twice the largest chunk string, leaving room for a full 64 × 1024-character chunk and
         * its JSON wrapper.
         */
        private const val MAX_MESSAGE_LENGTH = 128 * 1024
        /**
         * 65536 Base64 characters / 4 × 3 = 49152 bytes.
         */
        private const val MAX_CHUNK_BYTES = 49152
        /**
         * Order matters: child and queryDocument read columns 0, 1 and 2 as id, display name and
         * MIME type.
         */
        private val DOCUMENT_COLUMNS = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )

        /**
         * Port -1 means the origin names no port, so the default 443 applies; any other port,
         * another host or plain http is refused.
         */
        internal fun isTrustedAngularOrigin(scheme: String?, host: String?, port: Int): Boolean =
            scheme.equals("https", ignoreCase = true) &&
                host.equals(APP_HOST, ignoreCase = true) &&
                (port == -1 || port == 443)
    }
}
