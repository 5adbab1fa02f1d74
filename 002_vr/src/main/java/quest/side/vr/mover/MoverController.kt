/*
 * Runs one Mover session from the page: it checks setup, runs a controller preflight over ADB,
 * optionally calibrates head look from the headset motion sensor, then starts the shared session
 * and feeds it poses. The caller calls enter() before start(), and calls leave() or destroy() to
 * release everything. Once running, a 24 ms tick loop, a controller polling loop and sensor
 * callbacks all update the same fields and feed poseIntegrator, whose poses go to
 * session.submitPose. Every change of session state goes through renderState, which matches the
 * local runningRequested flag to the session. Every stop path goes through stopMover.
 */
package quest.side.vr.mover

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.util.Log
import java.util.EnumMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import quest.side.vr.mover.install.MagicIslandPrerequisiteProbe
import quest.side.vr.mover.install.MagicIslandPrerequisiteStatus

internal class MoverController(context: Context) : SensorEventListener {
    private val applicationContext = context.applicationContext
    private val session = MoverSessionOwner.get(applicationContext)
    private val sensorManager = applicationContext.getSystemService(SensorManager::class.java)
    private val controllerAdbAccess = MoverAdbAccess(applicationContext)
    /**
     * All coroutines here run on the main dispatcher, so the tick loop, polling loop and startup
     * job never run at the same time as each other. SupervisorJob keeps one failed child from
     * cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val preferences =
            applicationContext.getSharedPreferences("mover_settings", Context.MODE_PRIVATE)

    /**
     * Set by enter() and cleared by leave(). start() requires it, and renderState keeps an active
     * session only while it is true.
     */
    private var entered = false
    var settings = MoverSettings.read(preferences)
        private set
    private var input = MoverInput()
    /**
     * -1 means no fresh controller snapshot has arrived since the last clearInput().
     */
    private var lastFreshControllerInputMillis = -1L
    /**
     * Reset by clearInput() so that the first tick after a start measures a small dt instead of
     * the whole time since boot.
     */
    private var lastTickMillis = 0L
    /**
     * This is local intent, separate from the session's own state. Async steps check it after each
     * suspension, because stopMover or failControllerPreflight can clear it in the meantime.
     */
    private var runningRequested = false
    private var startupJob: Job? = null
    /**
     * Shown as the status once the session is back to Idle, so the reason for a stop stays
     * visible. beginMover clears it.
     */
    private var controllerStopMessage: String? = null
    var statusMessage = "Checks both controllers, then starts Mover."
        private set
    var controllerSummary = "Controller checks begin when you press Start Mover."
        private set
    var lookSummary = ""
        private set
    private var tickJob: Job? = null
    private var controllerPollingJob: Job? = null
    private var magicIslandReady = false
    private var magicIslandStatusSummary = "Checking whether Mover is ready…"
    var setupStatus: MagicIslandPrerequisiteStatus =
        MagicIslandPrerequisiteStatus.Missing
        private set
    private val poseIntegrator = MoverPoseIntegrator()
    private val controllerTracker = MoverControllerSnapshotTracker(
        CONTROLLER_CAPTURE_MAX_AGE_MS,
    )
    private val controllerInputProcessor = MoverControllerInputProcessor(
        MAX_CONSECUTIVE_CONTROLLER_FAILURES,
    )
    private val headOrientationEstimator = MoverHmdImuOrientationEstimator()
    private var headSensorRegistered = false
    /**
     * Head look drives the camera only while armed. It is set after a successful recenter, either
     * at once or after background gravity alignment finishes.
     */
    private var headLookArmed = false
    private var headLookRecenterRequested = false
    /**
     * Holds the elapsedRealtimeNanos time when background alignment was requested, or -1 when none
     * is pending. tick() uses it to apply the 2 s alignment timeout.
     */
    private var headLookRecenterRequestedAtNanos = -1L
    private var latestHeadLookTarget: MoverLookTarget? = null
    /**
     * Arrival time of the last TRACKING sample, or -1. headSensorAgeNanos maps -1 to
     * Long.MAX_VALUE, which counts as stale.
     */
    private var lastFreshHeadSensorArrivalNanos = -1L
    private var lastDiagnosticLogMillis = 0L
    private var lastHeadSensorDiagnosticLogMillis = 0L
    private var headSensorEventCount = 0L
    private var headCalibrationDiagnosticsLogged = false
    /**
     * Counts head sensor updates per status for the diagnostic log. stopHeadSensor clears it
     * through resetHeadSensorDiagnostics.
     */
    private val headSensorStatusCounts =
        EnumMap<MoverHmdImuUpdateStatus, Long>(MoverHmdImuUpdateStatus::class.java)
    private var lastHeadSensorUpdate: MoverHmdImuUpdate? = null
    private var headSensorWarningVisible = false

    val state: MoverSessionState get() = session.state.value
    val requested: Boolean get() = runningRequested
    /**
     * True only when the session failed and its cleanup is still unfinished. While it is true,
     * start() and updateSettings() refuse to run.
     */
    val cleanupPending: Boolean get() = (state as? MoverSessionState.Failed)?.cleanupPending == true

    /**
     * Builds the look hint from the saved mode, then renders every state the session emits for as
     * long as the scope lives.
     */
    init {
        updateLookSummary(settings.lookMode)
        scope.launch {
            session.state.collect { newState ->
                renderState(newState)
            }
        }
    }

