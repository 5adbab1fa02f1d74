/* Replacement for libadb-android's exception (see AbsAdbConnectionManager): the app catches it. */
package io.github.muntashirakon.adb;

public class AdbPairingRequiredException extends Exception {
  public AdbPairingRequiredException() {
    super("adbd asks for pairing first");
  }
}
