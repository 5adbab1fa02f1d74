/*
 * Runs the device-control jobs against an AdbdStandIn kept in a per-test folder. device() clears
 * the shared session manager and starts the adbd. It grants WRITE_SECURE_SETTINGS through the
 * adbd's grants file, syncs HostDevice, and writes the recovery proof to the device file that
 * pairing checks it against. bootstrap launches InstallerBootstrapActivity with string extras,
 * advances the main looper until the activity finishes, and returns the last logged line that
 * contains "_RESULT ". pair opens a pairing service whose code is always 123456. await turns the
 * callback-based LocalAdbSessionManager calls into blocking results and requires each submission
 * to be Accepted. The tests cover pairing outcomes, finalize and reset of
 * adb_allowed_connection_time, exec, push, pull, restore, cancel, rejected keys, and parsed
 * property settings.
 */
package quest.side.vr.devicecontrols

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import quest.side.vr.devicecontrols.recovery.InstallerAdbPairing
import quest.side.vr.devicecontrols.recovery.LocalAdbRecoveryResult
import quest.side.vr.host.HostDevice
import quest.side.vr.host.HostHiddenApiBypass
import stubs.adbd.AdbdStandIn

/** The device-control jobs against the adbd stand-in, as the start command runs them. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [HostDevice::class, HostDevice.Linux::class, HostHiddenApiBypass::class],
    instrumentedPackages = ["org.lsposed.hiddenapibypass"],
)
class DeviceControlsTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The proof is 64 lowercase hex characters. pairingFails shows the case matters: a
     * 64-character uppercase proof is refused as invalid_request, while a lowercase one the device
     * lacks fails verification.
     */
    private val proof = "0123456789abcdef".repeat(4)
    private lateinit var adbd: AdbdStandIn

    @Before
    fun device() {
        // Earlier tests in this sandbox share the manager: start with no session to their stand-ins.
        LocalAdbSessionManager.publishRecovery(LocalAdbRecoveryResult.ApprovalRequired)
        adbd = AdbdStandIn(0, folder.newFolder("adbd")).start()
        // The grants file lists the package permission that HostDevice.sync brings into the app.
        File(adbd.root, "grants").writeText("grant quest.side.vr android.permission.WRITE_SECURE_SETTINGS\n")
        HostDevice.root = adbd.root
        HostDevice.sync(app)
        // The proof file is named for the package and the service svc1, the service that pair()
        // uses.
        adbd.file("/data/local/tmp/melredor-device-controls/quest.side.vr.svc1.proof").apply { parentFile!!.mkdirs() }.writeText(proof)
    }

    @After
    fun stop() {
        adbd.stop()
        HostDevice.root = File("target/stubs/adbd")
    }

    /** Starts InstallerBootstrapActivity as the installer does and returns the result it logs. */
    private fun bootstrap(vararg extras: Pair<String, String>): String {
        val intent = Intent(app, InstallerBootstrapActivity::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        val activity = Robolectric.buildActivity(InstallerBootstrapActivity::class.java, intent).setup().get()
        val end = System.currentTimeMillis() + 20_000
        // A timeout does not fail here; the loop ends and the caller's assertion on the returned
        // line fails instead.
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            // Recovery's deadlines follow the device clock: it runs ten times faster here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        // last throws NoSuchElementException if no result line was logged. If an earlier bootstrap
        // in the same test logged one, that older line comes back instead.
        return ShadowLog.getLogs().last { "_RESULT " in it.msg }.msg
    }

    private fun pair(code: String = "123456", recoveryProof: String = proof): String {
        // The adbd always accepts 123456, whatever code argument is given, so pair(code =
        // "654321") tests a mismatch. The port changes from run to run, so "port=40123 " becomes
        // "port=P " to keep the expected strings fixed.
        val port = adbd.pairing("svc1", "123456")
        return bootstrap(
            InstallerAdbPairing.EXTRA_SERVICE_NAME to "svc1",
            InstallerAdbPairing.EXTRA_SECRET to code,
            InstallerAdbPairing.EXTRA_RECOVERY_PROOF_SECRET to recoveryProof,
            InstallerAdbPairing.EXTRA_AUTHORIZATION_RETENTION_POLICY to "NEVER_EXPIRE_V1",
        ).replace("port=$port ", "port=P ")
    }

    private fun await(submit: ((LocalAdbOperationTicket, LocalAdbSessionResult) -> Unit) -> LocalAdbSubmission): LocalAdbSessionResult {
        val result = CompletableFuture<LocalAdbSessionResult>()
        val submission = submit { _, outcome -> result.complete(outcome) }
        assertTrue("$submission", submission is LocalAdbSubmission.Accepted)
        // A job that gives no result within 30 seconds fails the test with a TimeoutException.
        return result.get(30, TimeUnit.SECONDS)
    }

    private fun exec(vararg command: String): LocalAdbSessionResult =
        await { LocalAdbSessionManager.execute(app, "exec", command.toList(), 20_000, callback = it) }

    /**
     * The result must be an Exec, otherwise the test fails with the result's text; only stdout is
     * returned.
     */
    private fun trusted(command: AdbShellCommand): String =
        (await { LocalAdbSessionManager.executeTrusted(app, "trusted", command, 20_000, it) }).let { it as? LocalAdbSessionResult.Exec ?: error("$it") }.result.stdout

    @Test
    fun pairingVerifiesTheProofThenStoresIdentityProofAndRetention() {
        // After pairing with NEVER_EXPIRE_V1, retention stays "pending" until a finalize request
        // applies it.
        assertEquals("PAIRING_RESULT service=svc1 status=paired host=127.0.0.1 port=P retention=pending", pair())
        assertTrue(DeviceControlProvisioningState.isAvailable(app))
        val record = DeviceControlPersistentStateLayout.authorizationStateFile(app.noBackupFilesDir).readText()
        // The authorization state file must end with the lines pending, default and svc1.
        assertTrue(record, record.endsWith("pending\ndefault\nsvc1\n"))
    }

    @Test
    fun pairingFailsOnAWrongCodeAProofTheDeviceLacksOrAMalformedExtra() {
        // A wrong code fails at transport. A well-formed proof the device lacks fails
        // verification. An uppercase proof is reported as invalid_request, not as a mismatch.
        assertEquals("PAIRING_RESULT service=svc1 status=failed reason=transport_failed", pair(code = "654321"))
        assertEquals("PAIRING_RESULT service=svc1 status=failed reason=proof_verification_failed", pair(recoveryProof = "f".repeat(64)))
        assertEquals("PAIRING_RESULT service=svc1 status=failed reason=invalid_request", pair(recoveryProof = "F".repeat(64)))
        // None of the three failures leaves Device Controls available.
        assertTrue(!DeviceControlProvisioningState.isAvailable(app))
    }

    @Test
    fun finalizeWritesNeverExpireAndResetRestoresTheSetting() {
        // Puts 604,800,000 ms, seven days, in place first, so reset has a known value to restore.
        Settings.Global.putLong(app.contentResolver, "adb_allowed_connection_time", 604_800_000L)
        pair()
        val finalize = bootstrap(
            InstallerRetentionFinalize.EXTRA_FINALIZE_REQUEST to "req-1",
            InstallerRetentionFinalize.EXTRA_FINALIZE_SERVICE to "svc1",
        )
        assertEquals("RETENTION_FINALIZE_RESULT request=req-1 service=svc1 status=applied", finalize)
        // Applying NEVER_EXPIRE_V1 sets adb_allowed_connection_time to 0. Reset then writes back
        // the 604800000 stored before.
        assertEquals("0", Settings.Global.getString(app.contentResolver, "adb_allowed_connection_time"))
        assertEquals("RETENTION_RESET_RESULT request=req-2 status=restored", bootstrap(InstallerRetentionReset.EXTRA_RESET_REQUEST to "req-2"))
        assertEquals("604800000", Settings.Global.getString(app.contentResolver, "adb_allowed_connection_time"))
    }

    @Test
    fun sessionExecutesTransfersRestoresAndCancels() {
        pair()
        // The arguments run as one shell line: id -u prints 2000, printf writes err to stderr, and
        // false exits with 1. stdout also holds "err", and the exit code is the last command's.
        val run = exec("id", "-u", ";", "printf", "err", ">&2", ";", "false").let { it as? LocalAdbSessionResult.Exec ?: error("$it") }
        assertEquals("2000\nerr" to 1, run.result.stdout to run.result.exitCode)
        assertTrue(LocalAdbSessionManager.status(app).ready)

        // Each byte is (index * 31) cut to a byte, so the round trip checks order as well as
        // length across 200,000 bytes.
        val bytes = ByteArray(200_000) { (it * 31).toByte() }
        val source = folder.newFile("up").apply { writeBytes(bytes) }
        val pushed = await { LocalAdbSessionManager.push(app, "push", source, "/sdcard/up.bin", 420, 1_700_000_000L, 20_000, { _, _ -> }, it) }
        assertEquals(200_000L, (pushed as LocalAdbSessionResult.Push).result.bytesTransferred)
        val back = File(folder.root, "down")
        val pulled = await { LocalAdbSessionManager.pull(app, "pull", back, "/sdcard/up.bin", 20_000, { _, _ -> }, it) }
        assertEquals(200_000L, (pulled as LocalAdbSessionResult.Pull).result.bytesTransferred)
        assertArrayEquals(bytes, back.readBytes())

        adbd.stop()
        // The new adbd reuses the old root, so the paired key stays trusted. After sync, restore
        // reports a ready session again.
        adbd = AdbdStandIn(0, adbd.root).start()
        HostDevice.sync(app)
        val restored = await { LocalAdbSessionManager.restore(app, "restore", 20_000, it) }
        assertTrue("$restored", (restored as LocalAdbSessionResult.Restore).status.ready)

        val started = CompletableFuture<LocalAdbSessionResult>()
        // The callback completes a future so the outcome can be checked after cancelling.
        val sleep = LocalAdbSessionManager.execute(app, "sleep", listOf("sleep", "30"), 60_000) { _, outcome -> started.complete(outcome) }
        // The one-second wait lets sleep 30 get running before cancel is called.
        Thread.sleep(1_000)
        assertTrue(LocalAdbSessionManager.cancel((sleep as LocalAdbSubmission.Accepted).ticket))
        // cancel returns true for the accepted ticket, and the callback must receive Cancelled
        // within 10 seconds.
        assertEquals(LocalAdbSessionResult.Cancelled, started.get(10, TimeUnit.SECONDS))
    }

    @Test
    fun aKeyTheDeviceNoLongerTrustsIsRejectedUntilRestoreHasItAllowed() {
        pair()
        // Deleting adb_keys makes the device stop trusting the stored key, so exec fails with
        // authentication_required.
        File(adbd.root, "adb_keys").delete()
        val failure = exec("true") as LocalAdbSessionResult.Failure
        assertEquals("authentication_required", failure.error.code)
        // With allowNewKeys set, restore gets the key accepted again; adb_keys ends up with
        // exactly one line.
        adbd.allowNewKeys = true
        val restored = await { LocalAdbSessionManager.restore(app, "restore", 20_000, it) }
        assertTrue("$restored", (restored as LocalAdbSessionResult.Restore).status.ready)
        assertEquals(1, File(adbd.root, "adb_keys").readLines().size)
    }

    @Test
    fun parsedSettingsAreAppliedAndReadBack() {
        pair()
        // The input is a comma-separated list of property and value pairs, where '' stands for an
        // empty value.
        val settings = DeviceSettingParser.parse("debug.oculus.cpuLevel 4, debug.oculus.textureWidth ''")!!
        for (setting in settings) {
            // Each setting is applied and read back in one command, then read back again in a
            // separate command. Both readbacks must give the parsed value.
            val applied = trusted(DeviceControlCommands.applyAndReadback(setting))
            assertEquals(setting.value, DeviceControlCommands.propertyReadbackValue(applied))
            assertEquals(setting.value, DeviceControlCommands.propertyReadbackValue(trusted(DeviceControlCommands.readback(setting.property))))
        }
        assertEquals("4", adbd.getprop("debug.oculus.cpuLevel"))
        // A property listed twice makes parse return null. So does cpuLevel 7, which parse does
        // not accept.
        assertNull(DeviceSettingParser.parse("debug.oculus.cpuLevel 4,debug.oculus.cpuLevel 2"))
        assertNull(DeviceSettingParser.parse("debug.oculus.cpuLevel 7"))
    }
}
