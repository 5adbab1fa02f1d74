/* Replacement for sun-security-android's AlgorithmId (io.github.muntashirakon, served by no registry here): a signature algorithm by its JCA name. */
package android.sun.security.x509;

public class AlgorithmId {
  final String name;

  private AlgorithmId(String name) {
    this.name = name;
  }

  public static AlgorithmId get(String name) {
    return new AlgorithmId(name);
  }
}
