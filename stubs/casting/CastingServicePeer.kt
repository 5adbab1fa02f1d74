/*
 * Stand-in for the headset's casting service (a system service; not the real one): a peer on this
 * machine that plays the service's side of a Mover session. It follows the adbd stand-in's device
 * folder: when `am` starts the service with its START_CASTING action (the folder's `am` log), it
 * connects to the host and port that the system properties name (debug.oculus.magic.host/port)
 * and sends its session token, then a frame counter, a marker and H.264 video every 100 ms; it
 * prints the hello, config, pulse, marker-ack and pose packets that come back. STOP_CASTING or a
 * force-stop of the package ends the connection.
 *   stubs/run casting [--root DIR]      (DIR: the adbd stand-in's folder, default target/stubs/adbd)
 */
package stubs.casting

import java.io.File
import java.io.InputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

private const val PACKAGE = "com.oculus.magicislandcastingservice"

class CastingServicePeer(private val root: File = File("target/stubs/adbd")) {
    /** The poses received, as x, y, z, qw, qx, qy, qz. */
    val poses = CopyOnWriteArrayList<FloatArray>()
    /** The kinds of packet received, in order (hello, config, pulse, marker-ack, pose). */
    val received = CopyOnWriteArrayList<String>()
    @Volatile private var socket: Socket? = null
    @Volatile private var running = true
    private var lastPrinted = 0L

    fun start() = apply {
        val log = File(root, "am")
        thread(isDaemon = true, name = "casting-peer") {
            var seen = if (log.isFile) log.readLines().size else 0
            while (running) {
                val lines = if (log.isFile) log.readLines() else emptyList()
                if (lines.size < seen) seen = 0
                for (line in lines.drop(seen)) {
                    when {
                        "$PACKAGE.STOP_CASTING" in line || line.startsWith("force-stop $PACKAGE") -> disconnect()
                        "$PACKAGE.START_CASTING" in line -> connect()
                    }
                }
                seen = lines.size
                Thread.sleep(50)
            }
        }
    }

    fun stop() {
        running = false
        disconnect()
    }

    private fun property(key: String): String? =
        File(root, "props").takeIf(File::isFile)?.readLines()?.firstOrNull { it.startsWith("$key=") }?.substringAfter('=')

    private fun disconnect() {
        socket?.let { runCatching { it.close() }; println("casting: disconnected") }
        socket = null
    }

    private fun connect() {
        disconnect()
        val host = property("debug.oculus.magic.host").orEmpty()
        val port = property("debug.oculus.magic.port")?.toIntOrNull() ?: return println("casting: no port set")
        val connection = runCatching { Socket(host, port) }.getOrElse { return println("casting: cannot connect to $host:$port: $it") }
        socket = connection
        println("casting: connected to $host:$port")
        val token = ByteArray(4).also { java.security.SecureRandom().nextBytes(it) }
        thread(isDaemon = true, name = "casting-peer-read") { runCatching { read(connection.getInputStream()) } }
        thread(isDaemon = true, name = "casting-peer-write") {
            runCatching {
                val out = connection.getOutputStream()
                var sequence = 1L
                var frame = 1L
                fun packet(payload: ByteArray) = ByteBuffer.allocate(8 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
                    .put(16).put(3).putShort(((4 + payload.size) / 4).toShort()).putInt(sequence++.toInt()).put(payload).array()
                fun framed() = ByteBuffer.allocate(24).put(token).putInt(frame.toInt()).array()
                out.write(packet(framed()))
                while (!connection.isClosed) {
                    Thread.sleep(100)
                    frame++
                    out.write(packet(framed()))
                    out.write(packet(ByteBuffer.allocate(8).putInt(3).putInt(frame.toInt()).array()))
                    out.write(packet(byteArrayOf(0, 0, 0, 1, 0x65, 0x88.toByte(), 0x84.toByte(), 0)))
                    out.flush()
                }
            }
        }
    }

    /** Reads the app's packets: header (version, topic, little-endian word count), sequence, payload. */
    private fun read(input: InputStream) {
        val header = ByteArray(8)
        while (input.readNBytes(header, 0, 8) == 8) {
            val words = (header[2].toInt() and 0xff) or ((header[3].toInt() and 0xff) shl 8)
            val payload = ByteBuffer.wrap(input.readNBytes(words * 4 - 4))
            payload.position(4)
            val values = LongArray(7) { payload.int.toLong() and 0xffffffffL }
            val kind = when {
                words == 12 -> "hello"
                words == 9 -> "pulse"
                words == 24 && values[5] == 7L -> "config"
                words == 24 && values[5] == 4L -> "marker-ack ${values[6]}"
                words == 16 && values[5] == 0xceL -> "pose"
                else -> "packet of $words words"
            }
            received += kind.substringBefore(' ')
            if (kind == "pose") {
                val pose = FloatArray(7) { payload.float }
                poses += pose
                val now = System.currentTimeMillis()
                if (now - lastPrinted < 500) continue
                lastPrinted = now
                println("casting: pose %d at (%.3f, %.3f, %.3f) q=(%.3f, %.3f, %.3f, %.3f)".format(poses.size, *pose.toTypedArray()))
            } else if (!kind.startsWith("marker-ack") || received.count { it == "marker-ack" } == 1) {
                println("casting: $kind frame ${values[0]}")
            }
        }
    }
}

fun main(args: Array<String>) {
    val root = args.indexOf("--root").takeIf { it >= 0 }?.let { File(args[it + 1]) } ?: File("target/stubs/adbd")
    CastingServicePeer(root).start()
    println("casting service stand-in following ${root.path}")
    Thread.currentThread().join()
}
