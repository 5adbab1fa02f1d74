package quest.side.vr

import android.content.Intent
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import quest.side.vr.devicecontrols.InstallerBootstrapActivity
import quest.side.vr.devicecontrols.recovery.InstallerAdbPairing
import quest.side.vr.host.HostDevice
import stubs.adbd.AdbdStandIn

/** Device Controls on an adbd stand-in, set up as the installer does it in tests. */
internal object TestDevice {
    /** The permission grant, the recovery proof on the device, then pairing; [wait] lets time pass until pairing ends. */
    fun pair(adbd: AdbdStandIn, wait: (() -> Boolean) -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        File(adbd.root, "grants").writeText("grant quest.side.vr android.permission.WRITE_SECURE_SETTINGS\n")
        HostDevice.root = adbd.root
        HostDevice.sync(app)
        val proof = "0123456789abcdef".repeat(4)
        adbd.file("/data/local/tmp/melredor-device-controls/quest.side.vr.svc1.proof").apply { parentFile!!.mkdirs() }.writeText(proof)
        adbd.pairing("svc1", "123456")
        val pairing = Intent(app, InstallerBootstrapActivity::class.java)
            .putExtra(InstallerAdbPairing.EXTRA_SERVICE_NAME, "svc1").putExtra(InstallerAdbPairing.EXTRA_SECRET, "123456")
            .putExtra(InstallerAdbPairing.EXTRA_RECOVERY_PROOF_SECRET, proof)
            .putExtra(InstallerAdbPairing.EXTRA_AUTHORIZATION_RETENTION_POLICY, "NEVER_EXPIRE_V1")
        val installer = Robolectric.buildActivity(InstallerBootstrapActivity::class.java, pairing).setup().get()
        wait { installer.isFinishing }
    }
}