    /**
     * Starts the tick loop only once, even if enter() is called again. The loop runs until leave()
     * cancels it.
     */
    fun enter() {
        entered = true
        if (tickJob == null) {
            tickJob = scope.launch {
                while (isActive) {
                    delay(TICK_MS)
                    tick()
                }
            }
        }
        // Re-renders an idle session so that the status message shows the setup result just
        // probed.
        refreshSetup()
        if (!runningRequested && state is MoverSessionState.Idle) {
            renderState(state)
        }
    }

    /**
     * Only the Ready status counts as set up. Every other probe result leaves magicIslandReady
     * false and shows the setup prompt.
     */
    fun refreshSetup() {
        setupStatus = MagicIslandPrerequisiteProbe(applicationContext.packageManager).inspect()
        magicIslandReady = setupStatus is MagicIslandPrerequisiteStatus.Ready
        magicIslandStatusSummary =
            if (magicIslandReady) {
                "Ready to start."
            } else {
                "Set up Mover before starting."
            }
    }

    /**
     * check() throws IllegalStateException unless Mover is fully stopped, so controls never change
     * under a running or unfinished session. The new value is saved before the look hint is
     * rebuilt.
     */
    fun updateSettings(value: MoverSettings) {
        check(!runningRequested && !isSessionActive(state) && !cleanupPending) {
            "Stop Mover before changing controls."
        }
        settings = value
        value.save(preferences)
        updateLookSummary(value.lookMode)
    }

    /**
     * The checks run in order, and the first one that fails throws IllegalStateException with its
     * message. Setup is probed again just before beginMover.
     */
    fun start() {
        check(entered) { "Open the Mover page before starting." }
        check(!runningRequested && !isSessionActive(state)) {
            "Mover is already starting or running."
        }
        check(!cleanupPending) { "Retry Stop to finish restoring Mover before starting again." }
        refreshSetup()
        check(magicIslandReady) { "Set up Mover before starting." }
        beginMover()
    }

    fun stop(reason: String = "stop-button") {
        stopMover(reason)
    }

    /**
     * The tick loop is cancelled before the stop, so no further pose steps run while the session
     * is released.
     */
    fun leave() {
        entered = false
        tickJob?.cancel()
        tickJob = null
        stopMover("page-or-activity-left")
    }

    /**
     * After scope.cancel(), later session states are no longer collected or rendered.
     */
    fun destroy() {
        leave()
        scope.cancel()
    }

    /**
     * Only the headset motion sensor type is handled. Samples are also ignored unless the sensor
     * is registered, the look mode is head look and a run is requested.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (!MoverHmdImuSensorType.matches(event.sensor.stringType)) {
            return
        }
        if (!headSensorRegistered || !isHeadLookMode() || !runningRequested) {
            return
        }
        // Arrival time on the elapsedRealtime clock measures freshness. The event timestamp is
        // converted separately for the estimator.
        val arrivalNanos = SystemClock.elapsedRealtimeNanos()
        val timestampNanos = MoverHmdImuTimestamp.privateSensorMicrosecondsToNanosOrNull(
            event.timestamp,
        )
        // A sample whose timestamp cannot be converted is dropped. The estimator's stationary
        // window is invalidated, and a rate-limited warning is logged.
        if (timestampNanos == null) {
            headOrientationEstimator.invalidateStationaryWindow()
            logInvalidHeadSensorTimestamp()
            return
        }
        val update =
            headOrientationEstimator.accept(event.values, timestampNanos, arrivalNanos)
        recordHeadSensorUpdate(update)
        when (update.status) {
            MoverHmdImuUpdateStatus.TRACKING -> {
                // Only TRACKING samples refresh freshness, so CALIBRATING samples alone never pass
                // awaitFreshHeadTracking or the age checks.
                lastFreshHeadSensorArrivalNanos = arrivalNanos
                if (!headLookArmed && !headLookRecenterRequested) {
                    lookSummary = "Head movement sensor ready."
                }
                // A recenter waiting for gravity alignment arms head look once alignment finishes.
                if (headLookRecenterRequested &&
                    !headOrientationEstimator.isRecenterGravityAlignmentPending
                ) {
                    // The target reached at the end of alignment becomes the held camera angle,
                    // and head look becomes armed from this sample on.
                    latestHeadLookTarget = update.target
                    headLookRecenterRequested = false
                    headLookRecenterRequestedAtNanos = -1L
                    headLookArmed = true
                    headSensorWarningVisible = false
                    updateLookSummary("headset_calibration")
                    Log.i(TAG, "head look background gravity alignment completed")
                } else if (headLookArmed) {
                    latestHeadLookTarget = update.target
                }
                if (headLookArmed) {
                    // While armed, each tracking sample also submits a pose right away, in
                    // addition to the periodic tick. The pose is submitted only when
                    // updateAbsoluteLook returns one.
                    poseIntegrator.updateAbsoluteLook(update.target)?.let(session::submitPose)
                }
            }
            // A gap in the sensor data stops Mover instead of holding a stale angle.
            MoverHmdImuUpdateStatus.REJECTED_GAP -> {
                logHeadSensorDiagnostics("tracking-gap", warning = true)
                stopMover(
                    reason = "head-sensor-gap",
                    statusMessage = "Head tracking skipped motion data. Mover released safely.",
                )
            }
            MoverHmdImuUpdateStatus.CALIBRATING -> {
                if (!headLookArmed) {
                    lookSummary = "Hold your head still while head movement calibrates…"
                }
            }
            else -> Unit
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    /**
     * This shares lastHeadSensorDiagnosticLogMillis with the periodic sample log, so at most one
     * of the two logs per 500 ms.
     */
    private fun logInvalidHeadSensorTimestamp() {
        val nowMillis = SystemClock.elapsedRealtime()
        if (nowMillis - lastHeadSensorDiagnosticLogMillis < HEAD_SENSOR_DIAGNOSTIC_LOG_INTERVAL_MS) {
            return
        }
        lastHeadSensorDiagnosticLogMillis = nowMillis
        Log.w(TAG, "head imu rejected invalid private-sensor timestamp")
    }

