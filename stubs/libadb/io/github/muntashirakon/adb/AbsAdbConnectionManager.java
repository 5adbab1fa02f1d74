/*
 * Replacement for libadb-android's AbsAdbConnectionManager (io.github.muntashirakon:libadb-android,
 * which no registry here serves), with only the members the app calls: a plain ADB client over TCP.
 * It frames messages, sends CNXN, answers AUTH tokens with an RSA signature (and offers the public
 * key for the device's prompt unless told to throw), and multiplexes OPEN/OKAY/WRTE/CLSE streams.
 * TLS (STLS) is not spoken.
 */
package io.github.muntashirakon.adb;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reader thread started by connect() decodes each reply and wakes connect() and the open streams
 * through this object's monitor. Unlike the library, the stub cannot pair or switch to TLS, so a
 * device that answers CNXN with STLS leaves connect() waiting until its timeout and returning
 * false.
 */
public abstract class AbsAdbConnectionManager {
  static final int A_CNXN = 0x4e584e43, A_AUTH = 0x48545541, A_OPEN = 0x4e45504f,
      A_OKAY = 0x59414b4f, A_CLSE = 0x45534c43, A_WRTE = 0x45545257;
  private static final int VERSION = 0x01000001, MAX_DATA = 256 * 1024;
  private static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_RSAPUBLICKEY = 3;
  /** DER prefix of a SHA-1 DigestInfo: adbd checks the signed token as a SHA-1 digest. */
  private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
      0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

  private final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();
  private final AtomicInteger nextLocalId = new AtomicInteger(1);
  private int api;
  private long timeoutMs = 10_000L;
  private boolean throwOnUnauthorised;
  private Socket socket;
  private volatile OutputStream out;
  private boolean connected, signatureSent, rejected;
  private IOException failure;
  int maxData = 4096;

  public abstract PrivateKey getPrivateKey();

  public abstract Certificate getCertificate();

  public abstract String getDeviceName();

  public void setApi(int api) {
    this.api = api;
  }

  public void setTimeout(long timeout, TimeUnit unit) {
    timeoutMs = unit.toMillis(timeout);
  }

  public void setThrowOnUnauthorised(boolean throwOnUnauthorised) {
    this.throwOnUnauthorised = throwOnUnauthorised;
  }

  /** True once the device answers CNXN within the timeout; false if it stays silent (a prompt). */
  public boolean connect(String host, int port) throws IOException, InterruptedException,
      AdbAuthenticationFailedException {
    Socket s = new Socket();
    synchronized (this) {
      if (connected) return true;
      socket = s;
    }
    s.connect(new InetSocketAddress(host, port), (int) Math.max(1, Math.min(timeoutMs, Integer.MAX_VALUE)));
    s.setTcpNoDelay(true);
    out = new BufferedOutputStream(s.getOutputStream());
    DataInputStream in = new DataInputStream(s.getInputStream());
    Thread reader = new Thread(() -> read(in), "AdbConnection-reader");
    reader.setDaemon(true);
    reader.start();
    send(A_CNXN, VERSION, MAX_DATA, "host::\0".getBytes(StandardCharsets.UTF_8));
    long end = System.currentTimeMillis() + timeoutMs;
    synchronized (this) {
      for (long left = timeoutMs; !connected && !rejected && failure == null && left > 0;
           left = end - System.currentTimeMillis()) {
        wait(left);
      }
      if (rejected) throw new AdbAuthenticationFailedException();
      if (!connected && failure != null) throw failure;
      return connected;
    }
  }

  public AdbStream openStream(String destination) throws IOException, InterruptedException {
    synchronized (this) {
      if (!connected) throw new IOException("Not connected to adbd");
    }
    int localId = nextLocalId.getAndIncrement();
    AdbStream stream = new AdbStream(this, localId);
    streams.put(localId, stream);
    send(A_OPEN, localId, 0, (destination + "\0").getBytes(StandardCharsets.UTF_8));
    if (!stream.awaitOpen(timeoutMs)) {
      streams.remove(localId);
      throw new IOException("adbd refused or did not open " + destination.split(":", 2)[0] + ":");
    }
    return stream;
  }

