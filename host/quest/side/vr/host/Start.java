/*
 * The start command's host part: the Android that Robolectric lacks, played here and nothing more.
 * Start runs the app the way the device would, with Robolectric as its host (see HostSession):
 *   start                                  the launcher activity from the manifest
 *   start .SignInActivity --es k v ...     an activity by class name, with extras (as am start -n)
 *   start melredor <package>...            001_melredor's PackageLabelResolver (as app_process would)
 * It then reads commands from standard input; `help` lists them.
 */
package quest.side.vr.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
  static final String ARGS = "quest.side.vr.host.args";

  private Start() {}

  public static void main(String[] args) {
    System.setProperty(ARGS, String.join("\u0000", args));
    Result result = new JUnitCore().run(Request.method(HostSession.class, "run"));
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