    /**
     * Counts every update by status and keeps the latest one for logHeadSensorDiagnostics.
     */
    private fun recordHeadSensorUpdate(update: MoverHmdImuUpdate) {
        headSensorEventCount += 1
        headSensorStatusCounts[update.status] =
            (headSensorStatusCounts[update.status] ?: 0L) + 1L
        lastHeadSensorUpdate = update

        // The calibration summary is logged once per sensor run, because
        // resetHeadSensorDiagnostics clears the flag. For example, durationNanos of 1_500_000_000
        // is logged as durationMs=1500.000.
        update.diagnostics.calibration?.let { calibration ->
            if (!headCalibrationDiagnosticsLogged) {
                headCalibrationDiagnosticsLogged = true
                Log.i(
                    TAG,
                    String.format(
                        Locale.US,
                        "head imu calibrated samples=%d durationMs=%.3f biasRadPerSec=(%.6f,%.6f,%.6f) gyroRmsDeviation=%.6f accelerationDirectionRmsDeviation=%.6f",
                        calibration.sampleCount,
                        calibration.durationNanos / NANOS_PER_MILLISECOND,
                        calibration.gyroscopeBiasRadiansPerSecond.x,
                        calibration.gyroscopeBiasRadiansPerSecond.y,
                        calibration.gyroscopeBiasRadiansPerSecond.z,
                        calibration.gyroscopeRmsDeviationRadiansPerSecond,
                        calibration.accelerationDirectionRmsDeviation,
                    ),
                )
            }
        }

        // A periodic debug line is logged at most every 500 ms while samples keep arriving.
        val nowMillis = SystemClock.elapsedRealtime()
        if (nowMillis - lastHeadSensorDiagnosticLogMillis >= HEAD_SENSOR_DIAGNOSTIC_LOG_INTERVAL_MS) {
            lastHeadSensorDiagnosticLogMillis = nowMillis
            logHeadSensorDiagnostics("sample", warning = false)
        }
    }

    /**
     * Builds one key=value line from the latest update and the status counts, and prints n/a for
     * values that are missing.
     */
    private fun logHeadSensorDiagnostics(reason: String, warning: Boolean) {
        val update = lastHeadSensorUpdate
        val diagnostics = update?.diagnostics
        val calibrationWindow = diagnostics?.calibrationWindow
        val gravityRealignment = diagnostics?.gravityRealignment
        // Only statuses that were seen are listed, in enum declaration order, for example
        // [CALIBRATING:40,TRACKING:300].
        val statusCounts = MoverHmdImuUpdateStatus.values()
            .mapNotNull { status -> headSensorStatusCounts[status]?.let { count ->
                "${status.name}:$count"
            } }
            .joinToString(prefix = "[", postfix = "]", separator = ",")
        val message = "head imu reason=$reason" +
            " events=$headSensorEventCount" +
            " statuses=$statusCounts" +
            " lastStatus=${update?.status?.name ?: "NONE"}" +
            " armed=$headLookArmed" +
            " recenterRequested=$headLookRecenterRequested" +
            " recenterPending=${headOrientationEstimator.isRecenterGravityAlignmentPending}" +
            " calibration=${formatDiagnostic(update?.calibrationProgress?.toDouble())}" +
            " calibrationReject=${calibrationWindow?.rejectionReason?.name ?: "none"}" +
            " calibrationGyroMean=${formatDiagnostic(calibrationWindow?.averageGyroscopeMagnitudeRadiansPerSecond)}" +
            " calibrationGyroBucketMax=${formatDiagnostic(calibrationWindow?.maximumBucketGyroscopeMagnitudeRadiansPerSecond)}" +
            " calibrationExcursion=${formatDiagnostic(calibrationWindow?.maximumIntegratedExcursionRadians)}" +
            " calibrationExcursionLimit=${formatDiagnostic(calibrationWindow?.maximumAllowedIntegratedExcursionRadians)}" +
            " calibrationAccelDirectionRms=${formatDiagnostic(calibrationWindow?.accelerationDirectionRmsDeviation)}" +
            " gyroRadPerSec=${formatDiagnostic(diagnostics?.gyroscopeMagnitudeRadiansPerSecond)}" +
            " gyroXYZ=${formatDiagnosticVector(diagnostics?.gyroscopeRadiansPerSecond)}" +
            " accelMps2=${formatDiagnostic(diagnostics?.accelerationMagnitudeMetersPerSecondSquared)}" +
            " gravityRealignments=${gravityRealignment?.count ?: 0}" +
            " gravityCorrectionRad=${formatDiagnostic(gravityRealignment?.correctionRadians)}" +
            " measuredUp=${formatDiagnosticVector(gravityRealignment?.measuredUp)}" +
            " predictedUp=${formatDiagnosticVector(gravityRealignment?.predictedUp)}" +
            " gravityDirectionRms=${formatDiagnostic(gravityRealignment?.accelerationDirectionRmsDeviation)}" +
            " eventDeltaMs=${formatNanosAsMillis(diagnostics?.eventIntervalNanos)}" +
            " arrivalDeltaMs=${formatNanosAsMillis(diagnostics?.observedIntervalNanos)}"
        // Stop and timeout causes log as warnings, while periodic samples log at debug level.
        if (warning) {
            Log.w(TAG, message)
        } else {
            Log.d(TAG, message)
        }
    }

