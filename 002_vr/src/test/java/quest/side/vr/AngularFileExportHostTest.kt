/*
 * Tests AngularFileExportHost, which lets the page write bytes to a document or folder the user
 * picks. The host gets the WebView and two callbacks; the first records the suggested name it is
 * asked to open a picker with and returns true. Requests are posted with increasing ids, and
 * replies are read by channel prefix alone, so each read takes the next answer rather than a
 * particular id. Pickers are finished directly through `completeSavePicker` and
 * `completeDirectoryPicker`, using HostDocuments URIs for files under filesDir/exports.
 */
package quest.side.vr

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
import quest.side.vr.host.HostDocuments
import quest.side.vr.host.HostWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWebView::class, HostWebView.Feature::class, HostWebView.Compat::class, HostDocuments.Queries::class])
class AngularFileExportHostTest {
    private lateinit var host: AngularFileExportHost
    private lateinit var dir: File
    /**
     * The name last handed to the save-picker callback; it stays null until saveAs reaches the
     * picker.
     */
    private var asked: String? = null
    private var next = 0

    @Before
    fun open() {
        val (activity, _, view) = TestPage.open()
        HostDocuments.install()
        dir = File(activity.filesDir, "exports").apply { mkdirs() }
        host = AngularFileExportHost(view, { asked = it; true }, { true })
        assertTrue(host.installBridge())
    }

    /**
     * Builds the request text by hand; `params` is inserted as raw JSON, so callers pass object
     * literals.
     */
    private fun post(method: String, params: String) =
        TestPage.post("melredorFileExportHost", """{"id":"${++next}","method":"$method","params":$params}""")

    /**
     * Matches any reply on the channel, not a particular id.
     */
    private fun reply(): JSONObject =
        JSONObject(TestPage.await("page <- melredorFileExportHost: ").substringAfter(": "))

    private fun call(method: String, params: String): JSONObject = post(method, params).let { reply() }

    /**
     * Asserts success, using the whole reply as the failure message, and returns the "result"
     * object.
     */
    private fun ok(method: String, params: String): JSONObject =
        call(method, params).also { assertTrue(it.toString(), it.getBoolean("ok")) }.getJSONObject("result")

    private fun chunk(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    @Test
    fun saveAsWritesThePagesBytesToThePickedDocument() {
        // saveAs gives no reply until the picker completes, so it is posted first and the reply is
        // read only after `completeSavePicker`.
        post("saveAs", """{"suggestedName":"log.txt"}""")
        assertEquals("log.txt", asked)
        val picked = File(dir, "log.txt").apply { createNewFile() }
        host.completeSavePicker(HostDocuments.document(picked.path))
        val exportId = reply().getJSONObject("result").getString("exportId")
        // Writes must continue exactly where the previous one ended. After "hello " (6 bytes), a
        // second write at offset 0 is refused, as is an empty chunk at offset 6, while "world" at
        // 6 is accepted, giving 6 + 5 = 11 bytes.
        ok("writeChunk", """{"exportId":"$exportId","offset":0,"data":"${chunk("hello ")}"}""")
        assertFalse(call("writeChunk", """{"exportId":"$exportId","offset":0,"data":"${chunk("x")}"}""").getBoolean("ok"))
        assertFalse(call("writeChunk", """{"exportId":"$exportId","offset":6,"data":""}""").getBoolean("ok"))
        ok("writeChunk", """{"exportId":"$exportId","offset":6,"data":"${chunk("world")}"}""")
        assertEquals(11, ok("finishFile", """{"exportId":"$exportId"}""").getInt("bytesWritten"))
        assertEquals("hello world", picked.readText())

        // A suggested name containing "../" is refused at once, without opening a picker.
        assertFalse(call("saveAs", """{"suggestedName":"../log.txt"}""").getBoolean("ok"))
        post("saveAs", """{"suggestedName":"again.txt"}""")
        // A cancelled picker (null URI) answers the pending saveAs with ok false.
        host.completeSavePicker(null)
        assertFalse(reply().getBoolean("ok"))
    }

    @Test
    fun aFolderExportWritesNewFilesAndReplacesAnExistingOne() {
        File(dir, "logs").mkdirs()
        // An existing file with old content, to check that an export replaces it.
        File(dir, "logs/a.txt").writeText("old")
        post("chooseFolder", "{}")
        host.completeDirectoryPicker(HostDocuments.tree(dir.path))
        val exportId = reply().getJSONObject("result").getString("exportId")
        // Each file goes through startFile, writeChunk and finishFile in that order. "more/b.txt"
        // also needs a folder that does not yet exist.
        for ((path, text) in listOf("logs/a.txt" to "new", "more/b.txt" to "fresh")) {
            ok("startFile", """{"exportId":"$exportId","relativePath":"$path"}""")
            ok("writeChunk", """{"exportId":"$exportId","offset":0,"data":"${chunk(text)}"}""")
            ok("finishFile", """{"exportId":"$exportId"}""")
            assertEquals(text, File(dir, path).readText())
        }
        // After the replacement, "logs" holds only a.txt, with no second copy or extra entry left
        // beside it.
        assertEquals(listOf("a.txt"), File(dir, "logs").list()!!.toList())
        // A relative path that climbs out of the chosen tree is refused.
        assertFalse(call("startFile", """{"exportId":"$exportId","relativePath":"logs/../../x"}""").getBoolean("ok"))
    }
}
