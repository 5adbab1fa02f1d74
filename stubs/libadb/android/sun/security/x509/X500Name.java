/* Replacement for sun-security-android's X500Name (io.github.muntashirakon, served by no registry here): a distinguished name, such as CN=Name. */
package android.sun.security.x509;

public class X500Name {
  final String name;

  public X500Name(String name) {
    this.name = name;
  }
}
