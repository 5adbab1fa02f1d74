/*
 * Stand-in for libadb-android's PairingConnectionCtx (see AbsAdbConnectionManager). Real pairing
 * (TLS keying material and SPAKE2) is not rebuilt: this plain stand-in sends the pairing code and
 * this app's ADB public key to the pairing port, and the device answers OKAY (it now trusts the key)
 * or FAIL. The adbd stand-in in stubs/adbd speaks the other side.
 */
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;

public class PairingConnectionCtx implements Closeable {
  private final String host;
  private final int port;
  private final byte[] code;
  private final Certificate certificate;
  private final String deviceName;
  private final int connectTimeoutMs, readTimeoutMs;
  private final Socket socket = new Socket();

  public PairingConnectionCtx(String host, int port, byte[] pswd, PrivateKey privateKey,
      Certificate certificate, String deviceName, int connectTimeoutMs, int readTimeoutMs) {
    this.host = host;
    this.port = port;
    this.code = pswd.clone();
    this.certificate = certificate;
    this.deviceName = deviceName;
    this.connectTimeoutMs = connectTimeoutMs;
    this.readTimeoutMs = readTimeoutMs;
  }

  public void start() throws IOException {
    socket.connect(new InetSocketAddress(host, port), connectTimeoutMs);
    socket.setSoTimeout(readTimeoutMs);
    byte[] key = AbsAdbConnectionManager.adbPublicKey((RSAPublicKey) certificate.getPublicKey(), deviceName);
    OutputStream out = socket.getOutputStream();
    out.write(ByteBuffer.allocate(8 + code.length + key.length).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(code.length).put(code).putInt(key.length).put(key).array());
    out.flush();
    byte[] answer = new byte[4];
    new DataInputStream(socket.getInputStream()).readFully(answer);
    if (!"OKAY".equals(new String(answer, StandardCharsets.US_ASCII))) {
      throw new IOException("Pairing was refused");
    }
  }

  @Override
  public void close() {
    java.util.Arrays.fill(code, (byte) 0);
    try {
      socket.close();
    } catch (IOException ignored) {
      // Closing is best effort.
    }
  }
}
