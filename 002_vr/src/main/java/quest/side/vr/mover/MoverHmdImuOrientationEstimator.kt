/*
 * Turns a stream of headset IMU samples (temperature, acceleration, angular velocity) into a yaw,
 * pitch and roll look target measured against a neutral orientation. Each accept call checks the
 * sample and its timestamps. While uncalibrated, it feeds a sliding calibration window; once that
 * window passes the gyroscope and gravity-direction checks, it fixes the gyro bias and a
 * gravity-aligned starting orientation. Afterwards it integrates bias-corrected angular velocity
 * into the body-to-virtual-world quaternion, and a separate stationary window realigns that
 * quaternion to measured gravity while keeping heading. currentTarget compares the current forward
 * direction and bank with the baseline, and recenter, reset and invalidateStationaryWindow change
 * this shared state between samples.
 */
package quest.side.vr.mover

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Incrementally converts one headset's raw IMU stream into a look target.
 *
 * Every sensor sample is passed to [accept]: `values[0]` is the temperature,
 * `values[1..3]` the acceleration and `values[4..6]` the angular velocity.
 */
internal class MoverHmdImuOrientationEstimator(
    private val config: MoverHmdImuEstimatorConfig = MoverHmdImuEstimatorConfig(),
) {
    /** Last accepted sensor timestamp; intervals come from the event timestamps. */
    private var lastTimestampNanos: Long? = null
    /**
     * Origin of the eventIntervalNanos diagnostic. It moves on every positive timestamp, including
     * rejected samples, unlike lastTimestampNanos, which only moves when integration or
     * calibration timing accepts the sample.
     */
    private var lastDiagnosticEventTimestampNanos: Long? = null
    /**
     * Origin of the observedIntervalNanos diagnostic, kept on the elapsed-realtime clock passed to
     * accept, and updated under the same positive-value rule.
     */
    private var lastDiagnosticObservedAtNanos: Long? = null

    /**
     * Timestamp of the oldest sample still in the calibration window; null while the window is
     * empty. discardOldestCalibrationSample moves it forward to the next remaining sample.
     */
    private var calibrationStartedAtNanos: Long? = null
    /**
     * Timestamp of the newest calibration sample; together with calibrationStartedAtNanos it gives
     * the elapsed time that calibrationProgress compares with the minimum duration.
     */
    private var calibrationLastAtNanos: Long? = null
    /**
     * Must equal the size of each of the three calibration window lists; the discard step resets
     * the whole calibration if they ever disagree.
     */
    private var calibrationSamples = 0
    /**
     * Running sums over the calibration window: the raw acceleration sum gives the mean used as
     * up, the normalized sums and squared sums feed vectorRmsDeviation, and the gyroscope sum
     * gives the bias.
     */
    private var accelerationSum = Vector3.ZERO
    private var normalizedAccelerationSum = Vector3.ZERO
    private var normalizedAccelerationSquaredSum = Vector3.ZERO
    private var gyroscopeSum = Vector3.ZERO
    private var gyroscopeSquaredSum = Vector3.ZERO
    /**
     * Per-sample copies kept so that the oldest sample's contribution can be subtracted from the
     * running sums when the window slides forward.
     */
    private val calibrationAccelerationWindow = mutableListOf<Vector3>()
    private val calibrationNormalizedAccelerationWindow = mutableListOf<Vector3>()
    private val calibrationGyroscopeWindow = mutableListOf<TimedGyroscopeSample>()

    /**
     * Subtracted from every gyroscope reading before integration and before the stationary test;
     * set only when calibration completes.
     */
    private var gyroBias = Vector3.ZERO
    /**
     * Rotates device-frame vectors into the virtual world; every assignment stores a normalized
     * quaternion, so rotate and conjugate act as a proper rotation and its inverse.
     */
    private var bodyToVirtualWorld = Quaternion.IDENTITY
    /**
     * Null means uncalibrated. This null check is what switches accept,
     * resetActiveStationaryWindow and calibrationProgress between the calibration phase and the
     * tracking phase.
     */
    private var baselineBodyToVirtualWorld: Quaternion? = null
    /**
     * Returned by currentTarget instead of a fresh value while either the current or the baseline
     * forward direction lies beyond the pitch limit.
     */
    private var lastTrustedTarget = ZERO_TARGET
    /**
     * Once set, accept answers every sample with REJECTED_GAP and recenter returns null; only
     * reset clears it.
     */
    private var trackingInvalidatedByGap = false
    /**
     * Timestamp of the oldest sample in the gravity-realignment window; null while that window is
     * empty.
     */
    private var trackingStationaryStartedAtNanos: Long? = null
    private var trackingStationarySamples = 0
    private var trackingAccelerationSum = Vector3.ZERO
    private var trackingNormalizedAccelerationSum = Vector3.ZERO
    private var trackingNormalizedAccelerationSquaredSum = Vector3.ZERO
    private val trackingAccelerationWindow = mutableListOf<Vector3>()
    private val trackingNormalizedAccelerationWindow = mutableListOf<Vector3>()
    private val trackingGyroscopeWindow = mutableListOf<TimedGyroscopeSample>()
    /**
     * Realignment samples are collected only while this is true. Motion, invalid samples, recenter
     * and invalidateStationaryWindow set it; a completed realignment clears it, so each still
     * period yields at most one realignment.
     */
    private var trackingRealignmentArmed = false
    /**
     * Set by recenter so that the next completed realignment also rotates the new baseline by the
     * same world-frame correction.
     */
    private var recenterBaselineRealignmentPending = false
    /**
     * Number of completed gravity realignments since the last reset, reported in the realignment
     * diagnostics.
     */
    private var gravityRealignmentCount = 0
    /**
     * Last completed calibration summary. It is copied into every update, so it persists through
     * tracking until resetCalibration clears it.
     */
    private var calibrationDiagnostics: MoverHmdImuCalibrationDiagnostics? = null
    /**
     * Details of the most recent calibration window rejection; cleared when a window is accepted
     * or the calibration restarts.
     */
    private var calibrationWindowDiagnostics: MoverHmdImuCalibrationWindowDiagnostics? = null
    /**
     * Summary of the most recent gravity realignment, attached to every update until reset.
     */
    private var gravityRealignmentDiagnostics: MoverHmdImuGravityRealignmentDiagnostics? = null

    /** Current tracked target; zero while uncalibrated or after a fault. */
    fun currentTarget(): MoverLookTarget {
        // Without a baseline there is nothing to measure against, so an uncalibrated estimator
        // always reports the neutral target.
        val baseline = baselineBodyToVirtualWorld ?: return ZERO_TARGET
        val orientation = bodyToVirtualWorld
        val currentForward = orientation.rotate(DEVICE_FORWARD).normalizedOrNull()
            ?: return ZERO_TARGET
        val baselineForward = baseline.rotate(DEVICE_FORWARD).normalizedOrNull()
            ?: return ZERO_TARGET

        // For a unit vector this length is the cosine of its elevation above the horizontal plane;
        // a forward direction 30 degrees up gives about 0.866.
        fun horizontalMagnitude(forward: Vector3): Double {
            val projection = WORLD_UP * forward.dot(WORLD_UP)
            return (forward - projection).magnitude()
        }

        // Beyond the pitch limit the heading is unreliable, so the last trusted
        // target is kept. The small ULP margin keeps a forward vector lying
        // exactly at the limit trusted despite rounding.
        val cosineLimit = cos(config.maximumPitchRadians)
        // TRUSTED_BOUNDARY_ULPS units in the last place of the cosine, so the tolerance scales
        // with the size of the cosine value being compared.
        val trustedBoundaryTolerance = Math.ulp(cosineLimit) * TRUSTED_BOUNDARY_ULPS
        // With a 60 degree limit the cosine is 0.5; a forward direction 70 degrees up has a
        // horizontal length of about 0.342, so the previous trusted target is returned unchanged.
        if (horizontalMagnitude(currentForward) + trustedBoundaryTolerance < cosineLimit ||
            horizontalMagnitude(baselineForward) + trustedBoundaryTolerance < cosineLimit
        ) {
            return lastTrustedTarget
        }

        // The baseline forward direction flattened onto the horizontal plane defines zero yaw;
        // together with right it forms the horizontal basis for measuring yaw.
        val horizontalForward = (baselineForward - WORLD_UP * baselineForward.dot(WORLD_UP))
            .normalizedOrNull()
            ?: return ZERO_TARGET
        // For a level baseline looking along (0,0,-1), this cross product with world up gives
        // (1,0,0), the device right axis.
        val right = (horizontalForward cross WORLD_UP).normalizedOrNull()
            ?: return ZERO_TARGET

        // Yaw is the angle of the current forward direction within that horizontal basis. A
        // current forward direction equal to right gives atan2(1, 0) = pi/2, so positive yaw turns
        // toward the baseline's right.
        val yaw = normalizeRadians(atan2(
            currentForward.dot(right),
            currentForward.dot(horizontalForward),
        ))
        // Pitch is the difference in elevation angles, each taken as asin of the up component. The
        // dot products are clamped because rounding can push a unit vector's component just past
        // 1, and the result is limited to the configured pitch range.
        val pitch = (asin(currentForward.dot(WORLD_UP).coerceIn(-1.0, 1.0)) -
            asin(baselineForward.dot(WORLD_UP).coerceIn(-1.0, 1.0)))
            .coerceIn(-config.maximumPitchRadians, config.maximumPitchRadians)
        // Roll is measured as bank about the forward axis for both orientations and then
        // differenced, so a baseline taken with a tilted head reads as zero roll.
        val rawBank = gravityBankOrNull(bodyToVirtualWorld)
            ?: return ZERO_TARGET
        val baselineBank = gravityBankOrNull(baseline)
            ?: return ZERO_TARGET
        // Wrapping keeps the difference in [-pi, pi), so banks just either side of pi do not
        // produce a jump of almost two turns.
        val roll = normalizeRadians(rawBank - baselineBank)
        val rotation = MoverQuaternion.fromYawPitchRollOrNull(yaw, pitch, roll)
            ?: return ZERO_TARGET
        // Stored so that a later call beyond the pitch limit can repeat exactly this target.
        lastTrustedTarget = MoverLookTarget(yaw.toFloat(), pitch.toFloat(), rotation)
        return lastTrustedTarget
    }

    /** Norm of the current body-to-virtual-world quaternion, for diagnostics. */
    internal val quaternionNorm: Double
        get() = bodyToVirtualWorld.magnitude()

    /**
     * True between a recenter and the gravity realignment that adjusts the new baseline.
     */
    internal val isRecenterGravityAlignmentPending: Boolean
        get() = recenterBaselineRealignmentPending

    /**
     * Clears every phase back to uncalibrated, including the gap flag. The returned value is
     * always ZERO_TARGET because the baseline is null at that point.
     */
    fun reset(): MoverLookTarget {
        lastTimestampNanos = null
        lastDiagnosticEventTimestampNanos = null
        lastDiagnosticObservedAtNanos = null
        resetCalibration()
        gyroBias = Vector3.ZERO
        bodyToVirtualWorld = Quaternion.IDENTITY
        baselineBodyToVirtualWorld = null
        lastTrustedTarget = ZERO_TARGET
        trackingInvalidatedByGap = false
        resetTrackingStationaryWindow()
        trackingRealignmentArmed = false
        recenterBaselineRealignmentPending = false
        gravityRealignmentCount = 0
        gravityRealignmentDiagnostics = null
        return currentTarget()
    }

    /**
     * Redefine the current orientation as the neutral target.
     *
     * Returns null while uncalibrated, after a tracking gap, or when the
     * headset is beyond the pitch limit.
     */
    fun recenter(): MoverLookTarget? {
        // Recentering needs a valid orientation, so it is refused before calibration completes and
        // after a gap has invalidated tracking.
        val activeBaseline = baselineBodyToVirtualWorld
        if (activeBaseline == null || trackingInvalidatedByGap) return null
        val forward = bodyToVirtualWorld.rotate(DEVICE_FORWARD).normalizedOrNull()
            ?: return null
        // A headset already at the pitch limit cannot contribute a meaningful
        // horizontal yaw direction. Refuse instead of inventing a baseline
        // from gimbal-locked geometry.
        val horizontalDistance = (forward - (WORLD_UP * forward.dot(WORLD_UP)))
            .magnitude()
        // Uses the same horizontal-length test as currentTarget, so a baseline that is accepted
        // here also yields fresh targets rather than the stored one.
        if (horizontalDistance < cos(config.maximumPitchRadians)) return null
        // The baseline becomes the current orientation, so the next currentTarget gives yaw, pitch
        // and roll of zero apart from rounding.
        baselineBodyToVirtualWorld = bodyToVirtualWorld
        // Clears the stored target so that a later out-of-range pose cannot fall back to a target
        // measured against the old baseline.
        lastTrustedTarget = ZERO_TARGET
        resetTrackingStationaryWindow()
        // Starts a fresh realignment window and marks it as pending for the baseline, so the first
        // realignment after a recenter corrects the new baseline along with the orientation.
        trackingRealignmentArmed = true
        recenterBaselineRealignmentPending = true
        return currentTarget()
    }

    /**
     * Invalidate the active stationary window (the calibration window before
     * calibration, the gravity-realignment window after it) and arm a fresh
     * realignment.
     */
    fun invalidateStationaryWindow() {
        // Passing true also rearms realignment after calibration; before calibration only the
        // partial calibration is discarded.
        resetActiveStationaryWindow(armTrackingRealignment = true)
    }

    /**
     * Processes one sample and returns its status, the current target, the calibration progress
     * and diagnostics. Checks run in a fixed order: parsing, stability, positive timestamps, gap
     * state, first sample, ordering, minimum interval and maximum interval, followed by
     * calibration or integration.
     */
    fun accept(
        values: FloatArray,
        eventTimestampNanos: Long,
        observedAtElapsedRealtimeNanos: Long = eventTimestampNanos,
    ): MoverHmdImuUpdate {
        // Null on the first call, and also when either timestamp is negative or the clock went
        // backwards.
        val eventIntervalNanos = lastDiagnosticEventTimestampNanos?.let {
            nonNegativeElapsedNanos(eventTimestampNanos, it)
        }
        val observedIntervalNanos = lastDiagnosticObservedAtNanos?.let {
            nonNegativeElapsedNanos(observedAtElapsedRealtimeNanos, it)
        }
        // Only positive timestamps become the origin of the next elapsed-time
        // diagnostic.
        if (eventTimestampNanos > 0L) lastDiagnosticEventTimestampNanos = eventTimestampNanos
        if (observedAtElapsedRealtimeNanos > 0L) {
            lastDiagnosticObservedAtNanos = observedAtElapsedRealtimeNanos
        }

        // Null for arrays shorter than seven values, for any non-finite value among the first
        // seven, and for readings outside the plausibility limits.
        val sample = ImuSample.parse(values)
        // Built before any rejection so that rejected samples still report their magnitudes;
        // update fills in the calibration and realignment parts.
        val diagnostics = MoverHmdImuSampleDiagnostics(
            accelerationMagnitudeMetersPerSecondSquared = sample?.acceleration?.magnitude(),
            gyroscopeMagnitudeRadiansPerSecond = sample?.gyroscope?.magnitude(),
            gyroscopeRadiansPerSecond = sample?.gyroscope?.toDiagnostics(),
            eventIntervalNanos = eventIntervalNanos,
            observedIntervalNanos = observedIntervalNanos,
            calibration = null,
            calibrationWindow = null,
            gravityRealignment = null,
        )
        // A corrupt reading breaks continuity, so the active stationary window is dropped and,
        // once calibrated, realignment is rearmed.
        if (sample == null) {
            resetActiveStationaryWindow(armTrackingRealignment = true)
            return update(MoverHmdImuUpdateStatus.REJECTED_INVALID, diagnostics)
        }

        // The stability test depends on phase. Calibration and an armed realignment check only the
        // gravity magnitude, because gyroscope stability is judged over the whole window; unarmed
        // tracking also requires a small bias-corrected rotation rate.
        val candidateIsStable = if (baselineBodyToVirtualWorld == null) {
            isInitialCalibrationCandidate(sample)
        } else if (trackingRealignmentArmed) {
            isNearGravity(sample)
        } else {
            isStationary(sample)
        }
        // This runs before the timestamp checks, so a moving sample breaks the window and arms
        // realignment even when it is later rejected as stale or badly spaced.
        if (!candidateIsStable) {
            // An unstable sample breaks the active stationary window, whether
            // that is a partial calibration or a tracking realignment window.
            resetActiveStationaryWindow(armTrackingRealignment = true)
        }

        // Non-positive timestamps cannot anchor an interval. The window is dropped without arming,
        // and lastTimestampNanos stays where it was.
        if (eventTimestampNanos <= 0L || observedAtElapsedRealtimeNanos <= 0L) {
            resetActiveStationaryWindow()
            return update(MoverHmdImuUpdateStatus.REJECTED_STALE, diagnostics)
        }

        // After a gap the old orientation cannot be continued, so every sample is refused until
        // reset.
        if (trackingInvalidatedByGap) {
            return update(MoverHmdImuUpdateStatus.REJECTED_GAP, diagnostics)
        }

        val previous = lastTimestampNanos
        if (previous == null) {
            // This cannot produce yaw on its own.  Starting integration only
            // after the second sample lets the first timestamp define Δt.
            lastTimestampNanos = eventTimestampNanos
            collectCalibrationSample(sample, eventTimestampNanos)
            return update(MoverHmdImuUpdateStatus.CALIBRATING, diagnostics)
        }

        // Duplicate or out-of-order timestamps would give a zero or negative interval, so they are
        // rejected and the anchor is kept.
        if (eventTimestampNanos <= previous) {
            resetActiveStationaryWindow()
            return update(MoverHmdImuUpdateStatus.REJECTED_STALE, diagnostics)
        }

        // Positive here because the previous check rejected any timestamp that does not increase.
        val intervalNanos = eventTimestampNanos - previous
        if (intervalNanos < config.minimumSampleIntervalNanos) {
            // Keep the original integration anchor so the rejected callback
            // cannot shorten a later interval.
            resetActiveStationaryWindow()
            return update(MoverHmdImuUpdateStatus.REJECTED_INTERVAL, diagnostics)
        }
        if (intervalNanos > config.maximumSampleIntervalNanos) {
            // Restart the interval at this sample.  An incomplete calibration
            // cannot be continued across the gap, and after calibration the
            // previous orientation can no longer be integrated, so tracking
            // stays invalid until reset.
            lastTimestampNanos = eventTimestampNanos
            resetTrackingStationaryWindow()
            // During calibration a gap only restarts the window, with this sample as its first
            // entry, and the gap flag is not set.
            if (baselineBodyToVirtualWorld == null) {
                resetCalibration()
                collectCalibrationSample(sample, eventTimestampNanos)
                return update(MoverHmdImuUpdateStatus.REJECTED_INTERVAL, diagnostics)
            }
            // After calibration the same gap makes further integration impossible, so tracking is
            // frozen until reset.
            trackingInvalidatedByGap = true
            return update(MoverHmdImuUpdateStatus.REJECTED_GAP, diagnostics)
        }
        // The anchor moves only for accepted intervals, which keeps every integration step between
        // two accepted samples.
        lastTimestampNanos = eventTimestampNanos

        // Until the baseline exists no orientation is integrated; samples only feed the
        // calibration window.
        if (baselineBodyToVirtualWorld == null) {
            collectCalibrationSample(sample, eventTimestampNanos)
            return update(MoverHmdImuUpdateStatus.CALIBRATING, diagnostics)
        }

        // Bias-corrected rate in the device frame, integrated over the exact event interval. For
        // example, 1 rad/s over 10 ms rotates by 0.01 rad.
        val correctedGyroscope = sample.gyroscope - gyroBias
        val deltaRotation = Quaternion.fromBodyAngularVelocity(
            correctedGyroscope,
            intervalNanos * NANOS_TO_SECONDS,
        )
        // The increment multiplies on the right because the gyroscope measures rotation in the
        // device's own frame.
        val integrated = (bodyToVirtualWorld * deltaRotation).normalizedOrNull()
        if (integrated == null) {
            // Preserve the still-normalized last transform; a non-finite update
            // is a fault and must not contaminate the kinematic state.
            trackingInvalidatedByGap = true
            return update(MoverHmdImuUpdateStatus.REJECTED_INVALID, diagnostics)
        }
        // Only a finite, normalized result replaces the orientation.
        bodyToVirtualWorld = integrated

        // Realignment sees only samples that were integrated, so its window contains no rejected
        // or badly spaced readings.
        collectTrackingStationarySample(sample, eventTimestampNanos)
        return update(MoverHmdImuUpdateStatus.TRACKING, diagnostics)
    }

    /**
     * Adds one sample to the sliding calibration window and completes calibration once the window
     * is long enough and passes the gyroscope and gravity-direction checks; a failing full window
     * slides forward by one sample instead of restarting.
     */
    private fun collectCalibrationSample(sample: ImuSample, timestampNanos: Long) {
        // A sample with a wrong gravity magnitude restarts calibration from empty rather than
        // leaving a gap inside the window.
        if (!isInitialCalibrationCandidate(sample)) {
            resetCalibration()
            return
        }
        // The first sample of an empty window sets the window start.
        if (calibrationSamples == 0) {
            calibrationStartedAtNanos = timestampNanos
        }
        calibrationLastAtNanos = timestampNanos
        // Added before the normalization check, which is harmless because a failed normalization
        // resets all sums.
        accelerationSum += sample.acceleration
        val normalizedAcceleration = sample.acceleration.normalizedOrNull()
        if (normalizedAcceleration == null) {
            resetCalibration()
            return
        }
        normalizedAccelerationSum += normalizedAcceleration
        normalizedAccelerationSquaredSum += normalizedAcceleration.squared()
        gyroscopeSum += sample.gyroscope
        gyroscopeSquaredSum += sample.gyroscope.squared()
        calibrationAccelerationWindow.add(sample.acceleration)
        calibrationNormalizedAccelerationWindow.add(normalizedAcceleration)
        calibrationGyroscopeWindow.add(TimedGyroscopeSample(timestampNanos, sample.gyroscope))
        calibrationSamples += 1

        // Progress reaches 1 only when both the sample count and the elapsed time meet their
        // minimums.
        if (calibrationProgress() < 1f) return

        // Reported in diagnostics only; acceptance relies on the window evaluation and the
        // direction deviation.
        val gyroscopeDeviation =
            vectorRmsDeviation(gyroscopeSum, gyroscopeSquaredSum, calibrationSamples)
        val gravityDirectionDeviation =
            vectorRmsDeviation(
                normalizedAccelerationSum,
                normalizedAccelerationSquaredSum,
                calibrationSamples,
            )
        // The mean rate over the whole window becomes the gyro bias if the window is accepted.
        val initialGyroBias = gyroscopeSum / calibrationSamples.toDouble()
        // Null when the window lists are out of step with the count, when there are too few
        // samples or too little time, or when timestamps do not strictly increase.
        val windowEvaluation = calibrationGyroscopeWindowEvaluation()
        // A gyroscope rejection takes precedence; the acceleration-direction spread is checked
        // only when the gyroscope stages pass.
        val windowRejection = windowEvaluation?.rejectionReason
            ?: gravityDirectionDeviation.takeIf {
                it > config.maximumStationaryAccelerationDirectionRmsDeviation
            }?.let { MoverHmdImuCalibrationWindowRejectionReason.ACCELERATION_DIRECTION }
        // Diagnostics are recorded only when an evaluation exists. In every failing case the
        // oldest sample is dropped, so the next sample re-tests a window shifted by one.
        if (windowEvaluation == null || windowRejection != null) {
            if (windowEvaluation != null && windowRejection != null) {
                calibrationWindowDiagnostics = MoverHmdImuCalibrationWindowDiagnostics(
                    rejectionReason = windowRejection,
                    averageGyroscopeMagnitudeRadiansPerSecond = windowEvaluation.averageOffsetMagnitude,
                    maximumBucketGyroscopeMagnitudeRadiansPerSecond = windowEvaluation.maximumBucketOffsetMagnitude,
                    maximumIntegratedExcursionRadians = windowEvaluation.maximumIntegratedExcursion,
                    maximumAllowedIntegratedExcursionRadians =
                        windowEvaluation.maximumAllowedIntegratedExcursion,
                    accelerationDirectionRmsDeviation = gravityDirectionDeviation,
                )
            }
            discardOldestCalibrationSample()
            return
        }
        calibrationWindowDiagnostics = null
        // The negated mean acceleration is the direction used as up throughout, as in the gravity
        // realignment.
        val initialUp =
            (accelerationSum / calibrationSamples.toDouble()).times(-1.0).normalizedOrNull()
        if (initialUp == null) {
            resetCalibration()
            return
        }
        // Builds an orientation whose up axis matches the measured gravity and whose heading
        // follows the device forward axis.
        val initialOrientation = initialBodyToVirtualWorld(initialUp)
        if (initialOrientation == null) {
            resetCalibration()
            return
        }

        // The bias is the mean rate over the accepted window. The window's own average offset is
        // therefore near zero, and the bias magnitude is bounded instead, in
        // calibrationGyroscopeWindowEvaluation.
        gyroBias = initialGyroBias
        // Cannot be null here, because the count is positive and the first collected sample set
        // the start.
        val startedAt = requireNotNull(calibrationStartedAtNanos)
        calibrationDiagnostics = MoverHmdImuCalibrationDiagnostics(
            sampleCount = calibrationSamples,
            durationNanos = timestampNanos - startedAt,
            gyroscopeBiasRadiansPerSecond = gyroBias.toDiagnostics(),
            gyroscopeRmsDeviationRadiansPerSecond = gyroscopeDeviation,
            accelerationDirectionRmsDeviation = gravityDirectionDeviation,
        )
        // Orientation and baseline start equal, so tracking begins at the neutral target with
        // realignment disarmed until the next motion.
        bodyToVirtualWorld = initialOrientation
        baselineBodyToVirtualWorld = initialOrientation
        lastTrustedTarget = ZERO_TARGET
        resetTrackingStationaryWindow()
        trackingRealignmentArmed = false
        recenterBaselineRealignmentPending = false
    }

    /**
     * Collects samples for a gravity realignment while tracking. Once a long, still and
     * gravity-consistent window is seen, it rotates the orientation so its up axis matches
     * measured gravity without changing heading, and it also moves a freshly recentered baseline.
     */
    private fun collectTrackingStationarySample(sample: ImuSample, timestampNanos: Long) {
        // Any acceleration off the gravity magnitude counts as motion: the window is dropped and
        // the next still period is armed.
        if (!isNearGravity(sample)) {
            resetTrackingStationaryWindow()
            trackingRealignmentArmed = true
            return
        }
        // Unarmed samples are ignored, so after one realignment nothing more happens until motion
        // or an explicit invalidation rearms it.
        if (!trackingRealignmentArmed) return
        if (trackingStationarySamples == 0) trackingStationaryStartedAtNanos = timestampNanos
        trackingAccelerationSum += sample.acceleration
        val normalizedAcceleration = sample.acceleration.normalizedOrNull()
        if (normalizedAcceleration == null) {
            resetTrackingStationaryWindow()
            return
        }
        trackingNormalizedAccelerationSum += normalizedAcceleration
        trackingNormalizedAccelerationSquaredSum += normalizedAcceleration.squared()
        trackingAccelerationWindow.add(sample.acceleration)
        trackingNormalizedAccelerationWindow.add(normalizedAcceleration)
        trackingGyroscopeWindow.add(TimedGyroscopeSample(timestampNanos, sample.gyroscope))
        trackingStationarySamples += 1
        // Cannot return here in practice, because the first collected sample has just set the
        // start.
        val startedAt = trackingStationaryStartedAtNanos ?: return
        val elapsedNanos = timestampNanos - startedAt
        // The same sample-count and duration minimums as calibration apply to each realignment
        // window.
        if (trackingStationarySamples < config.requiredStationarySamples ||
            elapsedNanos < config.minimumCalibrationDurationNanos
        ) return
        val directionDeviation = vectorRmsDeviation(
            trackingNormalizedAccelerationSum,
            trackingNormalizedAccelerationSquaredSum,
            trackingStationarySamples,
        )
        // The gyroscope window keeps each sample's event timestamp, so it is
        // judged by clock time.
        val windowIsStationary = gyroscopeWindowIsStationary(
            trackingGyroscopeWindow,
            gyroBias,
        )
        // A failing window slides forward by one sample, as in calibration.
        if (!windowIsStationary ||
            directionDeviation > config.maximumStationaryAccelerationDirectionRmsDeviation
        ) {
            discardOldestTrackingStationarySample()
            return
        }

        // Negating the mean acceleration gives the measured up direction in the device frame.
        val meanAcceleration = trackingAccelerationSum / trackingStationarySamples.toDouble()
        val measuredUp = (meanAcceleration * -1.0).normalizedOrNull()
        // World up carried back into the device frame by the current orientation is the up
        // direction the integration predicts; its angle to measured up is the drift being
        // corrected.
        val previousVirtualUp = bodyToVirtualWorld.conjugate().rotate(WORLD_UP).normalizedOrNull()
        // Null when the headset is near vertical or the geometry is degenerate, in which case the
        // window is dropped.
        val correctedOrientation = measuredUp?.let { gravityAlignedPreservingHeading(it) }
        if (measuredUp == null || previousVirtualUp == null || correctedOrientation == null) {
            resetTrackingStationaryWindow()
            return
        }
        // After a recenter, the same world-frame correction (corrected times the inverse of the
        // current orientation) is applied to the baseline, so the target measured right after
        // recentering is not shifted by the realignment.
        val baselineOrientation = if (recenterBaselineRealignmentPending) {
            val previousBaseline = baselineBodyToVirtualWorld
            val correction = (correctedOrientation * bodyToVirtualWorld.conjugate())
                .normalizedOrNull()
            if (previousBaseline == null || correction == null) {
                resetTrackingStationaryWindow()
                return
            }
            (correction * previousBaseline).normalizedOrNull()
        } else {
            // Otherwise the baseline stays fixed, and the corrected tilt shows up as a change in
            // pitch and roll.
            baselineBodyToVirtualWorld
        }
        if (baselineOrientation == null) {
            resetTrackingStationaryWindow()
            return
        }
        // Angle between measured and predicted up, for diagnostics; a dot product of 0.9998 gives
        // about 0.02 rad.
        val correction = acos(measuredUp.dot(previousVirtualUp).coerceIn(-1.0, 1.0))
        val sampleCount = trackingStationarySamples
        bodyToVirtualWorld = correctedOrientation
        baselineBodyToVirtualWorld = baselineOrientation
        trackingRealignmentArmed = false
        recenterBaselineRealignmentPending = false
        gravityRealignmentCount += 1
        gravityRealignmentDiagnostics = MoverHmdImuGravityRealignmentDiagnostics(
            count = gravityRealignmentCount,
            sampleCount = sampleCount,
            durationNanos = elapsedNanos,
            correctionRadians = correction,
            measuredUp = measuredUp.toDiagnostics(),
            predictedUp = previousVirtualUp.toDiagnostics(),
            accelerationDirectionRmsDeviation = directionDeviation,
        )
        // The window is emptied and realignment disarmed, so the next realignment needs fresh
        // motion followed by another still period.
        resetTrackingStationaryWindow()
    }

    /**
     * Returns the orientation whose up matches measuredUp and whose horizontal forward direction
     * matches the current one. It builds a gravity-only orientation, then turns it about world up
     * by the signed angle between its heading and the current heading. Returns null when either
     * forward direction is beyond the pitch limit.
     */
    private fun gravityAlignedPreservingHeading(measuredUp: Vector3): Quaternion? {
        val currentForward = bodyToVirtualWorld.rotate(DEVICE_FORWARD).normalizedOrNull()
            ?: return null
        val currentHorizontalDistance =
            (currentForward - (WORLD_UP * currentForward.dot(WORLD_UP))).magnitude()
        // Near vertical, the horizontal heading is too short to be meaningful, so realignment is
        // refused.
        if (currentHorizontalDistance < cos(config.maximumPitchRadians)) return null
        val currentHeading =
            (currentForward - (WORLD_UP * currentForward.dot(WORLD_UP))).normalizedOrNull()
                ?: return null

        val baseline = initialBodyToVirtualWorld(measuredUp) ?: return null
        val baselineForward = baseline.rotate(DEVICE_FORWARD).normalizedOrNull() ?: return null
        val baselineHorizontalDistance =
            (baselineForward - (WORLD_UP * baselineForward.dot(WORLD_UP))).magnitude()
        if (baselineHorizontalDistance < cos(config.maximumPitchRadians)) return null
        val baselineHeading =
            (baselineForward - (WORLD_UP * baselineForward.dot(WORLD_UP))).normalizedOrNull()
                ?: return null

        // Signed angle from the baseline heading to the current heading about world up. Headings
        // (0,0,-1) and (1,0,0) give atan2(-1, 0) = -pi/2, and rotating (0,0,-1) by -pi/2 about y
        // yields (1,0,0).
        val yaw = atan2(
            WORLD_UP.dot(baselineHeading cross currentHeading),
            baselineHeading.dot(currentHeading),
        )
        val headingCorrection = Quaternion.fromAxisAngle(WORLD_UP, yaw) ?: return null
        // Left multiplication applies the heading turn in the world frame after the gravity
        // alignment.
        return (headingCorrection * baseline).normalizedOrNull()
    }

    /**
     * Builds the rotation whose rows are virtual right, physical up and virtual backward, each
     * expressed in device coordinates, so it maps device vectors into a frame with physicalUp as
     * world up. With physicalUp equal to (0,1,0), the rows are the unit axes and the result is
     * identity.
     */
    private fun initialBodyToVirtualWorld(physicalUp: Vector3): Quaternion? {
        // Removes the up component from device right. This projection vanishes, and null is
        // returned, when up is parallel to the device X axis.
        var virtualRight = (DEVICE_RIGHT - (physicalUp * DEVICE_RIGHT.dot(physicalUp)))
            .normalizedOrNull() ?: return null
        var virtualForward = (physicalUp cross virtualRight).normalizedOrNull() ?: return null
        // Keeps forward on the device's forward side. With up (0,-1,0), the cross product gives
        // (0,0,1), so right and forward are both negated, which keeps the frame right-handed.
        if (virtualForward.dot(DEVICE_FORWARD) < 0.0) {
            virtualRight *= -1.0
            virtualForward *= -1.0
        }
        val virtualBackward = virtualForward * -1.0
        return Quaternion.fromRotationRows(virtualRight, physicalUp, virtualBackward)
    }

    /**
     * Stationary while tracking means both a small bias-corrected rotation rate and a
     * gravity-sized acceleration.
     */
    private fun isStationary(sample: ImuSample): Boolean =
        (sample.gyroscope - gyroBias).magnitude() <= config.stationaryGyroLimitRadiansPerSecond &&
            isNearGravity(sample)

    private fun isInitialCalibrationCandidate(sample: ImuSample): Boolean =
        // Only the gravity magnitude is checked per sample; gyroscope
        // stability is judged over the whole calibration window.
        isNearGravity(sample)

    /**
     * With a tolerance of 0.5, magnitudes from 9.30665 to 10.30665 m/s² pass.
     */
    private fun isNearGravity(sample: ImuSample): Boolean {
        val accelerationMagnitude = sample.acceleration.magnitude()
        return abs(accelerationMagnitude - STANDARD_GRAVITY) <=
            config.stationaryGravityToleranceMetersPerSecondSquared
    }

    /**
     * Evaluates the calibration window against its own mean rate, so the mean offset is near zero
     * by construction. The reported average is instead the bias magnitude, checked against the
     * maximum initial bias, and complete diagnostics run every stage before choosing a reason.
     */
    private fun calibrationGyroscopeWindowEvaluation():
        GyroscopeWindowEvaluation? {
            if (calibrationGyroscopeWindow.size != calibrationSamples || calibrationSamples == 0) {
                return null
            }
            val initialBias = gyroscopeSum / calibrationSamples.toDouble()
            return evaluateGyroscopeWindow(
                samples = calibrationGyroscopeWindow,
                fixedGyroscopeOffset = initialBias,
                maximumAverageOffsetMagnitude = config.maximumInitialGyroscopeBiasRadiansPerSecond,
                reportedAverageOffsetMagnitude = initialBias.magnitude(),
                collectCompleteDiagnostics = true,
            )
        }

    /**
     * Passes only when an evaluation exists and names no rejection reason; null evaluations such
     * as short windows count as not stationary.
     */
    private fun gyroscopeWindowIsStationary(
        samples: List<TimedGyroscopeSample>,
        fixedGyroscopeOffset: Vector3,
    ): Boolean {
        val evaluation = evaluateGyroscopeWindow(samples, fixedGyroscopeOffset)
        return evaluation != null && evaluation.rejectionReason == null
    }

    /**
     * Judges a window of timed gyroscope samples in three stages: the mean offset from
     * fixedGyroscopeOffset, the offsets of the means of equal time buckets, and the largest
     * excursion integrated from the mean. Returns null when the window is too small, too short or
     * out of order.
     */
    private fun evaluateGyroscopeWindow(
        samples: List<TimedGyroscopeSample>,
        fixedGyroscopeOffset: Vector3,
        maximumAverageOffsetMagnitude: Double = config.stationaryGyroLimitRadiansPerSecond,
        reportedAverageOffsetMagnitude: Double? = null,
        collectCompleteDiagnostics: Boolean = false,
    ): GyroscopeWindowEvaluation? {
        if (samples.size < config.requiredStationarySamples) return null
        val startedAt = samples.first().timestampNanos
        val elapsedNanos = samples.last().timestampNanos - startedAt
        if (elapsedNanos < config.minimumCalibrationDurationNanos) return null

        val mean = samples.fold(Vector3.ZERO) { sum, sample -> sum + sample.gyroscope } /
            samples.size.toDouble()

        // At most three buckets, fewer only for windows with fewer samples than that.
        val bucketCount = min(STATIONARY_WINDOW_BUCKET_COUNT, samples.size)

        // With 900 ms elapsed, a sample at 450 ms maps to 1.5 times... truncated to bucket 1; the
        // last sample maps to 3 and is clamped to bucket 2.
        fun bucketIndex(sample: TimedGyroscopeSample): Int =
            if (elapsedNanos == 0L) {
                0
            } else {
                // Use clock time rather than callback arrival order.
                (((sample.timestampNanos - startedAt).toDouble() / elapsedNanos) *
                    bucketCount)
                    .toInt()
                    .coerceIn(0, bucketCount - 1)
            }

        // Check the mean offset before the per-bucket and integrated-excursion
        // work.
        val averageOffsetMagnitude = reportedAverageOffsetMagnitude ?:
            (mean - fixedGyroscopeOffset).magnitude()
        // Motion allowed at the stationary rate limit over the minimum duration; for example, 0.02
        // rad/s over 1 s allows 0.02 rad.
        val maximumAllowedIntegratedExcursion =
            config.stationaryGyroLimitRadiansPerSecond *
                (config.minimumCalibrationDurationNanos * NANOS_TO_SECONDS)
        // Early exit, skipped when complete diagnostics are wanted so that later stages are still
        // measured.
        if (!collectCompleteDiagnostics && averageOffsetMagnitude > maximumAverageOffsetMagnitude) {
            return GyroscopeWindowEvaluation(
                rejectionReason = MoverHmdImuCalibrationWindowRejectionReason.GYROSCOPE_MEAN,
                averageOffsetMagnitude = averageOffsetMagnitude,
                maximumBucketOffsetMagnitude = 0.0,
                maximumIntegratedExcursion = 0.0,
                maximumAllowedIntegratedExcursion = maximumAllowedIntegratedExcursion,
            )
        }

        val bucketSums = MutableList(bucketCount) { Vector3.ZERO }
        val bucketCounts = IntArray(bucketCount)
        samples.forEach { sample ->
            val bucket = bucketIndex(sample)
            bucketSums[bucket] += sample.gyroscope
            bucketCounts[bucket] += 1
        }
        // Every bucket must hold enough samples; a sparse window with an
        // empty tail is not accepted as stable.
        val representativeBucketCount = max(
            1,
            config.requiredStationarySamples / bucketCount,
        )
        // With 30 required samples and 3 buckets, each bucket needs at least 10 samples.
        val allBucketsFilled =
            bucketCounts.all { it >= representativeBucketCount }

        // Empty buckets are skipped here; they already fail the fill test above.
        val maximumBucketOffset = bucketCounts.indices
            .filter { bucketCounts[it] > 0 }
            .maxOfOrNull { bucket ->
                (bucketSums[bucket] / bucketCounts[bucket].toDouble() - fixedGyroscopeOffset)
                    .magnitude()
            } ?: 0.0
        // A bucket mean above the rate limit shows motion confined to part of the window, which
        // the overall mean can hide.
        if (!collectCompleteDiagnostics &&
            (!allBucketsFilled ||
                maximumBucketOffset > config.stationaryGyroLimitRadiansPerSecond)
        ) {
            return GyroscopeWindowEvaluation(
                rejectionReason = MoverHmdImuCalibrationWindowRejectionReason.GYROSCOPE_BUCKET,
                averageOffsetMagnitude = averageOffsetMagnitude,
                maximumBucketOffsetMagnitude = maximumBucketOffset,
                maximumIntegratedExcursion = 0.0,
                maximumAllowedIntegratedExcursion = maximumAllowedIntegratedExcursion,
            )
        }

        // A single antisymmetric oscillation can average to zero and still be
        // real motion, so the excursion integrated from the mean over each
        // sample's own interval is bounded as well.
        var excursion = Vector3.ZERO
        var maximumIntegratedExcursion = 0.0
        // Each sample's deviation from the window mean is weighted by the time since the previous
        // sample, so uneven spacing does not skew the sum.
        for (index in 1 until samples.size) {
            val deltaSeconds =
                (samples[index].timestampNanos - samples[index - 1].timestampNanos) *
                    NANOS_TO_SECONDS
            // Non-increasing timestamps make the window unusable rather than rejected with a
            // reason.
            if (deltaSeconds <= 0.0) return null
            excursion += (samples[index].gyroscope - mean) * deltaSeconds
            maximumIntegratedExcursion = max(maximumIntegratedExcursion, excursion.magnitude())
        }
        // Reasons are chosen in stage order, mean first, so complete-diagnostic runs report the
        // same reason the early exits would.
        val rejectionReason = when {
            averageOffsetMagnitude > maximumAverageOffsetMagnitude ->
                MoverHmdImuCalibrationWindowRejectionReason.GYROSCOPE_MEAN
            !allBucketsFilled ||
                    maximumBucketOffset > config.stationaryGyroLimitRadiansPerSecond ->
                MoverHmdImuCalibrationWindowRejectionReason.GYROSCOPE_BUCKET
            maximumIntegratedExcursion > maximumAllowedIntegratedExcursion ->
                MoverHmdImuCalibrationWindowRejectionReason.GYROSCOPE_EXCURSION
            else -> null
        }
        return GyroscopeWindowEvaluation(
            rejectionReason = rejectionReason,
            averageOffsetMagnitude = averageOffsetMagnitude,
            maximumBucketOffsetMagnitude = maximumBucketOffset,
            maximumIntegratedExcursion = maximumIntegratedExcursion,
            maximumAllowedIntegratedExcursion = maximumAllowedIntegratedExcursion,
        )
    }

    /**
     * The lesser of the sample fraction and the duration fraction; 50 of 100 samples over 1.5 of 2
     * seconds gives min(0.5, 0.75) = 0.5.
     */
    private fun calibrationProgress(): Float {
        if (baselineBodyToVirtualWorld != null) return 1f
        val sampleProgress =
            calibrationSamples.toDouble() / config.requiredStationarySamples.toDouble()
        // A zero minimum duration leaves only the sample count to decide progress.
        val durationProgress = if (config.minimumCalibrationDurationNanos == 0L) {
            1.0
        } else {
            // An empty window has no start and reports no progress.
            val started = calibrationStartedAtNanos ?: return 0f
            val elapsed = (calibrationLastAtNanos ?: return 0f) - started
            elapsed.toDouble() / config.minimumCalibrationDurationNanos.toDouble()
        }
        return min(sampleProgress, durationProgress).coerceIn(0.0, 1.0).toFloat()
    }

    /**
     * Also clears the completed calibration summary; it is called only while uncalibrated or from
     * reset, so that summary survives into tracking.
     */
    private fun resetCalibration() {
        calibrationStartedAtNanos = null
        calibrationLastAtNanos = null
        calibrationSamples = 0
        accelerationSum = Vector3.ZERO
        normalizedAccelerationSum = Vector3.ZERO
        normalizedAccelerationSquaredSum = Vector3.ZERO
        gyroscopeSum = Vector3.ZERO
        gyroscopeSquaredSum = Vector3.ZERO
        calibrationWindowDiagnostics = null
        calibrationAccelerationWindow.clear()
        calibrationNormalizedAccelerationWindow.clear()
        calibrationGyroscopeWindow.clear()
        calibrationDiagnostics = null
    }

    /**
     * Drops the oldest calibration sample and subtracts it from every running sum. If the lists
     * and the count disagree, it resets instead, because the sums could no longer be trusted.
     */
    private fun discardOldestCalibrationSample() {
        if (calibrationSamples <= 0 ||
            calibrationAccelerationWindow.size != calibrationSamples ||
            calibrationNormalizedAccelerationWindow.size != calibrationSamples ||
            calibrationGyroscopeWindow.size != calibrationSamples
        ) {
            resetCalibration()
            return
        }

        val oldestAcceleration = calibrationAccelerationWindow.removeAt(0)
        val oldestNormalizedAcceleration =
            calibrationNormalizedAccelerationWindow.removeAt(0)
        val oldestGyroscope = calibrationGyroscopeWindow.removeAt(0).gyroscope
        accelerationSum -= oldestAcceleration
        normalizedAccelerationSum -= oldestNormalizedAcceleration
        normalizedAccelerationSquaredSum -= oldestNormalizedAcceleration.squared()
        gyroscopeSum -= oldestGyroscope
        gyroscopeSquaredSum -= oldestGyroscope.squared()
        calibrationSamples -= 1
        // The window start moves to the next remaining sample, which shortens the elapsed time
        // that calibrationProgress sees.
        calibrationStartedAtNanos = calibrationGyroscopeWindow.firstOrNull()?.timestampNanos
        calibrationLastAtNanos = calibrationGyroscopeWindow.lastOrNull()?.timestampNanos
    }

    /**
     * Does not touch the armed flag; callers decide whether the next still period should realign.
     */
    private fun resetTrackingStationaryWindow() {
        trackingStationaryStartedAtNanos = null
        trackingStationarySamples = 0
        trackingAccelerationSum = Vector3.ZERO
        trackingNormalizedAccelerationSum = Vector3.ZERO
        trackingNormalizedAccelerationSquaredSum = Vector3.ZERO
        trackingAccelerationWindow.clear()
        trackingNormalizedAccelerationWindow.clear()
        trackingGyroscopeWindow.clear()
    }

    /**
     * The gyroscope list has no running sums to adjust, because evaluateGyroscopeWindow recomputes
     * its mean from the list.
     */
    private fun discardOldestTrackingStationarySample() {
        if (trackingStationarySamples <= 0 ||
            trackingAccelerationWindow.size != trackingStationarySamples ||
            trackingNormalizedAccelerationWindow.size != trackingStationarySamples ||
            trackingGyroscopeWindow.size != trackingStationarySamples
        ) {
            resetTrackingStationaryWindow()
            return
        }

        val oldestAcceleration = trackingAccelerationWindow.removeAt(0)
        val oldestNormalizedAcceleration = trackingNormalizedAccelerationWindow.removeAt(0)
        trackingGyroscopeWindow.removeAt(0)
        trackingAccelerationSum -= oldestAcceleration
        trackingNormalizedAccelerationSum -= oldestNormalizedAcceleration
        trackingNormalizedAccelerationSquaredSum -= oldestNormalizedAcceleration.squared()
        trackingStationarySamples -= 1
        trackingStationaryStartedAtNanos = trackingGyroscopeWindow.firstOrNull()?.timestampNanos
    }

    /**
     * The default of false is used for stale and badly spaced samples, which drop the window
     * without counting as motion.
     */
    private fun resetActiveStationaryWindow(armTrackingRealignment: Boolean = false) {
        if (baselineBodyToVirtualWorld == null) {
            resetCalibration()
        } else {
            // Keep the established orientation, but make the next stationary
            // pose start a fresh gravity realignment rather than combining
            // discontinuous samples.
            resetTrackingStationaryWindow()
            if (armTrackingRealignment) trackingRealignmentArmed = true
        }
    }

    /**
     * Recomputes the target on every call, so a rejected sample still returns the latest target
     * and may refresh lastTrustedTarget.
     */
    private fun update(
        status: MoverHmdImuUpdateStatus,
        diagnostics: MoverHmdImuSampleDiagnostics,
    ): MoverHmdImuUpdate =
        MoverHmdImuUpdate(
            status = status,
            target = currentTarget(),
            calibrationProgress = calibrationProgress(),
            diagnostics = diagnostics.copy(
                calibration = calibrationDiagnostics,
                calibrationWindow = calibrationWindowDiagnostics,
                gravityRealignment = gravityRealignmentDiagnostics,
            ),
        )

    /**
     * Bank of device up around the forward direction, measured from the vertical plane that
     * contains forward. For a level device, forward (0,0,-1) gives the reference (0,1,0) and bank
     * atan2(0, 1) = 0. Returns null when forward is vertical.
     */
    private fun gravityBankOrNull(orientation: Quaternion): Double? {
        val forward = orientation.rotate(DEVICE_FORWARD).normalizedOrNull() ?: return null
        val virtualUp = orientation.rotate(DEVICE_UP).normalizedOrNull() ?: return null
        val rawRight = (forward cross WORLD_UP).normalizedOrNull() ?: return null
        val verticalReference =
            (rawRight cross forward).normalizedOrNull() ?: return null
        return atan2(virtualUp.dot(rawRight), virtualUp.dot(verticalReference))
    }

    private data class ImuSample(val acceleration: Vector3, val gyroscope: Vector3) {
        companion object {
            /**
             * Only the first seven values are checked and used; any extra values are ignored.
             */
            fun parse(values: FloatArray): ImuSample? {
                if (values.size < REQUIRED_SENSOR_VALUES ||
                    values.take(REQUIRED_SENSOR_VALUES).any { it.isInfinite() || it.isNaN() }
                ) return null

                val temperatureCelsius = values[0].toDouble()
                val acceleration = Vector3(
                    values[1].toDouble(),
                    values[2].toDouble(),
                    values[3].toDouble(),
                )
                val gyroscope = Vector3(
                    values[4].toDouble(),
                    values[5].toDouble(),
                    values[6].toDouble(),
                )
                // Temperature is read only for this range check.
                if (temperatureCelsius !in MIN_TEMPERATURE_CELSIUS..MAX_TEMPERATURE_CELSIUS ||
                    acceleration.maxAbsoluteComponent > MAX_ACCELERATION_COMPONENT ||
                    acceleration.magnitude() !in MIN_ACCELERATION_MAGNITUDE..MAX_ACCELERATION_MAGNITUDE ||
                    gyroscope.maxAbsoluteComponent > MAX_GYROSCOPE_COMPONENT
                ) return null

                return ImuSample(acceleration = acceleration, gyroscope = gyroscope)
            }
        }
    }

    /**
     * Gyroscope reading paired with its event timestamp, so windows can be split and integrated by
     * clock time.
     */
    private data class TimedGyroscopeSample(val timestampNanos: Long, val gyroscope: Vector3)

    /**
     * Result of evaluateGyroscopeWindow; a null rejectionReason means the window passed, and the
     * magnitudes feed the window diagnostics.
     */
    private data class GyroscopeWindowEvaluation(
        val rejectionReason: MoverHmdImuCalibrationWindowRejectionReason?,
        val averageOffsetMagnitude: Double,
        val maximumBucketOffsetMagnitude: Double,
        val maximumIntegratedExcursion: Double,
        val maximumAllowedIntegratedExcursion: Double,
    )

    private data class Vector3(val x: Double, val y: Double, val z: Double) {
        operator fun plus(other: Vector3): Vector3 = Vector3(x + other.x, y + other.y, z + other.z)
        operator fun minus(other: Vector3): Vector3 = Vector3(x - other.x, y - other.y, z - other.z)
        operator fun times(value: Double): Vector3 = Vector3(x * value, y * value, z * value)
        operator fun div(value: Double): Vector3 = Vector3(x / value, y / value, z / value)

        infix fun dot(other: Vector3): Double = x * other.x + y * other.y + z * other.z

        infix fun cross(other: Vector3): Vector3 =
            Vector3(
                y * other.z - z * other.y,
                z * other.x - x * other.z,
                x * other.y - y * other.x,
            )

        val maxAbsoluteComponent: Double
            get() = max(abs(x), max(abs(y), abs(z)))

        fun magnitude(): Double = kotlin.math.sqrt(this dot this)

        /**
         * Null for zero, near-zero or non-finite lengths, which lets every geometric step report
         * degenerate input instead of dividing by zero.
         */
        fun normalizedOrNull(): Vector3? {
            val magnitude = magnitude()
            return if (magnitude.isInfinite() || magnitude.isNaN() || magnitude <= MIN_VECTOR_MAGNITUDE) {
                null
            } else {
                this / magnitude
            }
        }

        /**
         * Component-wise square, used for per-axis variance.
         */
        fun squared(): Vector3 = Vector3(x * x, y * y, z * z)

        fun toDiagnostics(): MoverHmdImuVectorDiagnostics =
            MoverHmdImuVectorDiagnostics(x = x, y = y, z = z)

        companion object {
            val ZERO = Vector3(0.0, 0.0, 0.0)
        }
    }

    private data class Quaternion(
        val w: Double,
        val x: Double,
        val y: Double,
        val z: Double,
    ) {
        /**
         * Hamilton product; this times other applies other first when rotating a vector.
         */
        operator fun times(other: Quaternion): Quaternion =
            Quaternion(
                w * other.w - x * other.x - y * other.y - z * other.z,
                w * other.x + x * other.w + y * other.z - z * other.y,
                w * other.y - x * other.z + y * other.w + z * other.x,
                w * other.z + x * other.y - y * other.x + z * other.w,
            )

        /**
         * The inverse rotation for a unit quaternion.
         */
        fun conjugate(): Quaternion = Quaternion(w, -x, -y, -z)

        fun magnitude(): Double = kotlin.math.sqrt(w * w + x * x + y * y + z * z)

        fun normalizedOrNull(): Quaternion? {
            val magnitude = magnitude()
            return if (magnitude.isInfinite() || magnitude.isNaN() || magnitude <= MIN_VECTOR_MAGNITUDE) {
                null
            } else {
                Quaternion(w / magnitude, x / magnitude, y / magnitude, z / magnitude)
            }
        }

        /**
         * Computes q v q*, which is a rotation only when this quaternion has unit length.
         */
        fun rotate(vector: Vector3): Vector3 {
            val vectorQuaternion = Quaternion(0.0, vector.x, vector.y, vector.z)
            val rotated = this * vectorQuaternion * conjugate()
            return Vector3(rotated.x, rotated.y, rotated.z)
        }

        companion object {
            val IDENTITY = Quaternion(1.0, 0.0, 0.0, 0.0)

            /** Local-frame gyroscope angular velocity, so multiplication is on the right. */
            fun fromBodyAngularVelocity(angularVelocity: Vector3, seconds: Double): Quaternion {
                val angleMagnitude = angularVelocity.magnitude()
                // A zero or tiny rate, or an invalid interval, contributes no rotation.
                if (angleMagnitude.isInfinite() || angleMagnitude.isNaN() ||
                    seconds.isInfinite() || seconds.isNaN() || seconds <= 0.0 ||
                    angleMagnitude <= MIN_VECTOR_MAGNITUDE
                ) return IDENTITY
                // Rotation angle is rate times time; 2 rad/s over 5 ms gives 0.01 rad, so a half
                // angle of 0.005.
                val halfAngle = angleMagnitude * seconds * 0.5
                val axisScale = sin(halfAngle) / angleMagnitude
                return Quaternion(
                    w = cos(halfAngle),
                    x = angularVelocity.x * axisScale,
                    y = angularVelocity.y * axisScale,
                    z = angularVelocity.z * axisScale,
                )
            }

            fun fromAxisAngle(axis: Vector3, radians: Double): Quaternion? {
                // Returns null for a non-finite angle or a degenerate axis.
                if (radians.isInfinite() || radians.isNaN()) return null
                val normalizedAxis = axis.normalizedOrNull() ?: return null
                val halfAngle = radians * 0.5
                val sine = sin(halfAngle)
                return Quaternion(
                    w = cos(halfAngle),
                    x = normalizedAxis.x * sine,
                    y = normalizedAxis.y * sine,
                    z = normalizedAxis.z * sine,
                )
            }

            /** Builds the quaternion of the rotation matrix whose rows are [rowX], [rowY], [rowZ]. */
            fun fromRotationRows(rowX: Vector3, rowY: Vector3, rowZ: Vector3): Quaternion? {
                val m00 = rowX.x
                val m01 = rowX.y
                val m02 = rowX.z
                val m10 = rowY.x
                val m11 = rowY.y
                val m12 = rowY.z
                val m20 = rowZ.x
                val m21 = rowZ.y
                val m22 = rowZ.z
                // Picks the branch with the largest diagonal term so that the square root and its
                // divisor stay well away from zero.
                val trace = m00 + m11 + m22
                val result = when {
                    trace > 0.0 -> {
                        val scale = kotlin.math.sqrt(trace + 1.0) * 2.0
                        Quaternion(
                            w = 0.25 * scale,
                            x = (m21 - m12) / scale,
                            y = (m02 - m20) / scale,
                            z = (m10 - m01) / scale,
                        )
                    }
                    m00 > m11 && m00 > m22 -> {
                        val scale = kotlin.math.sqrt(1.0 + m00 - m11 - m22) * 2.0
                        Quaternion(
                            w = (m21 - m12) / scale,
                            x = 0.25 * scale,
                            y = (m01 + m10) / scale,
                            z = (m02 + m20) / scale,
                        )
                    }
                    m11 > m22 -> {
                        val scale = kotlin.math.sqrt(1.0 + m11 - m00 - m22) * 2.0
                        Quaternion(
                            w = (m02 - m20) / scale,
                            x = (m01 + m10) / scale,
                            y = 0.25 * scale,
                            z = (m12 + m21) / scale,
                        )
                    }
                    else -> {
                        val scale = kotlin.math.sqrt(1.0 + m22 - m00 - m11) * 2.0
                        Quaternion(
                            w = (m10 - m01) / scale,
                            x = (m02 + m20) / scale,
                            y = (m12 + m21) / scale,
                            z = 0.25 * scale,
                        )
                    }
                }
                // Normalizing absorbs rounding from inexact rows; a degenerate result gives null.
                return result.normalizedOrNull()
            }
        }
    }

    companion object {
        /**
         * One temperature, three acceleration values and three gyroscope values.
         */
        private const val REQUIRED_SENSOR_VALUES = 7
        private const val NANOS_TO_SECONDS = 1.0e-9
        /**
         * Shared threshold below which vectors and quaternions count as zero length.
         */
        private const val MIN_VECTOR_MAGNITUDE = 1.0e-9
        /**
         * Multiplier on one unit in the last place for the pitch-limit tolerance in currentTarget.
         */
        private const val TRUSTED_BOUNDARY_ULPS = 128.0
        /**
         * Standard gravity in m/s², the magnitude that stationary samples must match.
         */
        private const val STANDARD_GRAVITY = 9.80665
        // Plausibility limits; samples outside them are rejected before they
        // can influence calibration or kinematic integration.
        private const val MAX_GYROSCOPE_COMPONENT = 40.0
        private const val MAX_ACCELERATION_COMPONENT = 200.0
        private const val MAX_ACCELERATION_MAGNITUDE = 250.0
        private const val MIN_ACCELERATION_MAGNITUDE = 1.0
        private const val MIN_TEMPERATURE_CELSIUS = -60.0
        private const val MAX_TEMPERATURE_CELSIUS = 150.0
        // Number of equal time buckets a stationary gyroscope window is split into.
        private const val STATIONARY_WINDOW_BUCKET_COUNT = 3

        /**
         * Null when either time is negative or the later one precedes the earlier one.
         */
        private fun nonNegativeElapsedNanos(later: Long, earlier: Long): Long? =
            if (later >= 0L && earlier >= 0L && later >= earlier) later - earlier else null

        /**
         * Square root of the summed per-axis variance, E[x²] - E[x]². Unit vectors (1,0,0) and
         * (0,1,0) give variances 0.25, 0.25 and 0, so about 0.707. Negative variances from
         * rounding are clamped to zero.
         */
        private fun vectorRmsDeviation(sum: Vector3, squaredSum: Vector3, count: Int): Double {
            val mean = sum / count.toDouble()
            val variance = squaredSum / count.toDouble() - mean.squared()
            return kotlin.math.sqrt(
                variance.x.coerceAtLeast(0.0) +
                    variance.y.coerceAtLeast(0.0) +
                    variance.z.coerceAtLeast(0.0)
            )
        }

        /**
         * Maps any angle into [-pi, pi). Kotlin's remainder keeps the sign of the dividend, hence
         * the correction: -3pi/2 becomes pi/2.
         */
        private fun normalizeRadians(value: Double): Double {
            val tau = PI * 2.0
            val wrapped = (value + PI) % tau
            return (if (wrapped < 0.0) wrapped + tau else wrapped) - PI
        }

        /**
         * Neutral target with zero yaw and pitch and the identity rotation.
         */
        private val ZERO_TARGET = MoverLookTarget(0f, 0f, MoverQuaternion.IDENTITY)

        // Device axes: X right, Y up, and -Z forward.
        private val DEVICE_RIGHT = Vector3(1.0, 0.0, 0.0)
        /**
         * Virtual world up is defined as device up, so at the identity orientation the device and
         * world axes coincide.
         */
        private val DEVICE_UP = Vector3(0.0, 1.0, 0.0)
        private val DEVICE_FORWARD = Vector3(0.0, 0.0, -1.0)
        private val WORLD_UP = DEVICE_UP
    }
}
