/*
 * Finds a DNS-SD service endpoint by running NsdManager discovery and returning the first host and
 * port that passes AdbRecoveryContracts checks and is not excluded. discover blocks the caller on
 * a latch until a candidate is accepted, discovery fails to start, or the timeout passes; its
 * finally block then stops discovery, closes the resolver and releases the multicast lock. Found
 * services with no usable address go to a resolver: per-service info callbacks on API 34 and
 * later, or a one-at-a-time queue below that. Both resolvers share the stopped flag with discover
 * and stop taking new work once it is set.
 */
package quest.side.vr.devicecontrols.recovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object AdbEndpointDiscovery {
    /**
     * Cap on info callbacks registered at once by the API 34 resolver; services beyond it are
     * dropped, not queued.
     */
    private const val MAX_TRACKED_SERVICES = 32
    /**
     * Cap on services waiting in the serial resolver's queue; extra services are ignored until a
     * slot frees and they are reported again.
     */
    private const val MAX_PENDING_SERVICES = 32

    /**
     * Returns null when NsdManager is unavailable, on timeout, on a failed discovery start or on
     * any non-interrupt exception; InterruptedException is rethrown with the thread's interrupt
     * flag restored.
     */
    fun discover(
        context: Context,
        serviceType: String,
        expectedServiceName: String? = null,
        expectedPort: Int? = null,
        excludedEndpoints: Set<AdbEndpoint> = emptySet(),
        timeoutMs: Long,
        multicastLockTag: String
    ): AdbEndpoint? {
        val nsdManager = context.getSystemService(NsdManager::class.java) ?: return null
        val wifiManager = context.getSystemService(WifiManager::class.java)
        val multicastLock = wifiManager?.createMulticastLock(multicastLockTag)
        val localAddresses = localNetworkAddresses(includeLoopback = true)
        val endpoint = AtomicReference<AdbEndpoint?>(null)
        val latch = CountDownLatch(1)
        // Set both by onDiscoveryStarted and right after discoverServices returns, so it stays
        // false only if discoverServices threw; it decides whether the finally block calls
        // stopServiceDiscovery.
        val discovering = AtomicBoolean(false)
        val stopped = AtomicBoolean(false)

        // Returns true whenever some address is acceptable, even if another thread already won, so
        // callers stop resolving that service; compareAndSet keeps only the first winner and
        // counts the latch down once.
        fun acceptCandidate(serviceInfo: NsdServiceInfo): Boolean {
            val candidates = serviceHostAddresses(serviceInfo).mapNotNull { host ->
                AdbEndpoint(host.hostAddress.orEmpty(), serviceInfo.port) to host
            }
            // Each address is paired with the service port and tried in order; for hosts A and B
            // on port 5555 with A:5555 excluded, B:5555 is checked next.
            val candidate = candidates.firstOrNull { (candidateEndpoint, host) ->
                candidateEndpoint !in excludedEndpoints &&
                    AdbRecoveryContracts.isResolvedServiceCandidate(
                        expectedName = expectedServiceName,
                        actualName = serviceInfo.serviceName,
                        expectedType = serviceType,
                        actualType = serviceInfo.serviceType,
                        host = host.hostAddress.orEmpty(),
                        port = serviceInfo.port,
                        expectedPort = expectedPort,
                        localAddresses = localAddresses,
                        hostIsLoopback = host.isLoopbackAddress
                    )
            }?.first
            if (candidate != null) {
                if (endpoint.compareAndSet(null, candidate)) {
                    stopped.set(true)
                    latch.countDown()
                }
                return true
            }
            return false
        }

        val resolver = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Api34ServiceResolver(
                manager = nsdManager,
                stopped = stopped,
                callbackExecutor = context.mainExecutor,
                onResolved = ::acceptCandidate
            )
        } else {
            SerialServiceResolver(
                manager = nsdManager,
                stopped = stopped,
                onResolved = ::acceptCandidate
            )
        }

        val callbacks = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) { discovering.set(true) }
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Types are compared without trailing dots, so "_x._tcp." matches "_x._tcp".
                if (stopped.get() || serviceInfo.serviceType.trimEnd('.') != serviceType.trimEnd('.')) return
                if (expectedServiceName != null && serviceInfo.serviceName != expectedServiceName) return
                // The found info may already carry addresses, so it is tried directly before
                // paying for a resolve.
                if (!acceptCandidate(serviceInfo)) resolver.resolve(serviceInfo)
            }
            override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            // Releases the waiting caller early; endpoint is still null, so discover returns null.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { latch.countDown() }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }

        return try {
            // Not reference counted, so the single release in finally frees the lock.
            multicastLock?.setReferenceCounted(false)
            multicastLock?.acquire()
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, callbacks)
            discovering.set(true)
            // The await result is ignored; endpoint is read either way and is null if nothing was
            // accepted in time.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            endpoint.get()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw e
        } catch (_: Exception) {
            null
        } finally {
            // Setting stopped before closing the resolver makes in-flight resolve callbacks bail
            // out instead of starting more work.
            stopped.set(true)
            resolver.close()
            if (discovering.get()) {
                runCatching { nsdManager.stopServiceDiscovery(callbacks) }
            }
            runCatching {
                if (multicastLock?.isHeld == true) multicastLock.release()
            }
        }
    }

    private interface ServiceResolver {
        fun resolve(serviceInfo: NsdServiceInfo)
        fun close()
    }

    private class Api34ServiceResolver(
        private val manager: NsdManager,
        private val stopped: AtomicBoolean,
        private val callbackExecutor: Executor,
        private val onResolved: (NsdServiceInfo) -> Boolean
    ) : ServiceResolver {
        /**
         * Guards both callbacks and closed.
         */
        private val lock = Object()
        private val callbacks = LinkedHashMap<String, NsdManager.ServiceInfoCallback>()
        private var closed = false

        override fun resolve(serviceInfo: NsdServiceInfo) {
            val key = serviceKey(serviceInfo)
            // lateinit lets the callback pass itself to unregister and forget.
            lateinit var callback: NsdManager.ServiceInfoCallback
            callback = object : NsdManager.ServiceInfoCallback {
                override fun onServiceUpdated(updatedService: NsdServiceInfo) {
                    if (stopped.get()) {
                        unregister(key, callback)
                        return
                    }
                    // If nothing was acceptable the callback stays registered and waits for
                    // further updates.
                    if (onResolved(updatedService)) unregister(key, callback)
                }

                override fun onServiceLost() {
                    unregister(key, callback)
                }

                // Only drops the map entry; a failed or already unregistered callback needs no
                // unregister call.
                override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {
                    forget(key, callback)
                }

                override fun onServiceInfoCallbackUnregistered() {
                    forget(key, callback)
                }
            }
            synchronized(lock) {
                // One callback per service key; close or stop blocks all later registrations.
                if (closed || stopped.get() || callbacks.size >= MAX_TRACKED_SERVICES || callbacks.containsKey(key)) return
                try {
                    // Nothing is stored if registration throws, so the key can be retried on a
                    // later find.
                    manager.registerServiceInfoCallback(serviceInfo, callbackExecutor, callback)
                    callbacks[key] = callback
                } catch (_: Exception) {
                    // Registration failures are ignored.
                }
            }
        }

        /**
         * The map is snapshotted and cleared under the lock, while the unregister calls run
         * outside it.
         */
        override fun close() {
            val pending = synchronized(lock) {
                closed = true
                callbacks.values.toList().also { callbacks.clear() }
            }
            pending.forEach { callback -> runCatching { manager.unregisterServiceInfoCallback(callback) } }
        }

        private fun unregister(key: String, callback: NsdManager.ServiceInfoCallback) {
            // forget succeeds only for the callback currently stored under the key, so each
            // callback is unregistered at most once.
            if (!forget(key, callback)) return
            runCatching { manager.unregisterServiceInfoCallback(callback) }
        }

        private fun forget(key: String, callback: NsdManager.ServiceInfoCallback): Boolean {
            return synchronized(lock) {
                // Identity comparison, so a callback that no longer owns its key leaves the
                // current entry alone.
                if (callbacks[key] !== callback) {
                    false
                } else {
                    callbacks.remove(key)
                    true
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private class SerialServiceResolver(
        private val manager: NsdManager,
        private val stopped: AtomicBoolean,
        private val onResolved: (NsdServiceInfo) -> Boolean
    ) : ServiceResolver {
        private data class PendingService(val key: String, val serviceInfo: NsdServiceInfo)

        private val lock = Object()
        private val pending = ArrayDeque<PendingService>()
        /**
         * Holds keys that are queued or being resolved, so the same service is not queued twice.
         */
        private val knownServices = LinkedHashSet<String>()
        /**
         * True while one resolveService call is outstanding; only one runs at a time.
         */
        private var resolving = false

        override fun resolve(serviceInfo: NsdServiceInfo) {
            val key = serviceKey(serviceInfo)
            val shouldStart = synchronized(lock) {
                if (stopped.get() || key in knownServices || pending.size >= MAX_PENDING_SERVICES) return
                knownServices.add(key)
                pending.addLast(PendingService(key, serviceInfo))
                // Starts work only when idle; otherwise finish chains to the queued entry.
                !resolving
            }
            if (shouldStart) resolveNext()
        }

        override fun close() {
            // Only drops queued work; an outstanding resolve still ends, and its callback sees
            // stopped.
            synchronized(lock) { pending.clear() }
        }

        private fun resolveNext() {
            val next = synchronized(lock) {
                if (stopped.get() || resolving || pending.isEmpty()) return
                resolving = true
                pending.removeFirst()
            }
            try {
                manager.resolveService(
                    next.serviceInfo,
                    object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                            // Forgetting the key lets a later onServiceFound queue the service
                            // again.
                            finish(next.key, allowRediscovery = true)
                        }

                        override fun onServiceResolved(resolvedService: NsdServiceInfo) {
                            // An accepted service keeps its key known, so it is never resolved
                            // again; a rejected one is forgotten and may be retried.
                            val resolved = !stopped.get() && onResolved(resolvedService)
                            finish(next.key, allowRediscovery = !resolved)
                        }
                    }
                )
            } catch (_: Exception) {
                // A synchronous throw from resolveService takes the same path as an asynchronous
                // failure.
                finish(next.key, allowRediscovery = true)
            }
        }

        private fun finish(serviceKey: String, allowRediscovery: Boolean) {
            val hasMore = synchronized(lock) {
                resolving = false
                if (allowRediscovery) {
                    knownServices.remove(serviceKey)
                }
                // Chains to the next queued service, so one call drains the queue until it empties
                // or stopped is set.
                !stopped.get() && pending.isNotEmpty()
            }
            if (hasMore) resolveNext()
        }
    }

    @Suppress("DEPRECATION")
    private fun serviceHostAddresses(serviceInfo: NsdServiceInfo): List<InetAddress> {
        // On API 34 and later the full hostAddresses list is used when non-empty; otherwise the
        // single deprecated host, or an empty list when that is null.
        val resolvedAddresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            serviceInfo.hostAddresses.takeIf(List<InetAddress>::isNotEmpty)
        } else {
            null
        }
        return resolvedAddresses ?: listOfNotNull(serviceInfo.host)
    }

    private fun serviceKey(serviceInfo: NsdServiceInfo): String {
        // The network handle separates the same service seen on different networks; before API 33
        // every key uses "legacy", giving keys such as "name|_x._tcp|legacy".
        val network = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            serviceInfo.network?.networkHandle?.toString() ?: "default"
        } else {
            "legacy"
        }
        return "${serviceInfo.serviceName}|${serviceInfo.serviceType.trimEnd('.')}|$network"
    }

    fun localNetworkAddresses(includeLoopback: Boolean): Set<String> {
        val addresses = mutableSetOf<String>()
        // Any enumeration failure is swallowed, leaving whatever addresses were collected so far.
        runCatching {
            NetworkInterface.getNetworkInterfaces().asSequence().forEach { networkInterface ->
                networkInterface.inetAddresses.asSequence().forEach { address ->
                    if (includeLoopback || !address.isLoopbackAddress) {
                        // Hosts that normalize to empty are skipped.
                        val normalized = AdbRecoveryContracts.normalizeHost(address.hostAddress.orEmpty()).ifEmpty { null }
                        if (normalized != null) addresses.add(normalized)
                    }
                }
            }
        }
        return addresses
    }

    /**
     * True only if a TCP connect completes within timeoutMs; the socket is closed at once and any
     * exception yields false.
     */
    fun isTcpReachable(endpoint: AdbEndpoint, timeoutMs: Int = 400): Boolean = runCatching {
        Socket().use { socket -> socket.connect(InetSocketAddress(endpoint.host, endpoint.port), timeoutMs) }
        true
    }.getOrDefault(false)
}
