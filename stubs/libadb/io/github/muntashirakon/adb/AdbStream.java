/*
 * Replacement for libadb-android's AdbStream (see AbsAdbConnectionManager): one ADB stream. Reads
 * take the device's WRTE payloads in order and acknowledge each with OKAY as it is consumed; writes
 * go out as WRTE chunks, each after the device's OKAY for the one before; CLSE ends both.
 */
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class AdbStream implements Closeable {
  private static final byte[] END = new byte[0];
  private final AbsAdbConnectionManager connection;
  private final int localId;
  private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
  private int remoteId;
  private boolean writable, closed;

  AdbStream(AbsAdbConnectionManager connection, int localId) {
    this.connection = connection;
    this.localId = localId;
  }

  synchronized boolean awaitOpen(long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    for (long left = timeoutMs; remoteId == 0 && !closed && left > 0; left = end - System.currentTimeMillis()) {
      wait(left);
    }
    return remoteId != 0 && !closed;
  }

  synchronized void onOkay(int remote) {
    remoteId = remote;
    writable = true;
    notifyAll();
  }

  void onData(byte[] data) {
    received.add(data);
  }

  synchronized void onClose() {
    closed = true;
    received.add(END);
    notifyAll();
  }

  public InputStream openInputStream() {
    return new InputStream() {
      private byte[] chunk = new byte[0];
      private int offset;

      @Override
      public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        while (chunk != END && offset == chunk.length) {
          try {
            chunk = received.take();
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new java.io.InterruptedIOException();
          }
          offset = 0;
          if (chunk == END) received.add(END);
          else acknowledge();
        }
        if (chunk == END) return -1;
        int count = Math.min(len, chunk.length - offset);
        System.arraycopy(chunk, offset, b, off, count);
        offset += count;
        return count;
      }
    };
  }

  private void acknowledge() {
    try {
      connection.send(AbsAdbConnectionManager.A_OKAY, localId, remoteId, new byte[0]);
    } catch (IOException gone) {
      // The payload is already here; a connection that went away ends the stream after it.
    }
  }

  public OutputStream openOutputStream() {
    return new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
          int count = Math.min(len, connection.maxData);
          byte[] data = java.util.Arrays.copyOfRange(b, off, off + count);
          synchronized (AdbStream.this) {
            try {
              while (!writable && !closed) AdbStream.this.wait();
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
              throw new java.io.InterruptedIOException();
            }
            if (closed) throw new IOException("ADB stream closed");
            writable = false;
          }
          connection.send(AbsAdbConnectionManager.A_WRTE, localId, remoteId, data);
          off += count;
          len -= count;
        }
      }
    };
  }

  @Override
  public void close() throws IOException {
    boolean wasOpen;
    synchronized (this) {
      wasOpen = !closed && remoteId != 0;
      onClose();
    }
    connection.forget(localId);
    if (wasOpen) connection.send(AbsAdbConnectionManager.A_CLSE, localId, remoteId, new byte[0]);
  }
}
