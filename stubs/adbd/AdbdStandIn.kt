/*
 * Stand-in for the headset's adbd (not the real daemon): an ADB server on this machine's loopback.
 * It answers CNXN with an AUTH token, accepts a signature from a key in its adb_keys (else a new
 * token; a public key is taken only with allowNewKeys, as if the prompt was allowed), and serves
 * `shell:` (a plain sh, PATH led by stubs/adbd/bin's tiny stand-ins of the device's commands) and
 * `sync:` (SEND/RECV/STAT/LIST). Its folder (default target/stubs/adbd) holds the device: fs/ is the
 * file system that /data, /sdcard, /storage and /mnt map into, props the system properties
 * (getprop/setprop; service.adb.tcp.port is its port), settings/, adb_keys and mdns (the services it
 * announces: "type name port" lines). pairing() opens a pairing service for PairingConnectionCtx's
 * plain stand-in protocol (code and public key; no TLS or SPAKE2).
 *   stubs/run adbd [--port 5555] [--root DIR] [--pair NAME CODE] [--allow-new-keys]
 */
package stubs.adbd

import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Serves each loopback connection on its own thread: a Connection reads 24-byte little-endian
 * headers, answers CNXN with an AUTH token until a trusted signature or an allowed key brings it
 * online, and only then opens streams. Each shell or sync stream runs on its own thread and sends
 * through a Stream that waits for the peer's OKAY before every WRTE, while incoming WRTE payloads
 * queue for its input. The props and adb_keys files are reread on each use, so edits to them apply
 * without a restart.
 */
private const val A_CNXN = 0x4e584e43
private const val A_AUTH = 0x48545541
private const val A_OPEN = 0x4e45504f
private const val A_OKAY = 0x59414b4f
private const val A_CLSE = 0x45534c43
private const val A_WRTE = 0x45545257
private const val CHUNK = 64 * 1024
private val SHA1_DIGEST_INFO = byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14)
private val DEVICE_PATH = Regex("""(?<=^|[\s'"=:;(|&<>])/(data|sdcard|storage|mnt)(?=/|[\s'"]|$)""")
private val BIN = File("stubs/adbd/bin").absoluteFile

