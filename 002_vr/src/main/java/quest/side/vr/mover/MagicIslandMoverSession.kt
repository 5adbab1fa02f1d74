/*
 * Runs one Mover session on an IO coroutine scope and reports progress through state, which goes
 * from Idle through Starting, WaitingForService, Ready and Stopping, and ends at Idle or Failed.
 * start and end are synchronized and check running, so a second start is ignored and a run ends
 * only once. end closes the listener and sockets to unblock the accept and read loops, then
 * restores the leases after the run job has finished. Each accepted connection gets its own reader
 * coroutine. A pose writer shares the codec lock with the reader's replies, and submitPose only
 * replaces the pose that the writers send next.
 */
package quest.side.vr.mover

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import quest.side.vr.devicecontrols.AdbShellCommand

/**
 * One Mover run against the headset's Magic Island casting service. It snapshots the properties
 * the run touches, pauses Guardian, listens on loopback and starts the service pointed at that
 * port. The service connects and sends its session token, frame counters, markers and video; the
 * session answers the token with hello and config, acknowledges each marker, pulses once video
 * flows (desktop controls engage) and then writes the latest pose at most every 24 ms. Stop, or a
 * transport failure, closes the sockets, restores the properties and releases Guardian.
 */
internal class MagicIslandMoverSession(context: Context) {
    private val adb = MoverAdbAccess(context)
    /**
     * Wraps adb access as a suspending function, so the guardian lease, the property restore and
     * the commands all go through one executor.
     */
    private val execute: suspend (AdbShellCommand) -> MoverAdbResult = { adb.execute(it) }
    private val properties = MoverMagicIslandPropertyLease()
    private val guardian = MoverGuardianLease(execute)
    /**
     * With SupervisorJob, a failed run job does not cancel the scope, so the cleanup that end
     * launches can still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutableState = MutableStateFlow<MoverSessionState>(MoverSessionState.Idle)
    val state: StateFlow<MoverSessionState> = mutableState.asStateFlow()
    /**
     * Holds only the newest pose. StateFlow conflates, so a slow writer skips intermediate poses
     * instead of queueing them, and a value equal to the current one is not sent again.
     */
    private val latestPose = MutableStateFlow<MoverPose?>(null)
    /**
     * A concurrent set, because the accept loop adds connections while reader coroutines remove
     * themselves.
     */
    private val connections = ConcurrentHashMap.newKeySet<Connection>()
    private var server: ServerSocket? = null
    private var runJob: Job? = null
    private var tokenObserved = false

    @Volatile var running = false
        private set
    @Volatile var desktopControlActive = false
        private set
    @Volatile var controlStarted = false
        private set
    val firstVideoObserved = AtomicBoolean(false)

    /** The casting service's side of one accepted socket. */
    class Connection(val socket: Socket, val codec: MagicIslandControlCodec) {
        val parser = MagicIslandPacketParser()
        var token: ByteArray? = null
        // Volatile because the pose writer reads it while the reader updates it. It stays at 1
        // until a frame packet arrives.
        @Volatile var frame = 1L
        var videoStarted = false
    }

    fun submitPose(pose: MoverPose) {
        latestPose.value = pose
    }

    @Synchronized
    fun start() {
        // A call during an active run does nothing. Otherwise the flags left by the previous run
        // are reset before the new run job starts.
        if (running) return
        running = true
        desktopControlActive = false
        controlStarted = false
        tokenObserved = false
        firstVideoObserved.set(false)
        mutableState.value = MoverSessionState.Starting("Preparing Mover…")
        runJob = scope.launch { run() }
    }

    /**
     * Passes no failure, so the run ends at Idle unless the restore or the release fails.
     */
    fun stop() = end(null)

    fun abortTransport(reason: String) {
        Log.w(TAG, "transport aborted: $reason")
        end(reason)
    }