  public void disconnect() {
    Socket s;
    synchronized (this) {
      s = socket;
      socket = null;
      connected = false;
    }
    try {
      if (s != null) s.close();
    } catch (IOException ignored) {
      // Closing is best effort.
    }
  }

  void send(int command, int arg0, int arg1, byte[] data) throws IOException {
    OutputStream o = out;
    if (o == null) throw new IOException("Not connected to adbd");
    ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
    int sum = 0;
    for (byte b : data) sum += b & 0xff;
    header.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command);
    synchronized (o) {
      o.write(header.array());
      o.write(data);
      o.flush();
    }
  }

  void forget(int localId) {
    streams.remove(localId);
  }

  private void read(DataInputStream in) {
    try {
      byte[] header = new byte[24];
      while (true) {
        in.readFully(header);
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt(), length = h.getInt();
        if (length < 0 || length > MAX_DATA) throw new IOException("adbd sent an oversized message");
        byte[] data = new byte[length];
        in.readFully(data);
        handle(command, arg0, arg1, data);
      }
    } catch (IOException | GeneralSecurityException e) {
      synchronized (this) {
        failure = e instanceof IOException ? (IOException) e : new IOException(e);
        connected = false;
        notifyAll();
      }
      for (AdbStream stream : streams.values()) stream.onClose();
      streams.clear();
    }
  }

  private void handle(int command, int arg0, int arg1, byte[] data) throws IOException, GeneralSecurityException {
    AdbStream stream = streams.get(arg1);
    switch (command) {
      case A_AUTH -> {
        if (arg0 != AUTH_TOKEN) return;
        if (!signatureSent) {
          signatureSent = true;
          Signature signature = Signature.getInstance("NONEwithRSA");
          signature.initSign(getPrivateKey());
          signature.update(SHA1_DIGEST_INFO);
          signature.update(data);
          send(A_AUTH, AUTH_SIGNATURE, 0, signature.sign());
        } else if (throwOnUnauthorised) {
          synchronized (this) {
            rejected = true;
            notifyAll();
          }
          disconnect();
        } else {
          RSAPublicKey key = (RSAPublicKey) getCertificate().getPublicKey();
          send(A_AUTH, AUTH_RSAPUBLICKEY, 0, adbPublicKey(key, getDeviceName()));
        }
      }
      case A_CNXN -> {
        synchronized (this) {
          maxData = Math.min(MAX_DATA, arg1);
          connected = true;
          notifyAll();
        }
      }
      case A_OKAY -> {
        if (stream != null) stream.onOkay(arg0);
      }
      case A_WRTE -> {
        if (stream != null) stream.onData(data);
      }
      case A_CLSE -> {
        if (stream != null) stream.onClose();
      }
      default -> {
        // Other messages (such as STLS) are not spoken.
      }
    }
  }

  /** adbd's public key format: the RSA key as Montgomery words, base64, then the name. */
  static byte[] adbPublicKey(RSAPublicKey key, String name) {
    BigInteger n = key.getModulus();
    int words = (n.bitLength() + 31) / 32;
    ByteBuffer b = ByteBuffer.allocate(12 + 8 * words).order(ByteOrder.LITTLE_ENDIAN);
    BigInteger r32 = BigInteger.ONE.shiftLeft(32);
    b.putInt(words).putInt(r32.subtract(n.mod(r32).modInverse(r32)).intValue());
    for (int i = 0; i < words; i++) b.putInt(n.shiftRight(32 * i).intValue());
    BigInteger rr = BigInteger.ONE.shiftLeft(64 * words).mod(n);
    for (int i = 0; i < words; i++) b.putInt(rr.shiftRight(32 * i).intValue());
    b.putInt(key.getPublicExponent().intValue());
    String text = Base64.getEncoder().encodeToString(b.array()) + " " + name + "\0";
    return text.getBytes(StandardCharsets.UTF_8);
  }
}
