/*
 * Checks that a sensor type string is exactly the fixed prefix followed by one or more digits.
 */
package quest.side.vr.mover

object MoverHmdImuSensorType {
    private val pattern = Regex("^oculus\\.sensor\\.hmd_imu\\.[0-9]+$")

    fun matches(stringType: String): Boolean = pattern.matches(stringType)
}
