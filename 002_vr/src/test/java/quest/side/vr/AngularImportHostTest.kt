/*
 * Tests AngularImportHost, which turns page uploads, shared files and picked files into imports
 * held in an AngularImportStore under filesDir/angular-imports. Page requests go through
 * TestPage.call on "melredorImportHost" with a fixed session id. An upload is staged with start,
 * chunk and finish; the resulting sourceId is read back with readStart and readChunk and then
 * released. Files arriving through intents or picker results are queued, and the page collects
 * them by polling claimNextImport, or takeNextError when a file is rejected.
 */
package quest.side.vr

import android.content.Intent
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import quest.side.vr.host.HostDocuments
import quest.side.vr.host.HostSession
import quest.side.vr.host.HostWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWebView::class, HostWebView.Feature::class, HostWebView.Compat::class, HostDocuments.Queries::class])
class AngularImportHostTest {
    private lateinit var host: AngularImportHost
    private lateinit var dir: File
    private var next = 0

    @Before
    fun open() {
        val (activity, _, view) = TestPage.open()
        dir = activity.filesDir
        host = AngularImportHost(activity, view, AngularImportStore(dir.resolve("angular-imports")))
        assertTrue(host.installBridge())
    }

    /**
     * Ids come from a counter, so every request in a test has its own id; the session stays
     * "page-1".
     */
    private fun call(method: String, params: String): JSONObject = TestPage.call(
        "melredorImportHost",
        """{"id":"${++next}","sessionId":"page-1","method":"$method","params":$params}""",
    )

    private fun result(method: String, params: String): JSONObject =
        call(method, params).also { assertTrue(it.toString(), it.getBoolean("ok")) }.getJSONObject("result")

    /**
     * Reads a whole source in one chunk from offset 0 and asserts "done", so it only suits small
     * sources. The read's operationId is built from the sourceId.
     */
    private fun readAll(sourceId: String): String {
        result("readStart", """{"operationId":"read-$sourceId","sourceId":"$sourceId"}""")
        val chunk = result("readChunk", """{"operationId":"read-$sourceId","offset":0}""")
        assertTrue(chunk.getBoolean("done"))
        return String(Base64.getDecoder().decode(chunk.getString("data")))
    }

    @Test
    fun aChunkedImportFromThePageIsReadBackAndReleased() {
        // Declares 10 bytes, which the two 5-byte "hello" chunks below fill.
        val sourceId = result(
            "stageStart",
            """{"operationId":"op1","fileName":"game.apk","sizeBytes":10,"contentType":"application/vnd.android.package-archive"}""",
        ).getString("sourceId")
        val hello = Base64.getEncoder().encodeToString("hello".toByteArray())
        result("stageChunk", """{"operationId":"op1","offset":0,"data":"$hello"}""")
        // Only 5 bytes are staged, so a chunk at offset 9 is refused with invalid_request; each
        // offset must equal the bytes written so far.
        val outOfOrder = call("stageChunk", """{"operationId":"op1","offset":9,"data":"$hello"}""")
        assertEquals("invalid_request", outOfOrder.getJSONObject("error").getString("code"))
        // A 49153-byte chunk is refused without being counted, since the next chunk at offset 5 is
        // still accepted.
        val oversize = Base64.getEncoder().encodeToString(ByteArray(49153))
        assertFalse(call("stageChunk", """{"operationId":"op1","offset":5,"data":"$oversize"}""").getBoolean("ok"))
        result("stageChunk", """{"operationId":"op1","offset":5,"data":"$hello"}""")
        // Finishing returns the same sourceId that stageStart gave out.
        assertEquals(sourceId, result("stageFinish", """{"operationId":"op1"}""").getString("sourceId"))

        assertEquals("hellohello", readAll(sourceId))
        result("readFinish", """{"operationId":"read-$sourceId"}""")
        assertTrue(result("release", """{"sourceId":"$sourceId"}""").getBoolean("released"))
        // Once released, the source can no longer be opened for reading.
        assertFalse(call("readStart", """{"operationId":"again","sourceId":"$sourceId"}""").getBoolean("ok"))
    }

    @Test
    fun aSharedFileAndAPickedFileBecomeImports() {
        HostDocuments.install()
        // Called with the application before files arrive through the host.
        HostSession.storage(RuntimeEnvironment.getApplication())
        val shared = File(dir, "shared.apk").apply { writeText("shared") }
        val picked = File(dir, "main.1.org.example.obb").apply { writeText("picked") }
        // A file sent with ACTION_SEND becomes an import whose origin is "share"; a picker result
        // below has origin "picker".
        host.acceptIntent(
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, HostDocuments.document(shared.path)),
        )
        host.acceptPickerResult(Intent().setData(HostDocuments.document(picked.path)))
        val imports = mutableMapOf<String, String>()
        // Imports arrive asynchronously. claimNextImport returns a non-object result while nothing
        // is waiting, so the loop sleeps 20 ms and asks again until both origins are collected.
        while (imports.size < 2) {
            val claimed = call("claimNextImport", "{}").opt("result")
            if (claimed is JSONObject) {
                imports[claimed.getString("origin")] = readAll(claimed.getString("sourceId"))
            } else {
                Thread.sleep(20)
            }
        }
        assertEquals(mapOf("share" to "shared", "picker" to "picked"), imports)

        // A file that is neither APK nor OBB is not imported; instead an error is queued.
        host.acceptIntent(Intent(Intent.ACTION_VIEW, HostDocuments.document(File(dir, "notes.txt").path)))
        var error = call("takeNextError", "{}").opt("result")
        // Polls the error queue, sleeping 20 ms after each empty answer.
        while (error !is JSONObject) error = call("takeNextError", "{}").opt("result").also { Thread.sleep(20) }
        assertTrue(error.toString(), "APK or OBB" in error.getString("message"))
    }
}