    /**
     * Setting the log time to 0 lets the next sample log straight away.
     */
    private fun resetHeadSensorDiagnostics() {
        headSensorEventCount = 0L
        headSensorStatusCounts.clear()
        lastHeadSensorUpdate = null
        lastHeadSensorDiagnosticLogMillis = 0L
        headCalibrationDiagnosticsLogged = false
    }

    /**
     * Locale.US keeps the decimal point fixed whatever the device locale. A null value prints n/a.
     */
    private fun formatDiagnostic(value: Double?): String {
        return value?.let { String.format(Locale.US, "%.5f", it) } ?: "n/a"
    }

    private fun formatDiagnosticVector(value: MoverHmdImuVectorDiagnostics?): String {
        return value?.let {
            String.format(
                Locale.US,
                "(%.5f,%.5f,%.5f)",
                it.x,
                it.y,
                it.z,
            )
        } ?: "n/a"
    }

    /**
     * Converts nanoseconds to milliseconds with three decimals, so 4_166_667 prints as 4.167.
     */
    private fun formatNanosAsMillis(value: Long?): String {
        return value?.let {
            String.format(Locale.US, "%.3f", it / NANOS_PER_MILLISECOND)
        } ?: "n/a"
    }

    /**
     * Runs every 24 ms from the enter() loop. dt is the real time since the previous tick, so a
     * late tick moves the pose by a longer step.
     */
    private fun tick() {
        val now = SystemClock.elapsedRealtime()
        val nowNanos = SystemClock.elapsedRealtimeNanos()
        val dt = now - lastTickMillis
        // The tick time updates even when no run is requested, so dt never builds up across idle
        // time.
        lastTickMillis = now
        if (runningRequested) {
            // Nonzero movement or look is zeroed once the mapper reports that the last fresh
            // snapshot is older than 750 ms. Polling keeps running, so input comes back with the
            // next fresh snapshot.
            if ((input.hasMovement || input.hasLook) &&
                MoverControllerInputMapper.isExpired(
                    lastFreshAtElapsedRealtimeMillis = lastFreshControllerInputMillis,
                    nowElapsedRealtimeMillis = now,
                    maximumAgeMillis = CONTROLLER_INPUT_STALE_MS,
                )
            ) {
                input = MoverInput()
                controllerSummary =
                    "Controller snapshot timed out; movement neutralized while recovery continues."
            }
            // Stops Mover when background gravity alignment is still pending 2 s after it was
            // requested.
            if (isHeadLookMode() && MoverHeadLookActivationPolicy.alignmentTimeoutExpired(
                    armed = headLookArmed,
                    backgroundGravityAlignmentPending = headLookRecenterRequested,
                    requestedAtNanos = headLookRecenterRequestedAtNanos,
                    nowNanos = nowNanos,
                    timeoutNanos = HEAD_RECENTER_ALIGNMENT_TIMEOUT_NANOS,
                )
            ) {
                logHeadSensorDiagnostics(
                    reason = "recenter-alignment-timeout",
                    warning = true,
                )
                stopMover(
                    reason = "head-recenter-alignment-timeout",
                    statusMessage =
                        "Head movement did not align in time. Mover released safely; keep your head still and retry.",
                )
                return
            }
            // The tick uses the head target only when head look is armed. Sensor age decides what
            // happens: over 1 s stops Mover, and over 250 ms shows a warning but still holds the
            // last target. For example, an age of 400 ms warns, and 1.2 s stops.
            val headLookTarget = if (isHeadLookMode() && headLookArmed) {
                val sensorAge = headSensorAgeNanos(nowNanos)
                if (sensorAge > HEAD_SENSOR_STOP_NANOS) {
                    logHeadSensorDiagnostics(
                        reason = "tracking-stopped",
                        warning = true,
                    )
                    stopMover(
                        reason = "head-sensor-stopped",
                        statusMessage = "Head tracking stopped responding. Mover released safely.",
                    )
                    return
                }
                if (sensorAge > HEAD_SENSOR_WARNING_NANOS) {
                    if (!headSensorWarningVisible) {
                        headSensorWarningVisible = true
                        lookSummary = "Head tracking paused; holding the last camera angle."
                    }
                } else if (headSensorWarningVisible) {
                    headSensorWarningVisible = false
                    updateLookSummary("headset_calibration")
                }
                latestHeadLookTarget
            } else {
                // Thumbstick mode, or head look that is not yet armed, gives no absolute look, so
                // look comes from input.
                null
            }
            // Speed, smoothing and invert come from settings on each tick. A pose is submitted
            // only when step returns one.
            poseIntegrator.step(
                input,
                MoverOptions(
                    speedMultiplier = settings.speed.toFloat(),
                    smoothAcceleration = settings.smooth,
                    invertLook = settings.invert,
                ),
                elapsedMs = dt,
                absoluteLook = headLookTarget,
            )?.also {
            session.submitPose(it)
            // Input and pose diagnostics are logged at most every 500 ms.
            if (now - lastDiagnosticLogMillis >= DIAGNOSTIC_LOG_INTERVAL_MS) {
                lastDiagnosticLogMillis = now
                Log.d(
                    TAG,
                    String.format(
                        Locale.US,
                        "input move=(%.2f,%.2f,%.2f) look=(%.2f,%.2f) speed=%dx smooth=%s pose=(%.3f,%.3f,%.3f) quat=(%.3f,%.3f,%.3f,%.3f)",
                        input.strafe,
                        input.forward,
                        input.vertical,
                        input.lookX,
                        input.lookY,
                        settings.speed,
                        settings.smooth,
                        it.x,
                        it.y,
                        it.z,
                        it.qw,
                        it.qx,
                        it.qy,
                        it.qz,
                    ),
                )
            }
            }
        }
    }

