package quest.side.vr.mover

/**
 * Configuration for deriving a forward-facing HMD pitch relative to a stationary initial sample.
 *
 * Calibration assumes the supplied accelerometer samples measure only gravity reaction for the
 * requested stationary interval. Shared-rig callers can withhold sustained-motion instead of
 * accepting startup data that cannot prove that assumption.
 *
 * Algebraic HMD angles can coincide for multiple poses. Continuous tuning therefore rejects impossible
 * quasi-static tilts without pretending that a doubly blind IMU can identify every pose branch.
 */
internal data class MoverHmdImuEstimatorConfig(
    /** Minimum raw gyroscope samples used to average the initial bias estimate. */
    val requiredStationarySamples: Int = 16,
    /** Minimum elapsed sensor time between the first and last stationary samples. */
    val minimumCalibrationDurationNanos: Long = 300_000_000L,
    /** Smallest accepted interval between consecutive samples. */
    val minimumSampleIntervalNanos: Long = 100_000L,
    /** Maximum interval integrated from one stationary sample. */
    val maximumSampleIntervalNanos: Long = 50_000_000L,
    /** Maximum stationary gyroscope magnitude explicitly required before sensor control is granted. */
    val stationaryGyroLimitRadiansPerSecond: Double = 0.015,
    /**
     * Largest stationary mean rotation retained as the bias-compensated statistical bias.
     * Rotation beyond the stationarity limit and up to this value stays excluded from pitch integration.
     */
    val maximumInitialGyroscopeBiasRadiansPerSecond: Double = 0.06,
    /** Maximum stationary norm difference from Android's standard gravity. */
    val stationaryGravityToleranceMetersPerSecondSquared: Double = 1.5,
    /** Maximum RMS deviation from the average stationary acceleration direction. */
    val maximumStationaryAccelerationDirectionRmsDeviation: Double = 0.01,
    /**
     * Maximum candidate HMD-frame pitch from down. 1.35 radians preserves generous downward look,
     * while rejecting upward pitch beyond the mover's narrow overlap envelope.
     */
    val maximumPitchRadians: Double = 1.35
) {
    /**
     * Any violated bound throws IllegalArgumentException at construction, so an invalid config is
     * never created.
     */
    init {
        require(requiredStationarySamples > 0)
        // Zero is accepted, leaving requiredStationarySamples to bound calibration length.
        require(minimumCalibrationDurationNanos >= 0L)
        require(minimumSampleIntervalNanos > 0L)
        // Strictly greater keeps the accepted interval range non-empty; the defaults span 0.1 ms
        // to 50 ms.
        require(maximumSampleIntervalNanos > minimumSampleIntervalNanos)
        // Infinity would pass the positive comparison, so non-finite limits are rejected
        // explicitly.
        require(
            !stationaryGyroLimitRadiansPerSecond.isInfinite() &&
                !stationaryGyroLimitRadiansPerSecond.isNaN() &&
                stationaryGyroLimitRadiansPerSecond > 0.0
        )
        // The bias ceiling may not fall below the stationarity limit; the defaults leave a 0.015
        // to 0.06 rad/s band that is kept as bias yet excluded from pitch integration.
        require(
            !maximumInitialGyroscopeBiasRadiansPerSecond.isInfinite() &&
                !maximumInitialGyroscopeBiasRadiansPerSecond.isNaN() &&
                maximumInitialGyroscopeBiasRadiansPerSecond >= stationaryGyroLimitRadiansPerSecond
        )
        require(
            !stationaryGravityToleranceMetersPerSecondSquared.isInfinite() &&
                !stationaryGravityToleranceMetersPerSecondSquared.isNaN() &&
                stationaryGravityToleranceMetersPerSecondSquared > 0.0
        )
        require(
            !maximumStationaryAccelerationDirectionRmsDeviation.isInfinite() &&
                !maximumStationaryAccelerationDirectionRmsDeviation.isNaN() &&
                maximumStationaryAccelerationDirectionRmsDeviation > 0.0
        )
        // Zero up to π/2 (about 1.571 rad) is accepted, and the 1.35 default sits inside that
        // range.
        require(
            !maximumPitchRadians.isInfinite() &&
                !maximumPitchRadians.isNaN() &&
                0.0 <= maximumPitchRadians && maximumPitchRadians <= Math.PI / 2.0
        )
    }
}
