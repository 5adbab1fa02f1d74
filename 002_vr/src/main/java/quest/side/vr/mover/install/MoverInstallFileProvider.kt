/*
 * Empty FileProvider subclass whose behaviour is inherited entirely from androidx FileProvider.
 */
package quest.side.vr.mover.install

import androidx.core.content.FileProvider

internal class MoverInstallFileProvider : FileProvider()