    /**
     * Because && binds tighter than ||, the session's state is accepted when the page is entered
     * and a run is requested, or when the session is inactive. Any other case is an active session
     * that is no longer wanted, and it falls through to the release at the end.
     */
    private fun renderState(newState: MoverSessionState) {
        val sessionActive = isSessionActive(newState)
        if (entered && runningRequested || !sessionActive) {
            if (sessionActive) {
                runningRequested = true
            } else {
                // An inactive session always clears the local run request, the head sensor and the
                // integrator, whatever caused it.
                runningRequested = false
                stopHeadSensor()
                poseIntegrator.reset()
            }
            // On the first Ready state in head look mode, head look is recentred and armed before
            // polling starts. A sensor with no tracking sample in the last second stops Mover
            // instead.
            if (newState is MoverSessionState.Ready && runningRequested) {
                if (isHeadLookMode() && !headLookArmed && !headLookRecenterRequested) {
                    val sensorAge = headSensorAgeNanos(SystemClock.elapsedRealtimeNanos())
                    when {
                        sensorAge > HEAD_SENSOR_STOP_NANOS -> {
                            logHeadSensorDiagnostics("ready-without-fresh-sample", warning = true)
                            stopMover(
                                reason = "head-sensor-not-ready",
                                statusMessage =
                                    "Head tracking was not ready. Mover released safely.",
                            )
                            return
                        }
                    }
                    // recenter() returns null when the head faces too far up or down. Mover then
                    // stops and asks the user to face forward.
                    val recentered = headOrientationEstimator.recenter()
                    if (recentered == null) {
                        stopMover(
                            reason = "head-recenter-vertical",
                            statusMessage =
                                "Mover did not start: face forward, not straight up or down, then retry.",
                        )
                        return
                    }
                    latestHeadLookTarget = recentered
                    // The policy decides whether head look arms now or waits for background
                    // gravity alignment. If it waits, the request time is stored so that tick()
                    // can apply the timeout.
                    val activation =
                        MoverHeadLookActivationPolicy.afterSuccessfulRecenter(
                            headOrientationEstimator.isRecenterGravityAlignmentPending,
                        )
                    headLookArmed = activation.armed
                    headLookRecenterRequested = activation.backgroundGravityAlignmentPending
                    headLookRecenterRequestedAtNanos =
                        if (headLookRecenterRequested) {
                            SystemClock.elapsedRealtimeNanos()
                        } else {
                            -1L
                        }
                    headSensorWarningVisible = false
                    updateLookSummary("headset_calibration")
                    Log.i(
                        TAG,
                        "head look armed after recenter; backgroundGravityAlignmentPending=$headLookRecenterRequested",
                    )
                }
                // Controller polling runs only in Ready. Every other state cancels it and clears
                // input.
                startControllerPolling()
            } else {
                stopControllerPolling()
            }
            if (!sessionActive) {
                // An inactive session goes back to the hint for the saved look mode.
                updateLookSummary(settings.lookMode)
            }
            // The first matching case sets the status, in this order. A missing setup wins unless
            // the state is Failed. Idle shows a stored stop reason if there is one. States not
            // listed keep the previous message.
            statusMessage =
                when {
                    !magicIslandReady && !sessionActive && newState !is MoverSessionState.Failed ->
                        magicIslandStatusSummary
                    newState == MoverSessionState.Idle ->
                        controllerStopMessage
                            ?: if (isHeadLookMode()) {
                                "Starts after a short head calibration."
                            } else {
                                "Checks both controllers, then starts Mover."
                            }
                    newState is MoverSessionState.Starting -> newState.message
                    newState is MoverSessionState.WaitingForService -> "Connecting to Mover…"
                    newState is MoverSessionState.Ready ->
                        if (isHeadLookMode() && !headLookArmed) {
                            "Face forward and keep your head still until calibration finishes…"
                        } else {
                            "Mover is active. Press here or the left Menu button to stop."
                        }
                    newState is MoverSessionState.Stopping -> newState.message
                    newState is MoverSessionState.Failed -> newState.message
                    else -> statusMessage
                }
            return
        }
        // The session is active but no longer wanted here: release it.
        runningRequested = false
        stopHeadSensor()
        stopControllerPolling()
        poseIntegrator.reset()
        if (newState !is MoverSessionState.Stopping) session.stop()
        statusMessage = "Stopping Mover…"
    }

    /**
     * Neutral input, no fresh controller time, and a fresh base for the next tick's dt.
     */
    private fun clearInput() {
        input = MoverInput()
        lastFreshControllerInputMillis = -1L
        lastTickMillis = SystemClock.elapsedRealtime()
    }

