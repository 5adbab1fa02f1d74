/*
 * Queries PackageManager for the casting package and resolves each enabled flag against its
 * runtime override. It builds a snapshot and passes it to the evaluator. Only a Ready result leads
 * to validating the installed APK file, and that outcome goes through verifyReady. Lookup errors
 * become Missing or a QueryFailed reason instead of being thrown to the caller.
 */
package quest.side.vr.mover.install

import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import java.io.File

class MagicIslandPrerequisiteProbe(
    private val packageManager: PackageManager,
) {
    fun inspect(): MagicIslandPrerequisiteStatus {
        return try {
            // GET_DISABLED_COMPONENTS keeps disabled services in the list, so they are reported as
            // Disabled rather than absent.
            @Suppress("DEPRECATION")
            val flags =
                PackageManager.GET_SERVICES or PackageManager.GET_DISABLED_COMPONENTS
            @Suppress("DEPRECATION")
            val packageInfo = packageManager.getPackageInfo(
                MagicIslandPrerequisiteContract.PACKAGE_NAME,
                flags,
            )
            // A null applicationInfo throws IllegalStateException, which the RuntimeException
            // handler turns into PACKAGE_MANAGER_ERROR.
            val application = checkNotNull(packageInfo.applicationInfo)
            val applicationSetting = packageManager.getApplicationEnabledSetting(
                MagicIslandPrerequisiteContract.PACKAGE_NAME,
            )
            // A null services array becomes an empty list. The evaluator then reports
            // ObsoleteSystemStub or CastingServiceMissing.
            val services = packageInfo.services.orEmpty().map { service ->
                val className = fullyQualifiedClassName(service.packageName, service.name)
                MagicIslandServiceSnapshot(
                    className = className,
                    enabled = effectiveEnabled(
                        declaredEnabled = service.enabled,
                        override = packageManager.getComponentEnabledSetting(
                            ComponentName(service.packageName, className),
                        ),
                    ),
                    exported = service.exported,
                )
            }
            val status = MagicIslandPrerequisiteEvaluator.evaluate(
                MagicIslandPackageSnapshot(
                    packageName = packageInfo.packageName,
                    versionCode = packageInfo.longVersionCode,
                    applicationEnabled = effectiveEnabled(
                        declaredEnabled = application.enabled,
                        override = applicationSetting,
                    ),
                    isSystemApplication =
                        (application.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
                    isUpdatedSystemApplication =
                        (application.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0,
                    services = services,
                ),
            )
            // Returning early skips reading and validating the APK when the package already failed
            // a check.
            if (status !is MagicIslandPrerequisiteStatus.Ready) return status
            MagicIslandPrerequisiteEvaluator.verifyReady(
                status = status,
                validation = MagicIslandApkValidator(packageManager)
                    .validate(File(application.sourceDir)),
            )
        } catch (e: PackageManager.NameNotFoundException) {
            MagicIslandPrerequisiteStatus.Missing
        } catch (e: SecurityException) {
            // SecurityException is a RuntimeException, so it must be caught first to be reported
            // as ACCESS_DENIED.
            MagicIslandPrerequisiteStatus.QueryFailed(MagicIslandQueryFailure.ACCESS_DENIED)
        } catch (e: RuntimeException) {
            MagicIslandPrerequisiteStatus.QueryFailed(
                MagicIslandQueryFailure.PACKAGE_MANAGER_ERROR,
            )
        }
    }

    /**
     * Manifest service names may be relative. For example, ".CastingService" in PACKAGE_NAME
     * resolves to CASTING_SERVICE_CLASS_NAME.
     */
    private fun fullyQualifiedClassName(packageName: String, className: String): String =
        when {
            className.startsWith('.') -> packageName + className
            !className.contains('.') -> "$packageName.$className"
            else -> className
        }

    /**
     * The runtime setting overrides the manifest value. The manifest value is used only for
     * DEFAULT. Any other state, such as COMPONENT_ENABLED_STATE_DISABLED_USER, falls to else and
     * counts as disabled.
     */
    private fun effectiveEnabled(declaredEnabled: Boolean, override: Int): Boolean =
        when (override) {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> false
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> declaredEnabled
            else -> false
        }
}
