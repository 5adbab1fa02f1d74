package quest.side.vr

import android.os.Looper
import java.io.File
import java.time.Duration
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import quest.side.vr.devicecontrols.LocalAdbSessionManager
import quest.side.vr.devicecontrols.recovery.LocalAdbRecoveryResult
import quest.side.vr.host.HostDevice
import quest.side.vr.host.HostHiddenApiBypass
import quest.side.vr.host.HostWebView
import stubs.adbd.AdbdStandIn

/** The device bridge's shell, file transfer and logcat jobs against the adbd stand-in, after the installer's pairing. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [
        HostWebView::class, HostWebView.Feature::class, HostWebView.Compat::class,
        HostDevice::class, HostDevice.Linux::class, HostHiddenApiBypass::class,
    ],
    instrumentedPackages = ["org.lsposed.hiddenapibypass"],
)
class AngularDeviceHostAdbTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var adbd: AdbdStandIn
    private lateinit var launcher: ActivityController<AngularPocActivity>
    private var next = 0

    @Before
    fun pairedLauncher() {
        adbd = AdbdStandIn(0, folder.newFolder("adbd")).start()
        TestDevice.pair(adbd) { done ->
            val end = System.currentTimeMillis() + 20_000
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(10)
            }
        }
        // Clears the page log, so awaits cannot match messages left by an earlier test.
        HostWebView.PAGE.clear()
        launcher = Robolectric.buildActivity(AngularPocActivity::class.java).setup()
    }

    @After
    fun stop() {
        launcher.pause().stop().destroy()
        adbd.stop()
        HostDevice.root = File("target/stubs/adbd")
        // Later tests in this sandbox share the manager: leave no session to the stopped stand-in.
        LocalAdbSessionManager.publishRecovery(LocalAdbRecoveryResult.ApprovalRequired)
    }

    private fun post(method: String, params: JSONObject): String {
        // Ids count up as r1, r2 and so on, so each reply can be found in the log by its id. All
        // requests use session s1.
        val id = "r${++next}"
        TestPage.post("melredorDeviceHost", JSONObject().put("id", id).put("sessionId", "s1").put("method", method).put("params", params).toString())
        return id
    }

    /**
     * Waits for a bridge message containing this id and parses the JSON after the first ": ".
     */
    private fun reply(id: String): JSONObject =
        JSONObject(TestPage.await("page <- melredorDeviceHost: ", "\"id\":\"$id\"").substringAfter(": "))

    /**
     * getJSONObject throws when the reply has no result, so an error reply fails the test here.
     */
    private fun call(method: String, params: JSONObject): JSONObject = reply(post(method, params)).getJSONObject("result")

    /**
     * Waits for the named event, fails with the whole line unless it contains holding, and returns
     * the payload. The empty default matches any line.
     */
    private fun event(event: String, holding: String = ""): JSONObject =
        JSONObject(TestPage.await("page <- melredorDeviceHost: {\"type\":\"event\"", "\"event\":\"$event\"").also { check(holding in it) { it } }.substringAfter(": "))
            .getJSONObject("payload")

    @Test
    fun twoCommandsAnswerWithTheirOutputAndExitCodeAndALongOneIsCancelled() {
        val id = call("exec", JSONObject().put("operationId", "e1").put("command", JSONArray(listOf("id", "-u"))))
        // id -u must print the shell uid 2000 and exit 0, and the printf and false command must
        // return x with exit code 1.
        assertEquals("2000\n" to 0, id.getString("stdout") to id.getInt("exitCode"))
        val failed = call("exec", JSONObject().put("operationId", "e2").put("command", JSONArray(listOf("printf", "x", ";", "false"))))
        assertEquals("x" to 1, failed.getString("stdout") to failed.getInt("exitCode"))
        val sleep = post("exec", JSONObject().put("operationId", "e3").put("command", JSONArray(listOf("sleep", "30"))))
        // The one-second pause lets the sleep start before it is cancelled. The cancel reports
        // true, and the pending exec then answers with the cancelled error.
        Thread.sleep(1_000)
        assertEquals(true, call("cancel", JSONObject().put("operationId", "e3")).getBoolean("cancelled"))
        assertEquals("cancelled", reply(sleep).getJSONObject("error").getString("code"))
    }

    @Test
    fun aPulledAndAPushedFileKeepTheirBytesWithProgress() {
        // Multiplying the index by 7 gives a non-repeating byte pattern, so a chunk that is
        // dropped, repeated or out of order changes the result.
        val bytes = ByteArray(100_000) { (it * 7).toByte() }
        adbd.file("/sdcard/in.bin").apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        assertEquals(100_000, call("pullStart", JSONObject().put("operationId", "p1").put("remotePath", "/sdcard/in.bin")).getInt("sizeBytes"))
        event("progress", "\"phase\":\"pull\"")
        var pulled = ByteArray(0)
        do {
            // Each pull asks from the count of bytes received so far, until a chunk reports done.
            val chunk = call("pullChunk", JSONObject().put("operationId", "p1").put("offset", pulled.size))
            pulled += Base64.getDecoder().decode(chunk.getString("data"))
        } while (!chunk.getBoolean("done"))
        assertArrayEquals(bytes, pulled)
        call("pullFinish", JSONObject().put("operationId", "p1"))

        call("pushStart", JSONObject().put("operationId", "u1").put("remotePath", "/sdcard/out.bin").put("sizeBytes", bytes.size))
        // Pushes 49,152-byte chunks at offsets 0, 49,152 and 98,304. The last chunk holds the
        // remaining 1,696 of the 100,000 bytes.
        for (offset in bytes.indices step 49_152) {
            val data = Base64.getEncoder().encodeToString(bytes.copyOfRange(offset, minOf(bytes.size, offset + 49_152)))
            call("pushChunk", JSONObject().put("operationId", "u1").put("offset", offset).put("data", data))
        }
        assertEquals(100_000, call("pushFinish", JSONObject().put("operationId", "u1")).getInt("bytesTransferred"))
        event("progress", "\"phase\":\"push\"")
        assertArrayEquals(bytes, adbd.file("/sdcard/out.bin").readBytes())
    }

    @Test
    fun logcatChunksWaitForTheirAckACancelEndsTheStreamAndAnUnackedOneTimesOut() {
        File(adbd.root, "logcat").writeText("12-17 11:00:00.000  100  100 I Tag: first\n")
        // The stream takes the session's current connection, which restore makes.
        assertEquals(true, call("restore", JSONObject().put("operationId", "r")).getBoolean("ready"))
        call("logcatStart", JSONObject().put("operationId", "l1").put("format", "threadtime"))
        val chunk = event("logcatData")
        assertEquals("12-17 11:00:00.000  100  100 I Tag: first\n", String(Base64.getDecoder().decode(chunk.getString("data"))))
        // Acknowledges the first chunk, sequence 0, before the cancel.
        assertEquals(true, call("logcatAck", JSONObject().put("operationId", "l1").put("sequence", 0)).getBoolean("acknowledged"))
        call("cancel", JSONObject().put("operationId", "l1"))
        assertEquals("cancelled", event("logcatEnd").getString("reason"))
        // The stream's worker is busy until it has handed over the end, as the page's retry allows.
        Thread.sleep(500)

        // The second stream's chunk is never acknowledged. The loop waits up to 35,000 ms for its
        // logcatEnd, which must carry the stream_backpressure error.
        call("logcatStart", JSONObject().put("operationId", "l2").put("format", "threadtime"))
        event("logcatData")
        val end = System.currentTimeMillis() + 35_000
        while (HostWebView.PAGE.none { "logcatEnd" in it } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        assertEquals("stream_backpressure", event("logcatEnd").getJSONObject("error").getString("code"))
    }
}