    /**
     * Runs the start sequence: setup check, state reset, head sensor registration, then an async
     * job that prepares ADB, checks both controllers, waits for head tracking if needed, and
     * finally starts the session. Any failure along the way goes through failControllerPreflight.
     */
    private fun beginMover() {
        refreshSetup()
        if (!magicIslandReady) {
            statusMessage = magicIslandStatusSummary
            return
        }
        controllerStopMessage = null
        controllerTracker.reset()
        controllerInputProcessor.reset()
        clearInput()
        runningRequested = true
        statusMessage = "Preparing Mover…"
        controllerSummary = "Checking setup…"
        // The head sensor is registered before the async checks, so calibration runs while ADB and
        // the controllers are checked.
        if (isHeadLookMode()) {
            startHeadSensor()?.let { message ->
                failControllerPreflight(message)
                return
            }
        } else {
            stopHeadSensor()
        }
        // The job is kept in startupJob so that stopMover can cancel it. After each suspension it
        // checks runningRequested again, because a stop may have happened in between.
        startupJob = scope.launch {
            Log.i(TAG, "controller preflight phase=adb-prepare start")
            val adbPreparationStartedAt = SystemClock.elapsedRealtime()
            val preparation = controllerAdbAccess.prepare()
            Log.i(
                TAG,
                "controller preflight ADB preparation durationMs=" +
                    (SystemClock.elapsedRealtime() - adbPreparationStartedAt) +
                    " ready=" +
                    (preparation is MoverAdbPrepareResult.Ready)
            )
            if (!runningRequested) return@launch
            if (preparation is MoverAdbPrepareResult.Failed) {
                failControllerPreflight("Mover did not start: ${preparation.message}")
                return@launch
            }
            statusMessage = "Checking both controllers…"
            controllerSummary = "Move or press a button on each controller."
            Log.i(TAG, "controller preflight phase=controller-input start")
            val capture = awaitControllerPreflight()
            if (!runningRequested) return@launch
            val frame = capture.frame
            // A missing frame or a frame that is not fresh fails the preflight. The first matching
            // cause picks the message: a transport failure, then an INACTIVE frame, then a STALE
            // frame, and otherwise an unsupported snapshot.
            if (frame?.isFresh() != true) {
                val message = when {
                    capture.transport is MoverAdbResult.Failed ->
                        "Mover did not start: ${capture.transport.message}"
                    capture.frame?.status == MoverControllerFrameStatus.INACTIVE ->
                        "Mover did not start because Quest did not expose usable input from both controllers. Move or press a button on each controller, then retry."
                    capture.frame?.status == MoverControllerFrameStatus.STALE ->
                        "Mover did not start because the controller snapshot took too long. Retry."
                    else ->
                        "Mover did not start because Quest returned an unsupported controller snapshot."
                }
                failControllerPreflight(message)
                return@launch
            }
            if (isHeadLookMode()) {
                statusMessage =
                    "Face forward and keep your head still while Mover calibrates…"
                Log.i(TAG, "controller preflight phase=head-tracking start")
                if (!awaitFreshHeadTracking()) {
                    failControllerPreflight(
                        "Mover did not start: hold your head still so head movement can calibrate, then retry.",
                    )
                    return@launch
                }
            }
            // The tracker and processor are reset again so that preflight snapshots do not count
            // toward the running failure limit. A neutral pose from the integrator reset is
            // submitted before session.start().
            controllerTracker.reset()
            controllerInputProcessor.reset()
            session.submitPose(poseIntegrator.reset())
            controllerSummary = "Controllers ready. Starting Mover…"
            session.start()
        }
    }

    /**
     * Result of one preflight snapshot. frame is null when the transport failed, and attempts
     * numbers the tries for logging.
     */
    private data class ControllerPreflightCapture(
        val transport: MoverAdbResult,
        val frame: MoverControllerFrame?,
        val attempts: Int,
    )

    // Retries controller snapshots until a fresh frame arrives, the transport fails or the wake window ends.
    private suspend fun awaitControllerPreflight(): ControllerPreflightCapture {
        /**
         * The 1.5 s window only limits when new attempts begin, and each attempt may itself take
         * up to 2 s. For example, if the first attempt ends at 1400 ms, the wait is min(100, 100)
         * = 100 ms, and a second attempt follows. Whatever that attempt returns is then returned,
         * because the deadline has passed.
         */
        val deadline = SystemClock.elapsedRealtime() + CONTROLLER_PREFLIGHT_WAKE_WINDOW_MS
        var attempt = 1
        var capture = captureControllerPreflightAttempt(attempt)
        while (capture.frame?.isFresh() != true &&
            capture.transport !is MoverAdbResult.Failed &&
            runningRequested
        ) {
            val now = SystemClock.elapsedRealtime()
            if (now >= deadline) return capture
            delay(minOf(CONTROLLER_PREFLIGHT_RETRY_DELAY_MS, deadline - now))
            capture = captureControllerPreflightAttempt(++attempt)
        }
        return capture
    }

