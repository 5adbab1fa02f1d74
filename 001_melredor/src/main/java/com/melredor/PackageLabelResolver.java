/*
 * Resolves display labels and metadata for the package names given as command-line arguments, and
 * prints them to standard output as one JSON object keyed by package name. main gets the system
 * package manager through reflection and queries each package's ApplicationInfo. It opens that
 * package's APK resources to read its label and draw its icon, then fills a ResolvedPackage with
 * version, install times, SDK levels, flags and installer before serializing it. Reflected query
 * methods are cached in a static map shared across packages, and each package's AssetManager is
 * closed once that package is finished. A failure for one package is logged and skips only that
 * package.
 */
package com.melredor;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public final class PackageLabelResolver {
  private static final String TAG = "SQPkgResolver";
  private static final int ICON_SIZE_PX = 64;
  /**
   * Icon PNGs persist here across runs, one file per package and version, so later runs can skip
   * decoding and drawing resources.
   */
  private static final String ICON_CACHE_DIR = "/data/local/tmp/melredor-package-icon-cache";
  /**
   * Maps a query method name to the overload that last succeeded. It is read and written from the
   * single loop in main, one package after another.
   */
  private static final HashMap<String, Method> RESOLVED_QUERY_METHODS = new HashMap<>();

  private PackageLabelResolver() {
  }

  /**
   * Each argument is a package name, and the output looks like
   * {"com.a":{"packageName":"com.a",...}}. Packages with no ApplicationInfo or an empty label are
   * left out. first turns false only after an entry is appended, so skipped packages never leave a
   * stray comma.
   */
  public static void main(String[] args) {
    try {
      Log.i(TAG, "Starting package resolver for " + args.length + " packages");
      Object packageManager = getPackageManagerService();
      StringBuilder out = new StringBuilder();
      out.append('{');
      boolean first = true;

      for (String packageName : args) {
        ApkResources apkResources = null;
        try {
          Log.i(TAG, "Resolving " + packageName);
          ApplicationInfo info = getApplicationInfo(packageManager, packageName);
          if (info == null) {
            Log.w(TAG, "No application info for " + packageName);
            continue;
          }

          apkResources = new ApkResources(info);
          String label = resolveLabel(info, apkResources);
          if (label == null || label.length() == 0) {
            Log.w(TAG, "No label resolved for " + packageName);
            continue;
          }

          ResolvedPackage resolved = new ResolvedPackage(packageName, label);
          // Must run before appendPackage, which reads every field filled here.
          populatePackageFields(packageManager, packageName, info, apkResources, resolved);

          if (!first) {
            out.append(',');
          }
          appendJsonString(out, packageName);
          out.append(':');
          appendPackage(out, resolved);
          first = false;
          Log.i(TAG, "Resolved " + packageName + " as " + label);
        } catch (Throwable t) {
          Throwable cause = unwrap(t);
          Log.e(TAG, "Failed to resolve " + packageName, cause);
        } finally {
          if (apkResources != null) {
            apkResources.close();
          }
        }
      }

      out.append('}');
      System.out.println(out);
    } catch (Throwable t) {
      Throwable cause = unwrap(t);
      Log.e(TAG, "Package resolver failed before output", cause);
      cause.printStackTrace(System.err);
      // out is printed only after the loop, so nothing partial has reached stdout and the caller
      // still reads a valid empty object.
      System.out.println("{}");
    }
  }

  /**
   * nonLocalizedLabel wins; otherwise labelRes is looked up in the APK's own resources. Any error,
   * or neither source, yields null, which makes main drop the package.
   */
  private static String resolveLabel(ApplicationInfo info, ApkResources apkResources) {
    try {
      if (info.nonLocalizedLabel != null) {
        return info.nonLocalizedLabel.toString();
      }
      if (info.labelRes != 0) {
        Resources resources = apkResources.get();
        if (resources == null) {
          return null;
        }
        CharSequence label = resources.getText(info.labelRes);
        return label != null ? label.toString() : null;
      }
    } catch (Throwable ignored) {
    }
    return null;
  }

  /**
   * AppGlobals is a hidden framework class, so it is reached by reflection; getPackageManager is
   * static, hence invoke(null).
   */
  private static Object getPackageManagerService() throws Exception {
    Class<?> appGlobals = Class.forName("android.app.AppGlobals");
    Method method = appGlobals.getDeclaredMethod("getPackageManager");
    return method.invoke(null);
  }

  /**
   * Returns null both when every overload fails and when the call returns something other than
   * ApplicationInfo.
   */
  private static ApplicationInfo getApplicationInfo(Object packageManager, String packageName) {
    Object value = invokePackageQuery(packageManager, "getApplicationInfo", packageName);
    if (value instanceof ApplicationInfo) {
      return (ApplicationInfo) value;
    }
    return null;
  }

  private static PackageInfo getPackageInfo(Object packageManager, String packageName) {
    Object value = invokePackageQuery(packageManager, "getPackageInfo", packageName);
    if (value instanceof PackageInfo) {
      return (PackageInfo) value;
    }
    return null;
  }

  // Invoke a package manager query method (getApplicationInfo / getPackageInfo) across its
  // overloads. We match by method name plus first-arg String, then synthesize zero-valued
  // trailing args for any int/long params. The working method is cached per name.
  private static Object invokePackageQuery(Object packageManager, String methodName, String packageName) {
    // The cached overload is tried first; if it throws, it is evicted and the full search below
    // runs again for this call.
    Method cached = RESOLVED_QUERY_METHODS.get(methodName);
    if (cached != null) {
      try {
        Object[] args = buildQueryArgs(cached.getParameterTypes(), packageName);
        if (args != null) {
          return cached.invoke(packageManager, args);
        }
      } catch (Throwable t) {
        // cached method stopped working; fall through to a fresh search
        RESOLVED_QUERY_METHODS.remove(methodName);
      }
    }

    Throwable lastError = null;
    // Candidates are public methods with this name whose first parameter is String, tried in the
    // order getMethods returns them, which is not fixed. For example, an overload (String, long,
    // int) gets ("pkg", 0L, 0). The first overload that returns without throwing is cached, even
    // if its result is null.
    for (Method method : packageManager.getClass().getMethods()) {
      if (!methodName.equals(method.getName())) {
        continue;
      }
      Class<?>[] params = method.getParameterTypes();
      if (params.length < 1 || params[0] != String.class) {
        continue;
      }
      Object[] args = buildQueryArgs(params, packageName);
      if (args == null) {
        continue; // has unfillable params we cannot synthesize
      }
      try {
        Object result = method.invoke(packageManager, args);
        RESOLVED_QUERY_METHODS.put(methodName, method);
        return result;
      } catch (Throwable t) {
        lastError = unwrap(t);
      }
    }

    if (lastError != null) {
      Log.w(TAG, methodName + " failed across all overloads for " + packageName + ": " + lastError);
    }
    return null;
  }

  /**
   * Fills the first slot with the package name and every later slot with zero. For (String, int)
   * it gives {"pkg", 0}; for (String, Bundle) it returns null, so that overload is skipped.
   */
  private static Object[] buildQueryArgs(Class<?>[] params, String packageName) {
    Object[] args = new Object[params.length];
    args[0] = packageName;
    for (int i = 1; i < params.length; i++) {
      Class<?> p = params[i];
      if (p == int.class || p == Integer.class) {
        args[i] = 0;
      } else if (p == long.class || p == Long.class) {
        args[i] = 0L;
      } else {
        return null; // cannot synthesize this parameter
      }
    }
    return args;
  }

  /**
   * Calls the first one-argument overload found. A non-String result or any exception gives null,
   * and the field is then omitted.
   */
  private static String getInstallerPackageName(Object packageManager, String packageName) {
    try {
      for (Method method : packageManager.getClass().getMethods()) {
        if (!"getInstallerPackageName".equals(method.getName())) {
          continue;
        }
        if (method.getParameterTypes().length == 1) {
          Object value = method.invoke(packageManager, packageName);
          return value instanceof String ? (String) value : null;
        }
      }
    } catch (Throwable ignored) {
    }
    return null;
  }

  // Returns base64-encoded PNG icon bytes, or null. The 64px PNG is cached to disk keyed by
  // package + versionCode so each icon is only rendered once.
  private static String resolveIcon(String packageName, Long versionCode, ApplicationInfo info,
      ApkResources apkResources) {
    try {
      // Falls back to the logo when there is no icon; if both are 0, no icon is emitted.
      int iconRes = info.icon != 0 ? info.icon : info.logo;
      if (iconRes == 0) {
        Log.w(TAG, "No icon resource for " + packageName);
        return null;
      }

      // A null versionCode makes the key "unknown", so such a package reuses one cached file even
      // after it is updated.
      File cacheFile = iconCacheFile(packageName, versionCode);
      if (cacheFile.isFile()) {
        Log.i(TAG, "Using cached icon for " + packageName);
        return Base64.encodeToString(readFileBytes(cacheFile), Base64.NO_WRAP);
      }

      Resources resources = apkResources.get();
      if (resources == null) {
        Log.w(TAG, "No resources to render icon for " + packageName);
        return null;
      }
      // Passing a null theme resolves the drawable without applying any theme.
      Drawable drawable = resources.getDrawable(iconRes, null);
      if (drawable == null) {
        Log.w(TAG, "Icon drawable missing for " + packageName);
        return null;
      }
      // Whatever the drawable's own size, setBounds below stretches it to fill the 64x64 ARGB
      // bitmap.
      Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE_PX, ICON_SIZE_PX, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      drawable.setBounds(0, 0, ICON_SIZE_PX, ICON_SIZE_PX);
      drawable.draw(canvas);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      // PNG is lossless, so Android ignores the quality argument here. The bitmap is recycled only
      // after compress has read it.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
      bitmap.recycle();
      byte[] bytes = png.toByteArray();
      // A failed write is logged inside writeFileBytes, and the freshly rendered bytes are still
      // returned.
      writeFileBytes(cacheFile, bytes);
      Log.i(TAG, "Resolved icon for " + packageName + " (" + bytes.length + " bytes)");
      return Base64.encodeToString(bytes, Base64.NO_WRAP);
    } catch (Throwable t) {
      Log.w(TAG, "Icon unavailable for " + packageName + ": " + unwrap(t));
      return null;
    }
  }

  private static File iconCacheFile(String packageName, Long versionCode) {
    File dir = new File(ICON_CACHE_DIR);
    // A failed mkdirs is only logged. isFile then stays false, so the icon is rendered each run
    // and the later write fails quietly.
    if (!dir.isDirectory() && !dir.mkdirs()) {
      Log.w(TAG, "Could not create icon cache dir " + ICON_CACHE_DIR);
    }
    String version = versionCode != null ? versionCode.toString() : "unknown";
    return new File(dir, packageName + "-" + version + ".png");
  }

  private static byte[] readFileBytes(File file) throws Exception {
    long length = file.length();
    // Guards the cast to int below, since a Java array cannot hold more than Integer.MAX_VALUE
    // bytes.
    if (length < 0L || length > Integer.MAX_VALUE) {
      throw new IllegalStateException("Icon cache file is too large");
    }
    int totalSize = (int) length;
    byte[] bytes = new byte[totalSize];
    FileInputStream in = new FileInputStream(file);
    try {
      int offset = 0;
      // A single read may return fewer bytes than asked, so the loop keeps going until the buffer
      // is full or the stream ends.
      while (offset < totalSize) {
        int read = in.read(bytes, offset, totalSize - offset);
        if (read < 0) {
          break;
        }
        offset += read;
      }
      return bytes;
    } finally {
      in.close();
    }
  }

  private static void writeFileBytes(File file, byte[] bytes) {
    try {
      FileOutputStream out = new FileOutputStream(file);
      try {
        out.write(bytes);
      } finally {
        out.close();
      }
    } catch (Throwable t) {
      // Cache write is best-effort.
      Log.w(TAG, "Could not cache icon " + file.getName() + ": " + unwrap(t));
    }
  }

  /**
   * Each group sits in its own try, so a failure leaves only that group's fields null, and those
   * are omitted from the JSON. versionCode is set before resolveIcon because the icon cache key
   * uses it.
   */
  private static void populatePackageFields(Object packageManager, String packageName,
      ApplicationInfo info, ApkResources apkResources, ResolvedPackage resolved) {
    try {
      resolved.isSystem = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
      resolved.isEnabled = info.enabled;
      resolved.targetSdk = info.targetSdkVersion;
      resolved.minSdk = readMinSdk(info);
    } catch (Throwable ignored) {
    }

    try {
      PackageInfo pkgInfo = getPackageInfo(packageManager, packageName);
      if (pkgInfo != null) {
        resolved.versionName = pkgInfo.versionName;
        resolved.firstInstallTime = pkgInfo.firstInstallTime;
        resolved.lastUpdateTime = pkgInfo.lastUpdateTime;
        try {
          // On frameworks without getLongVersionCode, the call throws NoSuchMethodError, which is
          // caught here as a Throwable.
          resolved.versionCode = pkgInfo.getLongVersionCode();
        } catch (Throwable ignored) {
          // Fall back to the legacy int versionCode.
          resolved.versionCode = Long.valueOf(pkgInfo.versionCode);
        }
      }
    } catch (Throwable ignored) {
    }

    try {
      resolved.iconPngBase64 = resolveIcon(packageName, resolved.versionCode, info, apkResources);
    } catch (Throwable ignored) {
    }

    resolved.installerPackage = getInstallerPackageName(packageManager, packageName);
  }

  /**
   * Returns the field as an Integer, or null when reading it throws, such as NoSuchFieldError.
   */
  private static Integer readMinSdk(ApplicationInfo info) {
    try {
      // ApplicationInfo.minSdkVersion is missing on older frameworks.
      return info.minSdkVersion;
    } catch (Throwable ignored) {
      return null;
    }
  }

  private static void closeQuietly(AssetManager assets) {
    try {
      assets.close();
    } catch (Throwable ignored) {
    }
  }

  /**
   * Method.invoke wraps the target's exception in InvocationTargetException; returning the cause
   * lets logs show the real error. Only one level is unwrapped.
   */
  private static Throwable unwrap(Throwable error) {
    if (error instanceof InvocationTargetException && error.getCause() != null) {
      return error.getCause();
    }
    return error;
  }

  private static void appendJsonString(StringBuilder out, String value) {
    out.append('"');
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '"':
          out.append("\\\"");
          break;
        case '\\':
          out.append("\\\\");
          break;
        case '\b':
          out.append("\\b");
          break;
        case '\f':
          out.append("\\f");
          break;
        case '\n':
          out.append("\\n");
          break;
        case '\r':
          out.append("\\r");
          break;
        case '\t':
          out.append("\\t");
          break;
        default:
          if (c < 0x20) {
            out.append(String.format("\\u%04x", Integer.valueOf(c)));
          } else {
            out.append(c);
          }
      }
    }
    out.append('"');
  }

  /**
   * Field order is fixed. first is threaded through each helper so that a comma goes before every
   * written field except the first, whichever fields are skipped.
   */
  private static void appendPackage(StringBuilder out, ResolvedPackage resolved) {
    out.append('{');
    boolean first = true;
    first = appendStringField(out, first, "packageName", resolved.packageName);
    first = appendStringField(out, first, "displayName", resolved.displayName);
    first = appendStringField(out, first, "versionName", resolved.versionName);
    first = appendNumberField(out, first, "versionCode", resolved.versionCode);
    first = appendStringField(out, first, "iconPngBase64", resolved.iconPngBase64);
    first = appendStringField(out, first, "installerPackage", resolved.installerPackage);
    first = appendNumberField(out, first, "targetSdk", resolved.targetSdk);
    first = appendNumberField(out, first, "minSdk", resolved.minSdk);
    first = appendNumberField(out, first, "firstInstallTime", resolved.firstInstallTime);
    first = appendNumberField(out, first, "lastUpdateTime", resolved.lastUpdateTime);
    first = appendBooleanField(out, first, "isSystem", resolved.isSystem);
    appendBooleanField(out, first, "isEnabled", resolved.isEnabled);
    out.append('}');
  }

  /**
   * Empty strings are skipped just like null, so no field is ever written as "".
   */
  private static boolean appendStringField(StringBuilder out, boolean first, String name, String value) {
    if (value == null || value.length() == 0) {
      return first;
    }
    appendFieldName(out, first, name);
    appendJsonString(out, value);
    return false;
  }

  private static boolean appendNumberField(StringBuilder out, boolean first, String name, Number value) {
    if (value == null) {
      return first;
    }
    appendFieldName(out, first, name);
    out.append(value.toString());
    return false;
  }

  private static boolean appendBooleanField(StringBuilder out, boolean first, String name, Boolean value) {
    if (value == null) {
      return first;
    }
    appendFieldName(out, first, name);
    out.append(value.booleanValue() ? "true" : "false");
    return false;
  }

  private static void appendFieldName(StringBuilder out, boolean first, String name) {
    if (!first) {
      out.append(',');
    }
    appendJsonString(out, name);
    out.append(':');
  }

  /**
   * Builds a Resources object over the package's own APK files on first use. attempted limits this
   * to one try per package, so the label and icon share the instance, and a failure is not
   * retried. The owner must call close.
   */
  private static final class ApkResources {
    private final ApplicationInfo info;
    private Resources resources;
    private AssetManager assets;
    private boolean attempted;

    private ApkResources(ApplicationInfo info) {
      this.info = info;
    }

    private Resources get() {
      if (attempted) {
        return resources;
      }
      attempted = true;
      try {
        // AssetManager's no-argument constructor and addAssetPath are not public API, so both are
        // reached by reflection.
        AssetManager manager = AssetManager.class.getDeclaredConstructor().newInstance();
        Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
        // publicSourceDir is preferred and sourceDir is used only when it is null.
        if (info.publicSourceDir != null) {
          addAssetPath.invoke(manager, info.publicSourceDir);
        } else if (info.sourceDir != null) {
          addAssetPath.invoke(manager, info.sourceDir);
        }
        // Load split APKs so resources spread across splits (icons in config splits) resolve.
        if (info.splitPublicSourceDirs != null) {
          for (String splitDir : info.splitPublicSourceDirs) {
            addAssetPath.invoke(manager, splitDir);
          }
        }
        // Resources are resolved against default display metrics and an empty Configuration, not
        // the device's current ones.
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setToDefaults();
        // Stored so close can release the AssetManager once the package is finished.
        assets = manager;
        resources = new Resources(assets, metrics, new Configuration());
      } catch (Throwable t) {
        Log.w(TAG, "Could not open apk assets: " + unwrap(t));
      }
      return resources;
    }

    private void close() {
      if (assets != null) {
        closeQuietly(assets);
      }
    }
  }

  /**
   * Every optional field is boxed, so a value that was never resolved stays null and is left out
   * of the JSON.
   */
  private static final class ResolvedPackage {
    private final String packageName;
    private final String displayName;
    private String versionName;
    private Long versionCode;
    private String iconPngBase64;
    private String installerPackage;
    private Integer targetSdk;
    private Integer minSdk;
    private Long firstInstallTime;
    private Long lastUpdateTime;
    private Boolean isSystem;
    private Boolean isEnabled;

    private ResolvedPackage(String packageName, String displayName) {
      this.packageName = packageName;
      this.displayName = displayName;
    }
  }
}
