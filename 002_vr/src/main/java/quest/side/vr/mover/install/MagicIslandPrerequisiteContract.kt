/*
 * Fixed package name, casting service class and minimum version code that the probe and evaluator
 * compare against.
 */
package quest.side.vr.mover.install

object MagicIslandPrerequisiteContract {
    const val PACKAGE_NAME = "com.oculus.magicislandcastingservice"
    const val CASTING_SERVICE_CLASS_NAME =
        "com.oculus.magicislandcastingservice.CastingService"

    const val MINIMUM_VERSION_CODE = 839205053L
}