    /**
     * Start and completion times are passed to the tracker so it can judge the snapshot's age.
     * Only a successful transport produces a frame.
     */
    private suspend fun captureControllerPreflightAttempt(
        attempt: Int,
    ): ControllerPreflightCapture {
        val startedAt = SystemClock.elapsedRealtime()
        val transport = controllerAdbAccess.execute(
            MoverControllerSnapshotCommand.create(),
            CONTROLLER_POLL_TIMEOUT_MS,
        )
        val completedAt = SystemClock.elapsedRealtime()
        val frame = (transport as? MoverAdbResult.Success)?.let {
            controllerTracker.accept(it.output, startedAt, completedAt)
        }
        Log.i(
            TAG,
            "controller preflight snapshot attempt=$attempt durationMs=${completedAt - startedAt} " +
                "transport=${transport::class.simpleName} frame=${frame?.status?.name}",
        )
        return ControllerPreflightCapture(transport, frame, attempt)
    }

    /**
     * This is called only before session.start(), so it unwinds local state and ADB access without
     * stopping the session. The message is shown directly and also kept for the Idle render.
     */
    private fun failControllerPreflight(message: String) {
        controllerStopMessage = message
        runningRequested = false
        stopHeadSensor()
        poseIntegrator.reset()
        controllerAdbAccess.clear()
        updateLookSummary(settings.lookMode)
        statusMessage = message
        controllerSummary = message
    }

    /**
     * Only one polling job runs at a time. Each loop takes one snapshot, turns it into input,
     * records freshness and checks for a stop reason. The loop ends when the session leaves Ready
     * or the run is no longer requested.
     */
    private fun startControllerPolling() {
        if (controllerPollingJob?.isActive == true) return
        controllerPollingJob = scope.launch {
            try {
                while (isActive && runningRequested && state is MoverSessionState.Ready) {
                    val startedAt = SystemClock.elapsedRealtime()
                    val transport = controllerAdbAccess.execute(
                        MoverControllerSnapshotCommand.create(),
                        CONTROLLER_POLL_TIMEOUT_MS,
                    )
                    val completedAt = SystemClock.elapsedRealtime()
                    // A stop may have happened while the snapshot was running, so its result is
                    // discarded.
                    if (!runningRequested) break
                    val decision = when (transport) {
                        is MoverAdbResult.Success -> controllerInputProcessor.accept(
                            controllerTracker.accept(transport.output, startedAt, completedAt),
                        )
                        is MoverAdbResult.Failed -> controllerInputProcessor.transportFailure()
                    }
                    // Head look drives the camera, so thumbstick look is dropped.
                    input = if (isHeadLookMode()) {
                        decision.input.copy(lookX = 0f, lookY = 0f)
                    } else {
                        decision.input
                    }
                    // Only fresh decisions move the staleness clock that tick() checks against 750
                    // ms.
                    if (decision.fresh) lastFreshControllerInputMillis = completedAt
                    val durationMillis = completedAt - startedAt
                    controllerSummary = "${decision.summary} Snapshot $durationMillis ms."
                    Log.d(
                        TAG,
                        "controller snapshot durationMs=$durationMillis fresh=${decision.fresh}",
                    )
                    // A stop reason from the input processor stops Mover, with that reason as the
                    // status.
                    decision.stopReason?.let { stopReason ->
                        stopMover(reason = "controller-input", statusMessage = stopReason)
                        break
                    }
                    // Loops are spaced 200 ms apart from start to start. A 150 ms snapshot waits
                    // 50 ms more, and a 250 ms snapshot loops again at once.
                    val remaining = CONTROLLER_POLL_INTERVAL_MS - durationMillis
                    if (remaining > 0) delay(remaining)
                }
            } finally {
                // Input is neutral whenever polling ends, including on cancellation, so tick()
                // never keeps moving on old input.
                input = MoverInput()
            }
        }
    }

    /**
     * Cancels polling, clears ADB access and neutralizes input. It is safe to call when no polling
     * is running.
     */
    private fun stopControllerPolling() {
        controllerPollingJob?.cancel()
        controllerPollingJob = null
        controllerAdbAccess.clear()
        clearInput()
    }

    /**
     * In head look mode, the first true case decides the hint: paused warning, then armed, then
     * alignment, then calibration while running, and otherwise the pre-start instructions.
     */
    private fun updateLookSummary(mode: String) {
        lookSummary =
            if (mode == "headset_calibration") {
                when {
                    headSensorWarningVisible ->
                        "Head tracking paused; holding the last camera angle."
                    headLookArmed ->
                        "Look by moving your head."
                    headLookRecenterRequested ->
                        "Face forward and keep your head still while Mover aligns…"
                    headSensorRegistered && runningRequested ->
                        "Face forward and keep your head still while Mover calibrates…"
                    else ->
                    "Look by moving your head. When starting, face forward and keep still for a few seconds."
                }
            } else {
                "Look with the right thumbstick. No head calibration is needed."
            }
    }

    /**
     * Returns an error message or null. It first calls stopHeadSensor so that the estimator and
     * diagnostics start fresh. Exactly one matching sensor must exist, so zero or several give the
     * unavailable message.
     */
    private fun startHeadSensor(): String? {
        stopHeadSensor()
        val sensors =
            sensorManager.getSensorList(Sensor.TYPE_ALL).filter { sensor ->
                MoverHmdImuSensorType.matches(sensor.stringType)
            }
        val sensor = sensors.singleOrNull()
        if (sensor == null) {
            return "Mover did not start: the headset motion sensor is unavailable."
        }
        Log.i(TAG, "headset motion sensor type=${sensor.stringType}")
        // SENSOR_DELAY_GAME sets the requested sample rate. A false result means events will not
        // arrive, so the start fails.
        headSensorRegistered =
            sensorManager.registerListener(
                this,
                sensor,
                SensorManager.SENSOR_DELAY_GAME,
            )
        Log.i(TAG, "headset motion sensor registration=$headSensorRegistered")
        if (!headSensorRegistered) {
            return "Mover did not start: the headset motion sensor could not be enabled."
        }
        updateLookSummary("headset_calibration")
        return null
    }

