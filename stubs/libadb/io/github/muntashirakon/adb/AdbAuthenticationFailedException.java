/* Replacement for libadb-android's exception (see AbsAdbConnectionManager): adbd refused this key. */
package io.github.muntashirakon.adb;

public class AdbAuthenticationFailedException extends Exception {
  public AdbAuthenticationFailedException() {
    super("adbd did not accept this key");
  }
}