    /**
     * Ends a run once; without a run, a stop retries a cleanup that is still pending.
     */
    @Synchronized
    private fun end(failure: String?) {
        val current = mutableState.value
        // With no active run, a failure reason returns at once. A plain stop continues only when
        // the state is Failed with cleanupPending, so a second stop after a failed restore tries
        // the restore and the release again.
        if (!running && (failure != null || current !is MoverSessionState.Failed || !current.cleanupPending)) return
        running = false
        desktopControlActive = false
        val job = runJob
        runJob = null
        // Closing the listener makes accept throw IOException, and closing each socket makes its
        // blocked read fail. Together they end the loops in run and readConnection.
        runCatching { server?.close() }
        connections.forEach { runCatching { it.socket.close() } }
        mutableState.value = MoverSessionState.Stopping("Stopping Mover…")
        // Cleanup runs in its own coroutine because end can be called from inside the run job.
        // Joining that job inline would wait on itself, so cancelAndJoin here first waits for the
        // run to finish.
        scope.launch {
            job?.cancelAndJoin()
            val restoreFailure = properties.restore(execute)
            val releaseFailure = (guardian.release() as? GuardianLeaseResult.Failed)?.message
            // The abort reason wins over a restore failure, and a restore failure wins over a
            // release failure. Only a run with none of them ends at Idle.
            val message = failure ?: restoreFailure ?: releaseFailure
            mutableState.value =
                if (message == null) MoverSessionState.Idle else moverFailureState(message, properties, guardian)
        }
    }

    private suspend fun run() {
        // The snapshot is read before anything changes, so the property lease can later restore
        // the original values.
        val read = execute(MagicIslandCommands.snapshot())
        val snapshot = (read as? MoverAdbResult.Success)?.let { MagicIslandCommands.parseSnapshot(it.output) }
            ?: return abortTransport(
                (read as? MoverAdbResult.Failed)?.message ?: "Magic Island settings could not be read.",
            )
        properties.capture(snapshot)
        // The guardian lease is primed with the snapshot's pause state before acquiring, so the
        // release knows whether Guardian was already paused.
        guardian.prime(snapshot.guardianPaused)
        (guardian.acquire() as? GuardianLeaseResult.Failed)?.let { return abortTransport(it.message) }
        // Port 0 lets the system choose a free port, and binding to loopback keeps the listener
        // reachable only from the headset. use closes it on every exit path.
        ServerSocket(0, 4, InetAddress.getLoopbackAddress()).use { listener ->
            server = listener
            val sessionUuid = UUID.randomUUID().toString()
            // All connections share this codec. The second argument is the current millisecond
            // clock, zero-padded to 15 digits, so 123 becomes "000000000000123".
            val codec = MagicIslandControlCodec(sessionUuid, String.format(Locale.US, "%015d", System.currentTimeMillis()))
            mutableState.value = MoverSessionState.WaitingForService(listener.localPort)
            val started = execute(MagicIslandCommands.start(listener.localPort, sessionUuid))
            // The start must succeed as an adb call and its output must also report success,
            // otherwise the run aborts.
            if (started !is MoverAdbResult.Success || !MagicIslandCommands.actionSucceeded(started.output)) {
                return abortTransport(
                    (started as? MoverAdbResult.Failed)?.message ?: "Magic Island could not be started for Mover.",
                )
            }
            coroutineScope {
                // The watchdog is a child of this scope, so it is cancelled with the run job.
                launch { startupWatchdog() }
                try {
                    while (running) {
                        // accept blocks on an IO thread, and runInterruptible lets cancellation
                        // interrupt it. Each connection gets its own reader, and the loop goes
                        // back to accepting.
                        val connection = Connection(runInterruptible { listener.accept() }, codec)
                        connections += connection
                        publishReady()
                        launch { readAcceptedConnection(connection) }
                    }
                } catch (_: IOException) {
                    // The listener closes when the run ends.
                }
            }
        }
    }

    @Synchronized
    private fun publishReady() {
        // Reports the number of live connections and whether any connection has sent a token yet.
        if (running) mutableState.value = MoverSessionState.Ready(connections.size, tokenObserved)
    }