    /**
     * Unregisters this listener from all sensors and clears every piece of head look state, so the
     * next start begins uncalibrated. It can be called repeatedly, and it logs only when something
     * was registered.
     */
    private fun stopHeadSensor() {
        val wasRegistered = headSensorRegistered
        sensorManager.unregisterListener(this)
        headSensorRegistered = false
        headLookArmed = false
        headLookRecenterRequested = false
        headLookRecenterRequestedAtNanos = -1L
        headSensorWarningVisible = false
        lastFreshHeadSensorArrivalNanos = -1L
        latestHeadLookTarget = null
        headOrientationEstimator.reset()
        resetHeadSensorDiagnostics()
        if (wasRegistered) {
            Log.i(TAG, "headset motion sensor unregistered")
        }
    }

    /**
     * Polls every 20 ms for up to 10 s until a TRACKING sample is at most 250 ms old. It returns
     * false on timeout, or if the run stops or the look mode changes while it waits.
     */
    private suspend fun awaitFreshHeadTracking(): Boolean {
        val deadline = SystemClock.elapsedRealtimeNanos() + HEAD_SENSOR_PREFLIGHT_TIMEOUT_NANOS
        while (runningRequested && isHeadLookMode()) {
            val now = SystemClock.elapsedRealtimeNanos()
            if (headSensorAgeNanos(now) <= HEAD_SENSOR_WARNING_NANOS) return true
            if (now >= deadline) {
                logHeadSensorDiagnostics("preflight-timeout", warning = true)
                return false
            }
            delay(HEAD_SENSOR_PREFLIGHT_POLL_MS)
        }
        return false
    }

    /**
     * For example, a sample at 1_000_000_000 and a now of 1_300_000_000 give 300_000_000, which
     * passes the warning age. No sample, or a now earlier than the sample, gives Long.MAX_VALUE,
     * which exceeds every threshold.
     */
    private fun headSensorAgeNanos(nowNanos: Long): Long {
        val updatedAt = lastFreshHeadSensorArrivalNanos
        return if (updatedAt > 0L && nowNanos >= updatedAt) {
            nowNanos - updatedAt
        } else {
            Long.MAX_VALUE
        }
    }

    private fun isHeadLookMode(): Boolean = settings.lookMode == "headset_calibration"

    /**
     * Idle and Failed count as inactive here, as do any states not listed.
     */
    private fun isSessionActive(state: MoverSessionState): Boolean =
        state is MoverSessionState.Starting ||
            state is MoverSessionState.WaitingForService ||
            state is MoverSessionState.Ready ||
            state is MoverSessionState.Stopping

    /**
     * Every stop goes through here. It cancels startup, clears local run state, stops polling and
     * asks the session to stop. A given statusMessage is kept for the Idle render and also shown
     * as the controller summary.
     */
    private fun stopMover(
        reason: String,
        statusMessage: String? = null,
    ) {
        Log.i(TAG, "stop requested reason=$reason")
        startupJob?.cancel()
        startupJob = null
        if (statusMessage != null) {
            controllerStopMessage = statusMessage
            controllerSummary = statusMessage
        }
        runningRequested = false
        stopHeadSensor()
        poseIntegrator.reset()
        stopControllerPolling()
        session.stop()
        // When the session is already Idle, stopping may emit no new state, so the render runs
        // directly to show the stop message.
        if (state is MoverSessionState.Idle) {
            renderState(state)
        }
    }

    /**
     * Values named MS are milliseconds and values named NANOS are nanoseconds, so 2_000_000_000
     * nanoseconds is 2 s.
     */
    companion object {
        private const val CONTROLLER_CAPTURE_MAX_AGE_MS = 1500L
        private const val CONTROLLER_INPUT_STALE_MS = 750L
        private const val CONTROLLER_POLL_INTERVAL_MS = 200L
        private const val CONTROLLER_POLL_TIMEOUT_MS = 2000L
        private const val CONTROLLER_PREFLIGHT_RETRY_DELAY_MS = 100L
        private const val CONTROLLER_PREFLIGHT_WAKE_WINDOW_MS = 1500L
        private const val DIAGNOSTIC_LOG_INTERVAL_MS = 500L
        private const val HEAD_RECENTER_ALIGNMENT_TIMEOUT_NANOS = 2_000_000_000L
        private const val HEAD_SENSOR_DIAGNOSTIC_LOG_INTERVAL_MS = 500L
        private const val HEAD_SENSOR_PREFLIGHT_POLL_MS = 20L
        private const val HEAD_SENSOR_PREFLIGHT_TIMEOUT_NANOS = 10_000_000_000L
        private const val HEAD_SENSOR_STOP_NANOS = 1_000_000_000L
        private const val HEAD_SENSOR_WARNING_NANOS = 250_000_000L
        private const val MAX_CONSECUTIVE_CONTROLLER_FAILURES = 3
        /**
         * A Double, so that dividing a Long of nanoseconds gives fractional milliseconds.
         */
        private const val NANOS_PER_MILLISECOND = 1_000_000.0
        private const val TAG = "MelreDorMover"
        private const val TICK_MS = 24L
    }
}
