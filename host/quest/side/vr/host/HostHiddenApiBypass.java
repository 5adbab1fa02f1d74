/*
 * The start command's host part: the runtime under HiddenApiBypass. On a device the library opens
 * the platform's hidden APIs through ART; on the JVM there is no ART and hidden APIs are open
 * already, so its exemption calls succeed as they would once granted. Not the library itself.
 */
package quest.side.vr.host;

import org.lsposed.hiddenapibypass.HiddenApiBypass;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HiddenApiBypass.class)
public class HostHiddenApiBypass {
  /** ART's offsets that the library reads at load time do not exist on the JVM. */
  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  public static boolean addHiddenApiExemptions(String... signaturePrefixes) {
    return true;
  }
}
