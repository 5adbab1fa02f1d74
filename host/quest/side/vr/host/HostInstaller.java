/*
 * The start command's host part: the system package installer that Robolectric lacks (its
 * PackageInstaller only records sessions and drops the bytes). A committed session is checked as the
 * system would (a parsable APK, the package the session named, the installed app's signer, no
 * downgrade), the result goes back through the app's status receiver with the session id and status
 * extras, and the confirmation screen, the "install unknown apps" setting and the installer screen
 * that opens an APK (ACTION_INSTALL_PACKAGE) are answered as the user would (answer). The installed app's signer is the certificate that the setting
 * quest.side.vr.host.signer names (./start passes it; tests call setInstalledSigner).
 */
package quest.side.vr.host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class HostInstaller {
  static final String SIGNER = "quest.side.vr.host.signer";

  /** A committed session that waits for the user's confirmation. */
  private static final class Committed {
    final File apk;
    final PackageInfo parsed;
    final IntentSender receiver;

    Committed(File apk, PackageInfo parsed, IntentSender receiver) {
      this.apk = apk;
      this.parsed = parsed;
      this.receiver = receiver;
    }
  }

  private static final Map<Integer, Committed> COMMITTED = new ConcurrentHashMap<>();
  /** The result that the screen answered last gives an activity that opened it for one. */
  static int resultCode = Activity.RESULT_CANCELED;

  private HostInstaller() {}

  /** The installed app's signer, from the certificate file that the setting names, if any. */
  public static void signInstalledApp(Application app) throws Exception {
    String path = System.getProperty(SIGNER);
    if (path != null && new File(path).isFile()) setInstalledSigner(app, Files.readAllBytes(new File(path).toPath()));
  }

  /** The installed app is signed with this certificate (PEM or DER), as the system would know it. */
  public static void setInstalledSigner(Application app, byte[] certificate) throws Exception {
    byte[] der = CertificateFactory.getInstance("X.509")
        .generateCertificate(new java.io.ByteArrayInputStream(certificate)).getEncoded();
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
        signedBy(new Signature[] {new Signature(der)});
  }

  /** Signing info that Robolectric's package manager keeps: the signers that SigningInfo's shadow holds. */
  static SigningInfo signedBy(Signature[] signers) {
    SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
    ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(signers);
    return signing;
  }

  /** The system's installer screen, which apps find for ACTION_INSTALL_PACKAGE on an APK. */
  public static void addInstallerScreen(Application app) throws Exception {
    ComponentName screen = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
    IntentFilter filter = new IntentFilter(Intent.ACTION_INSTALL_PACKAGE);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("content");
    filter.addDataType("application/vnd.android.package-archive");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(screen, filter);
  }

  /**
   * Plays the system screens that the install path opens: the installer's confirmation (the user
   * installs) and the "install unknown apps" setting (the user allows it). Returns false for others.
   */
  public static boolean answer(Application app, Intent intent) throws Exception {
    if (PackageInstaller.ACTION_CONFIRM_INSTALL.equals(intent.getAction())) {
      int id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
      Committed committed = COMMITTED.remove(id);
      if (committed == null) return false;
      install(app, committed.parsed);
      System.out.println("installer: the user installs " + committed.parsed.packageName + " "
          + committed.parsed.versionName + " (" + committed.parsed.getLongVersionCode() + ")");
      finish(app, id, committed, PackageInstaller.STATUS_SUCCESS, null);
      return true;
    }
    if (Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction())) {
      File apk = File.createTempFile("host-installer-", ".apk");
      apk.deleteOnExit();
      PackageInfo parsed = null;
      try (InputStream in = app.getContentResolver().openInputStream(intent.getData())) {
        Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        parsed = app.getPackageManager().getPackageArchiveInfo(apk.getPath(),
            PackageManager.GET_SERVICES | PackageManager.GET_SIGNING_CERTIFICATES);
      } catch (java.io.IOException | RuntimeException unreadable) {
        // The installer cannot open it: refused as an invalid package.
      }
      Integer refused = refusal(app, parsed, null);
      resultCode = refused == null ? Activity.RESULT_OK : Activity.RESULT_FIRST_USER;
      if (refused != null) {
        System.out.println("installer: refused " + intent.getData() + " (status " + refused + ")");
        return true;
      }
      parsed.applicationInfo.sourceDir = apk.getPath();
      install(app, parsed);
      System.out.println("installer: the user installs " + parsed.packageName + " " + parsed.versionName
          + " (" + parsed.getLongVersionCode() + ")");
      return true;
    }
    if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
      shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
      resultCode = Activity.RESULT_CANCELED;
      System.out.println("settings: the user allows " + intent.getData() + " to install unknown apps");
      return true;
    }
    return false;
  }

  /**
   * Installs a checked APK, its signer kept in the form that the package manager gives back. Another
   * package is the new APK with its components (a system app's becomes an update of it); the app's
   * own is updated in place.
   */
  private static void install(Application app, PackageInfo parsed) {
    parsed.signingInfo = signedBy(parsed.signingInfo.getApkContentsSigners());
    PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(parsed.packageName);
    if (installed != null && (installed.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
      parsed.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
    }
    if (installed == null || !parsed.packageName.equals(app.getPackageName())) {
      shadowOf(app.getPackageManager()).installPackage(parsed);
      return;
    }
    installed.versionName = parsed.versionName;
    installed.setLongVersionCode(parsed.getLongVersionCode());
    installed.signingInfo = parsed.signingInfo;
  }

  /** What the system answers for a committed APK: null when it may be installed. */
  private static Integer refusal(Application app, PackageInfo parsed, String sessionPackage) {
    if (parsed == null || parsed.signingInfo == null) return PackageInstaller.STATUS_FAILURE_INVALID;
    if (sessionPackage != null && !sessionPackage.equals(parsed.packageName)) {
      return PackageInstaller.STATUS_FAILURE_INVALID;
    }
    PackageInfo installed;
    try {
      installed = app.getPackageManager().getPackageInfo(parsed.packageName, PackageManager.GET_SIGNING_CERTIFICATES);
    } catch (PackageManager.NameNotFoundException absent) {
      return null;
    }
    Signature[] have = installed.signingInfo == null ? null : installed.signingInfo.getApkContentsSigners();
    if (have == null || !Arrays.equals(have, parsed.signingInfo.getApkContentsSigners())) {
      return PackageInstaller.STATUS_FAILURE_CONFLICT;
    }
    if (installed.getLongVersionCode() > parsed.getLongVersionCode()) return PackageInstaller.STATUS_FAILURE_CONFLICT;
    return null;
  }

  private static void finish(Application app, int id, Committed committed, int status, Intent confirm) throws Exception {
    Intent result = new Intent()
        .putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
        .putExtra(PackageInstaller.EXTRA_STATUS, status)
        .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, committed.parsed == null ? null : committed.parsed.packageName);
    if (confirm != null) {
      result.putExtra(Intent.EXTRA_INTENT, confirm);
    } else {
      committed.apk.delete();
      app.getPackageManager().getPackageInstaller().abandonSession(id);
    }
    System.out.println("installer: session " + id + " status " + status);
    committed.receiver.sendIntent(app, 0, result, null, null);
  }

  /** A session's bytes go to a file, and its commit is checked and answered as the system would. */
  @Implements(PackageInstaller.Session.class)
  public static class Session extends ShadowPackageInstaller.ShadowSession {
    private File apk;

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws java.io.IOException {
      apk = File.createTempFile("host-installer-", ".apk");
      apk.deleteOnExit();
      OutputStream shadowStream = super.openWrite(name, offsetBytes, lengthBytes);
      return new FileOutputStream(apk) {
        @Override
        public void close() throws java.io.IOException {
          super.close();
          shadowStream.close();
        }
      };
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
      Application app = RuntimeEnvironment.getApplication();
      try {
        Field field = ShadowPackageInstaller.ShadowSession.class.getDeclaredField("sessionId");
        field.setAccessible(true);
        int id = field.getInt(this);
        PackageInstaller.SessionInfo info = app.getPackageManager().getPackageInstaller().getSessionInfo(id);
        info.sealed = true;
        PackageInfo parsed = apk == null ? null
            : app.getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        Committed committed = new Committed(apk == null ? new File("") : apk, parsed, statusReceiver);
        Integer refused = refusal(app, parsed, info.getAppPackageName());
        if (refused != null) {
          finish(app, id, committed, refused, null);
          return;
        }
        COMMITTED.put(id, committed);
        finish(app, id, committed, PackageInstaller.STATUS_PENDING_USER_ACTION,
            new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL).putExtra(PackageInstaller.EXTRA_SESSION_ID, id));
      } catch (Exception e) {
        throw new IllegalStateException("the host installer could not answer the commit", e);
      }
    }
  }

  /** The signers of a parsed APK: Robolectric's SigningInfo only knows signers set on its shadow. */
  @Implements(SigningInfo.class)
  public static class Signing extends ShadowSigningInfo {
    @RealObject private SigningInfo real;

    @Implementation
    @Override
    protected boolean hasMultipleSigners() {
      return super.getApkContentsSigners() != null ? super.hasMultipleSigners() : reflector(SigningReflector.class, real).hasMultipleSigners();
    }

    @Implementation
    @Override
    protected boolean hasPastSigningCertificates() {
      return super.getApkContentsSigners() != null ? super.hasPastSigningCertificates() : reflector(SigningReflector.class, real).hasPastSigningCertificates();
    }

    @Implementation
    @Override
    protected Signature[] getSigningCertificateHistory() {
      return super.getApkContentsSigners() != null ? super.getSigningCertificateHistory() : reflector(SigningReflector.class, real).getSigningCertificateHistory();
    }

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
      Signature[] set = super.getApkContentsSigners();
      return set != null ? set : reflector(SigningReflector.class, real).getApkContentsSigners();
    }
  }

  @ForType(SigningInfo.class)
  interface SigningReflector {
    @Direct
    boolean hasMultipleSigners();

    @Direct
    boolean hasPastSigningCertificates();

    @Direct
    Signature[] getSigningCertificateHistory();

    @Direct
    Signature[] getApkContentsSigners();
  }

  /** An APK's signed contents, fed to the signature digests from the file rather than a memory mapping. */
  @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
  public static class MappedFile {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
        long offset, int size) throws Exception {
      ByteBuffer bytes = ByteBuffer.allocate(size);
      FileChannel channel = new FileInputStream((FileDescriptor) field("mFd")).getChannel();
      long start = (Long) field("mFilePosition") + offset;
      while (bytes.hasRemaining() && channel.read(bytes, start + bytes.position()) >= 0) {}
      bytes.flip();
      Method consume = Class.forName("android.util.apk.DataDigester", true, real.getClass().getClassLoader())
          .getMethod("consume", ByteBuffer.class);
      consume.setAccessible(true);
      consume.invoke(digester, bytes);
    }

    private Object field(String name) throws Exception {
      Field field = real.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(real);
    }
  }
}