    /**
     * After 25 seconds, aborts unless desktop controls engaged; the reason names the first stage that
     * never happened.
     */
    private suspend fun startupWatchdog() {
        // Waits 25,000 ms. If no socket sent a token by then, the reason names the connection
        // stage; if a token came but no video did, it names the video stage.
        delay(25_000)
        if (running && !desktopControlActive) {
            val reason = when {
                !controlStarted -> "Magic Island did not connect to the headset-only Mover socket."
                !firstVideoObserved.get() -> "Magic Island connected, but no video frame arrived for Mover controls."
                else -> "Magic Island video started, but desktop controls did not engage."
            }
            abortTransport(reason)
        }
    }

    /**
     * Accepted connections are read the same way as any other connection.
     */
    private suspend fun readAcceptedConnection(connection: Connection) =
        readConnection(connection)

    suspend fun readConnection(connection: Connection) = coroutineScope {
        val codec = connection.codec
        val input = connection.socket.getInputStream()
        val output = connection.socket.getOutputStream()
        // The lock is the codec shared by all connections, so the reader's replies and the pose
        // writer's packets never interleave within one write and flush.
        fun send(packet: MagicIslandControlCodec.() -> ByteArray) = synchronized(codec) {
            output.write(codec.packet())
            output.flush()
        }
        // Each read fills a 16 KiB buffer, and the parser gets a copy of exactly the bytes read,
        // so reusing the buffer cannot change what was already fed.
        val buffer = ByteArray(16 * 1024)
        try {
            while (running) {
                val count = runInterruptible { input.read(buffer) }
                if (count < 0) break
                for (packet in connection.parser.feed(buffer.copyOf(count))) {
                    // Only the first token on a connection counts. It triggers hello and then
                    // config, and later tokens are ignored.
                    MagicIslandPacketFields.sessionToken(packet)?.takeIf { connection.token == null }?.let { token ->
                        connection.token = token
                        controlStarted = true
                        send { hello(token) }
                        send { config(token) }
                        tokenObserved = true
                        publishReady()
                    }
                    // Packets that arrive before the token are skipped.
                    val token = connection.token ?: continue
                    MagicIslandPacketFields.frame(packet, token)?.let { connection.frame = it }
                    // Each marker is acknowledged with the frame number last seen on this
                    // connection.
                    MagicIslandPacketFields.marker(packet)?.let { marker -> send { markerAck(token, connection.frame, marker) } }
                    // The first H264 packet on a connection sends one pulse, marks desktop
                    // controls active and starts a pose writer. Later video packets on that
                    // connection do nothing here.
                    if (!connection.videoStarted && MagicIslandPacketFields.hasH264Video(packet)) {
                        connection.videoStarted = true
                        firstVideoObserved.set(true)
                        send { pulse(token, connection.frame, 1L) }
                        desktopControlActive = true
                        launch {
                            try {
                                latestPose.filterNotNull().collect { pose ->
                                    val writeStartedAt = System.nanoTime()
                                    send { pose(token, connection.frame, pose) }
                                    // The delay is computed from the time the write started, so
                                    // time spent writing counts toward the interval.
                                    delay(MoverPoseWriteCadence.remainingDelayMillis(writeStartedAt, System.nanoTime()))
                                }
                            } catch (_: IOException) {
                                // Closing the socket lets the reader end this connection.
                                runCatching { connection.socket.close() }
                            }
                        }
                    }
                }
            }
        } catch (_: IOException) {
            // A closed socket ends this connection.
        } finally {
            // Runs on every exit, whether from end of stream, a socket error or a stop, so the
            // connection never stays in the set.
            runCatching { connection.socket.close() }
            connections -= connection
        }
        // Collecting a StateFlow never completes. Without this cancel the pose writer would keep
        // coroutineScope, and this reader, from returning.
        coroutineContext.cancelChildren()
        if (running) {
            // If the last connection closes during a run, the run aborts; if others remain, only
            // the Ready count is updated.
            if (connections.isEmpty()) abortTransport("Magic Island closed the Mover connection.") else publishReady()
        }
    }

    private companion object {
        const val TAG = "MelreDorMoverSession"
    }
}