class AdbdStandIn(
    private val port: Int = 5555,
    val root: File = File("target/stubs/adbd"),
    var allowNewKeys: Boolean = false,
) {
    private var server: ServerSocket? = null
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val pairings = mutableListOf<ServerSocket>()
    val fs: File get() = File(root, "fs")
    val boundPort: Int get() = server!!.localPort

    fun start(): AdbdStandIn {
        listOf("data/local/tmp", "sdcard", "settings").forEach { File(if (it == "settings") root else fs, it).mkdirs() }
        val props = File(root, "props")
        if (!props.exists()) {
            // Fixed manufacturer, model and serial are written only when no props file exists; a
            // device reports its own hardware's values.
            props.writeText("ro.product.manufacturer=Oculus\nro.product.model=Quest 3\nro.serialno=STANDIN0001\n")
        }
        File(root, "mdns").writeText("")
        val socket = ServerSocket().apply { reuseAddress = true }
        socket.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50)
        server = socket
        setprop("service.adb.tcp.port", socket.localPort.toString())
        thread(isDaemon = true, name = "adbd-accept") {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                sockets += client
                thread(isDaemon = true, name = "adbd-connection") { Connection(client).run() }
            }
        }
        return this
    }

    fun stop() {
        server?.close()
        pairings.forEach(ServerSocket::close)
        pairings.clear()
        sockets.forEach(Socket::close)
        File(root, "mdns").writeText("")
    }

    fun getprop(key: String): String? =
        File(root, "props").readLines().firstOrNull { it.startsWith("$key=") }?.substringAfter('=')

    fun setprop(key: String, value: String) {
        val file = File(root, "props")
        file.writeText(file.readLines().filterNot { it.startsWith("$key=") }.plus("$key=$value").joinToString("\n", postfix = "\n"))
    }

    /** Opens a pairing service for [code] and announces it as `_adb-tls-pairing._tcp` [name]. */
    fun pairing(name: String, code: String): Int {
        val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        pairings += socket
        File(root, "mdns").appendText("_adb-tls-pairing._tcp $name ${socket.localPort}\n")
        thread(isDaemon = true, name = "adbd-pairing") {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                client.use {
                    val input = DataInputStream(it.getInputStream())
                    val given = ByteArray(Integer.reverseBytes(input.readInt()).coerceIn(0, 1024)).also(input::readFully)
                    val key = ByteArray(Integer.reverseBytes(input.readInt()).coerceIn(0, 8192)).also(input::readFully)
                    val accepted = String(given) == code
                    if (accepted) trust(key)
                    it.getOutputStream().write((if (accepted) "OKAY" else "FAIL").toByteArray())
                }
            }
        }
        return socket.localPort
    }

    private fun trust(key: ByteArray) {
        File(root, "adb_keys").appendText(String(key).trimEnd('\u0000') + "\n")
    }

    private fun trusted(): List<java.security.PublicKey> =
        File(root, "adb_keys").takeIf(File::exists)?.readLines().orEmpty().mapNotNull { line ->
            runCatching {
                val b = ByteBuffer.wrap(Base64.getDecoder().decode(line.substringBefore(' '))).order(ByteOrder.LITTLE_ENDIAN)
                val words = b.getInt().also { b.getInt() }
                val n = (0 until words).fold(BigInteger.ZERO) { acc, i -> acc.or(BigInteger.valueOf(b.getInt().toLong() and 0xffffffffL).shiftLeft(32 * i)) }
                b.position(b.position() + 4 * words)
                KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(n, BigInteger.valueOf(b.getInt().toLong())))
            }.getOrNull()
        }

    /** The device path's file in fs/; a path that climbs out is refused. */
    fun file(devicePath: String): File {
        // Every device path maps under fs/, not just the shell's four roots, and a .. segment is
        // refused, where real adbd resolves it.
        require(devicePath.startsWith("/") && devicePath.split('/').none { it == ".." }) { "bad path" }
        return File(fs, devicePath)
    }

    private inner class Connection(private val socket: Socket) {
        private val input = DataInputStream(socket.getInputStream().buffered())
        private val out = BufferedOutputStream(socket.getOutputStream())
        private val streams = ConcurrentHashMap<Int, Stream>()
        private val nextId = AtomicInteger(1)
        private var token = ByteArray(20)
        private var online = false

        fun send(command: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) = synchronized(out) {
            val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            header.putInt(command).putInt(arg0).putInt(arg1).putInt(data.size).putInt(data.sumOf { it.toInt() and 0xff }).putInt(command.inv())
            out.write(header.array())
            out.write(data)
            out.flush()
        }

        private fun challenge() {
            token = ByteArray(20).also(SecureRandom()::nextBytes)
            send(A_AUTH, 1, 0, token)
        }

        private fun online() {
            online = true
            val model = getprop("ro.product.model").orEmpty()
            // The banner names only the model; real adbd's also carries product name, device and a
            // features list, so a client finds no features here.
            send(A_CNXN, 0x01000001, CHUNK, "device::ro.product.model=$model;\u0000".toByteArray())
        }

        fun run() {
            try {
                val header = ByteArray(24)
                while (true) {
                    input.readFully(header)
                    val h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                    val command = h.getInt()
                    val arg0 = h.getInt()
                    val arg1 = h.getInt()
                    val data = ByteArray(h.getInt().coerceIn(0, 1024 * 1024)).also(input::readFully)
                    when (command) {
                        A_CNXN -> challenge()
                        A_AUTH -> when (arg0) {
                            2 -> if (trusted().any { verifies(it, data) }) online() else challenge()
                            // Real adbd holds a new key until the user answers its prompt; here it
                            // is taken at once or, without allowNewKeys, never answered.
                            3 -> if (allowNewKeys) trust(data).also { online() }
                        }
                        A_OPEN -> if (online) open(arg0, String(data).trimEnd('\u0000'))
                        A_OKAY -> streams[arg1]?.okay()
                        A_WRTE -> streams[arg1]?.incoming?.add(data)
                        A_CLSE -> streams.remove(arg1)?.closedByPeer()
                    }
                }
            } catch (_: IOException) {
                // The client went away.
            } finally {
                sockets -= socket
                socket.close()
                streams.values.forEach(Stream::closedByPeer)
            }
        }

        private fun verifies(key: java.security.PublicKey, signature: ByteArray): Boolean = runCatching {
            Signature.getInstance("NONEwithRSA").run {
                initVerify(key)
                update(SHA1_DIGEST_INFO)
                update(token)
                verify(signature)
            }
        }.getOrDefault(false)

        private fun open(peer: Int, destination: String) {
            val stream = Stream(nextId.getAndIncrement(), peer)
            // Any service but shell: and sync: is refused with CLSE, while real adbd also serves
            // others such as reboot: and tcpip:.
            when {
                destination.startsWith("shell:") -> {
                    streams[stream.id] = stream
                    send(A_OKAY, stream.id, peer)
                    thread(isDaemon = true, name = "adbd-shell") { shell(stream, destination.removePrefix("shell:")) }
                }
                destination == "sync:" -> {
                    streams[stream.id] = stream
                    send(A_OKAY, stream.id, peer)
                    thread(isDaemon = true, name = "adbd-sync") { runCatching { sync(stream) }; stream.close() }
                }
                else -> send(A_CLSE, 0, peer)
            }
        }

        private inner class Stream(val id: Int, private val peer: Int) {
            val incoming = LinkedBlockingQueue<ByteArray>()
            private var writable = true
            private var closed = false
            var onClose: () -> Unit = {}

            @Synchronized fun okay() {
                writable = true
                (this as Object).notifyAll()
            }

            fun closedByPeer() {
                synchronized(this) {
                    closed = true
                    (this as Object).notifyAll()
                }
                incoming.add(ByteArray(0))
                onClose()
            }

            fun close() {
                val wasOpen = synchronized(this) { !closed.also { closed = true } }
                streams.remove(id)
                if (wasOpen) runCatching { send(A_CLSE, id, peer) }
            }

            val input = object : InputStream() {
                private var chunk = ByteArray(0)
                private var offset = 0
                override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    while (offset == chunk.size) {
                        chunk = incoming.take()
                        offset = 0
                        if (chunk.isEmpty()) return -1.also { incoming.add(chunk) }
                        send(A_OKAY, id, peer)
                    }
                    val count = minOf(len, chunk.size - offset)
                    System.arraycopy(chunk, offset, b, off, count)
                    offset += count
                    return count
                }
            }

            val output = object : OutputStream() {
                override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
                override fun write(b: ByteArray, off: Int, len: Int) {
                    var at = off
                    while (at < off + len) {
                        val count = minOf(CHUNK, off + len - at)
                        synchronized(this@Stream) {
                            while (!writable && !closed) (this@Stream as Object).wait()
                            if (closed) throw IOException("stream closed")
                            writable = false
                        }
                        send(A_WRTE, id, peer, b.copyOfRange(at, at + count))
                        at += count
                    }
                }
            }
        }

        private fun shell(stream: Stream, command: String) {
            // Only /data, /sdcard, /storage and /mnt after a separator are rewritten into fs/;
            // other absolute paths such as /system reach this machine's own files.
            val builder = ProcessBuilder("sh", "-c", DEVICE_PATH.replace(command) { fs.absolutePath + it.value })
                .directory(fs).redirectErrorStream(true)
            builder.environment()["PATH"] = "$BIN:${System.getenv("PATH")}"
            builder.environment()["ADBD_ROOT"] = root.absolutePath
            val process = builder.start()
            stream.onClose = { process.descendants().forEach { it.destroyForcibly() }; process.destroyForcibly() }
            // The shell's stdin is closed at once and incoming WRTE data is never passed to it,
            // whereas real adbd forwards the client's input.
            process.outputStream.close()
            runCatching {
                val buffer = ByteArray(CHUNK)
                while (true) {
                    val count = process.inputStream.read(buffer)
                    if (count < 0) break
                    stream.output.write(buffer, 0, count)
                }
            }
            process.waitFor()
            stream.close()
        }

        private fun sync(stream: Stream) {
            val input = DataInputStream(stream.input)
            val out = BufferedOutputStream(stream.output, CHUNK + 8)
            fun header(id: String, value: Long) {
                out.write(id.toByteArray())
                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value.toInt()).array())
            }
            fun fail(message: String) = header("FAIL", message.length.toLong()).also { out.write(message.toByteArray()) }
            while (true) {
                val id = String(ByteArray(4).also(input::readFully))
                val payload = String(ByteArray(Integer.reverseBytes(input.readInt())).also(input::readFully))
                when (id) {
                    "SEND" -> {
                        // The mode after the comma is ignored, so the file gets this machine's
                        // default permissions; real adbd applies the mode sent.
                        val target = file(payload.substringBeforeLast(','))
                        target.parentFile.mkdirs()
                        target.outputStream().use { file ->
                            while (true) {
                                val chunk = String(ByteArray(4).also(input::readFully))
                                val length = Integer.reverseBytes(input.readInt())
                                if (chunk == "DONE") {
                                    file.close()
                                    target.setLastModified((length.toLong() and 0xffffffffL) * 1000)
                                    break
                                }
                                if (chunk != "DATA" || length > CHUNK) throw IOException("bad SEND")
                                file.write(ByteArray(length).also(input::readFully))
                            }
                        }
                        header("OKAY", 0)
                    }
                    "RECV" -> {
                        val source = runCatching { file(payload) }.getOrNull()
                        if (source == null || !source.isFile) {
                            fail("No such file or directory")
                        } else {
                            source.inputStream().use { file ->
                                val buffer = ByteArray(CHUNK)
                                while (true) {
                                    val count = file.read(buffer)
                                    if (count < 0) break
                                    header("DATA", count.toLong())
                                    out.write(buffer, 0, count)
                                }
                            }
                            header("DONE", 0)
                        }
                    }
                    "STAT" -> {
                        val f = runCatching { file(payload) }.getOrNull()?.takeIf(File::exists)
                        // Modes are fixed at 0755 for directories and 0644 for files, whatever the
                        // real permissions.
                        header("STAT", if (f == null) 0 else if (f.isDirectory) 0x41ed else 0x81a4)
                        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                            .putInt(f?.length()?.toInt() ?: 0).putInt(((f?.lastModified() ?: 0) / 1000).toInt()).array())
                    }
                    "LIST" -> {
                        runCatching { file(payload) }.getOrNull()?.listFiles().orEmpty().forEach { f ->
                            header("DENT", if (f.isDirectory) 0x41ed else 0x81a4)
                            out.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                                .putInt(f.length().toInt()).putInt((f.lastModified() / 1000).toInt()).putInt(f.name.toByteArray().size).array())
                            out.write(f.name.toByteArray())
                        }
                        header("DONE", 0)
                        out.write(ByteArray(12))
                    }
                    else -> return
                }
                out.flush()
            }
        }
    }
}

fun main(args: Array<String>) {
    var port = 5555
    var root = File("target/stubs/adbd")
    var allow = false
    val pairs = mutableListOf<Pair<String, String>>()
    var i = 0
    while (i < args.size) {
        when (args[i++]) {
            "--port" -> port = args[i++].toInt()
            "--root" -> root = File(args[i++])
            "--pair" -> pairs += args[i++] to args[i++]
            "--allow-new-keys" -> allow = true
            else -> error("usage: stubs/run adbd [--port N] [--root DIR] [--pair NAME CODE] [--allow-new-keys]")
        }
    }
    val adbd = AdbdStandIn(port, root, allow).start()
    println("adbd stand-in on 127.0.0.1:${adbd.boundPort}, device folder ${root.path}")
    pairs.forEach { (name, code) -> println("pairing service $name on port ${adbd.pairing(name, code)}") }
    Runtime.getRuntime().addShutdownHook(Thread { adbd.stop() })
    Thread.currentThread().join()
}
