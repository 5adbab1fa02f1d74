/*
 * The start command's host part: what the app's own Android would know of the headset that
 * Robolectric lacks, read from the adbd stand-in's device folder (stubs/adbd, default
 * target/stubs/adbd). NsdManager discovery finds the services the stand-in announces (its mdns
 * file), the system properties it keeps (its props file, such as service.adb.tcp.port) are the
 * app's system properties too, as they are on the device (ro.product.manufacturer and .model are
 * its Build.MANUFACTURER and MODEL, Oculus and Quest 3 without them), and the permissions that its
 * `pm grant` and `pm revoke` gave the app (its grants file) are the app's (SYSTEM_ALERT_WINDOW,
 * which its `appops` records there, is the overlay permission that Settings.canDrawOverlays reads),
 * and the APKs in its system/ folder are the headset's own apps, installed as system apps. Linux
 * plays what Robolectric's Os lacks: opening a directory (to fsync it), as Android allows.
 */
package quest.side.vr.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.system.ErrnoException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemProperties;

@Implements(NsdManager.class)
public class HostDevice extends ShadowNsdManager {
  /** The adbd stand-in's device folder. */
  public static File root = new File("target/stubs/adbd");

  @Implementation
  @Override
  protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
    super.discoverServices(serviceType, protocolType, listener);
    for (String line : lines("mdns")) {
      String[] words = line.trim().split("\\s+");
      if (words.length != 3 || !words[0].equals(serviceType)) continue;
      NsdServiceInfo info = new NsdServiceInfo();
      info.setServiceType(words[0]);
      info.setServiceName(words[1]);
      info.setPort(Integer.parseInt(words[2]));
      info.setHostAddresses(List.of(InetAddress.getLoopbackAddress()));
      listener.onServiceFound(info);
    }
  }

  @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
  public static class Linux extends ShadowLinux {
    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
      return new File(path).isDirectory() ? new FileDescriptor() : super.open(path, flags, mode);
    }
  }

  /**
   * Makes the device's system properties (and Build identity) and the app's permission grants the
   * app's, and installs the headset's own apps: each PACKAGE.apk in the folder's system/ becomes a
   * system app.
   */
  public static void sync(Application app) {
    File[] apks = new File(root, "system").listFiles((dir, name) -> name.endsWith(".apk"));
    for (File apk : apks == null ? new File[0] : apks) {
      if (shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(apk.getName().replaceAll("\\.apk$", "")) != null) continue;
      PackageInfo info = app.getPackageManager().getPackageArchiveInfo(apk.getPath(),
          PackageManager.GET_SERVICES | PackageManager.GET_SIGNING_CERTIFICATES);
      if (info == null) continue;
      info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
      info.applicationInfo.sourceDir = apk.getPath();
      info.signingInfo = HostInstaller.signedBy(info.signingInfo.getApkContentsSigners());
      shadowOf(app.getPackageManager()).installPackage(info);
    }
    String manufacturer = "Oculus", model = "Quest 3";
    for (String line : lines("props")) {
      int at = line.indexOf('=');
      if (at <= 0) continue;
      String key = line.substring(0, at), value = line.substring(at + 1);
      ShadowSystemProperties.override(key, value);
      if (key.equals("ro.product.manufacturer")) manufacturer = value;
      if (key.equals("ro.product.model")) model = value;
    }
    ShadowBuild.setManufacturer(manufacturer);
    ShadowBuild.setModel(model);
    for (String line : lines("grants")) {
      String[] words = line.trim().split("\\s+");
      if (words.length != 3 || !words[1].equals(app.getPackageName())) continue;
      if (words[0].equals("grant")) shadowOf(app).grantPermissions(words[2]);
      else shadowOf(app).denyPermissions(words[2]);
      if (words[2].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) ShadowSettings.setCanDrawOverlays(words[0].equals("grant"));
    }
  }

  private static List<String> lines(String name) {
    try {
      File file = new File(root, name);
      return file.isFile() ? Files.readAllLines(file.toPath()) : List.of();
    } catch (IOException unreadable) {
      return List.of();
    }
  }
}
