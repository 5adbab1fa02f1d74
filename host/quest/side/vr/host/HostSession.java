/*
 * The start command's host part: runs the app inside Robolectric (its Android host here) and plays
 * what Robolectric lacks: the launcher and `am start` (a single-top activity on top gets the intent
 * as a new intent), taps and typing, back, the system's broadcasts (a boot is counted first),
 * starting services, the status bar's notifications, the passing of time, the WebView page
 * (HostWebView), the system's file pickers and the documents they and shares hand over
 * (HostDocuments), the runtime under HiddenApiBypass (HostHiddenApiBypass), and what the app's
 * Android knows of the headset from the adbd stand-in's folder (HostDevice).
 * Started by Start; not a test.
 */
package quest.side.vr.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import androidx.activity.ComponentActivity;
import androidx.appcompat.view.menu.MenuView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w1280dp-h720dp-land-mdpi",
    shadows = {HostWebView.class, HostWebView.Feature.class, HostWebView.Compat.class, HostWebView.Chooser.class,
        HostHiddenApiBypass.class, HostDocuments.Queries.class, HostDevice.class, HostDevice.Linux.class,
        HostDownloads.class, HostInstaller.Session.class, HostInstaller.Signing.class, HostInstaller.MappedFile.class,
        HostSession.Binding.class},
    instrumentedPackages = "org.lsposed.hiddenapibypass")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The JDK's own TLS reaches the remote stand-ins; Conscrypt as a JVM provider breaks its setup.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HostSession {
  private static final String HELP = String.join("\n",
      "commands:",
      "  screen                      print the view tree (and write target/screen.png)",
      "  tap <id>|\"text\"             click a view or menu item by id name, or the view showing that text",
      "  type <id> <text>            set the text of a text field",
      "  back                        press back",
      "  start [Activity] [extras]   start an activity, as am start (extras: --es/--ez/--ei/--el/--eu k v, -a action,",
      "                              -d uri, -t type; a /path as a uri is that file of this machine as a content:// document)",
      "  service <Service> [extras]  start a service",
      "  broadcast <action> [extras] send a broadcast, e.g. android.intent.action.BOOT_COMPLETED",
      "  wait <ms>                   let time pass",
      "  pause / resume              the app leaves the foreground (home) / comes back to it",
      "  recreate                    the system recreates the activity (a configuration change it does not handle)",
      "  crash <bridge|host>         the renderer process of that page goes away",
      "  post <bridge> [origin] <json>  post a message to a WebView bridge as the page would",
      "  load <bridge|host> <url>    navigate the page that holds the bridge (or shows that host) as a link would",
      "  choose <bridge|host> [accept]  the page's file input asks for a file (accept: e.g. .apk,.obb)",
      "  pick [path...]              answer the open system picker with files/folders of this machine (none: cancel)",
      "  quit");

  private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private Map<Integer, String> notified = new HashMap<>();
  private int broadcasts;
  private final Set<String> created = new HashSet<>();
  private static HostSession current;
  private Application app;

  @Test
  public void run() throws Exception {
    app = RuntimeEnvironment.getApplication();
    current = this;
    HostDocuments.install();
    HostInstaller.signInstalledApp(app);
    HostInstaller.addInstallerScreen(app);
    storage(app);
    storage();
    String joined = System.getProperty(Start.ARGS, "");
    String[] args = joined.isEmpty() ? new String[0] : joined.split("\u0000", -1);
    if (args.length > 0 && args[0].equals("melredor")) {
      com.melredor.PackageLabelResolver.main(Arrays.copyOfRange(args, 1, args.length));
      return;
    }
    HostDevice.sync(app);
    launch(args.length > 0 && !args[0].startsWith("-") ? intent(args, 0) : launcher(args));
    settle();
    screen();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      if (line.equals("quit")) break;
      System.out.println("$ " + line);
      try {
        command(line);
      } catch (Throwable t) {
        System.out.println("error: " + t);
      }
      settle();
    }
    while (!activities.isEmpty()) activities.pop().pause().stop().destroy();
    for (ServiceController<? extends Service> service : services.values()) service.destroy();
    settle();
  }

  private void command(String line) throws Exception {
    String[] words = line.split("\\s+");
    String rest = words.length > 1 ? line.substring(line.indexOf(words[1])) : "";
    switch (words[0]) {
      case "help" -> System.out.println(HELP);
      case "screen" -> screen();
      case "tap" -> tap(rest);
      case "type" -> {
        View view = view(words[1]);
        String text = words.length > 2 ? rest.substring(words[1].length()).trim() : "";
        if (view instanceof MenuView.ItemView item && item.getItemData().expandActionView()) {
          view = item.getItemData().getActionView(); // a menu item's search field
        }
        if (view instanceof SearchView search) search.setQuery(text, false);
        else ((EditText) view).setText(text);
      }
      case "back" -> {
        Activity top = top();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
          dialog.onBackPressed(); // the key goes to the window on top
        } else if (top instanceof ComponentActivity) {
          ((ComponentActivity) top).getOnBackPressedDispatcher().onBackPressed();
        } else {
          top.onBackPressed();
        }
      }
      case "start" -> launch(intent(words, 1));
      case "service" -> startService(intent(words, 1));
      case "broadcast" -> {
        if (words[1].equals(Intent.ACTION_BOOT_COMPLETED)) {
          // A headset restart: the system counts the boot before it says that it completed.
          ContentResolver settings = app.getContentResolver();
          Settings.Global.putInt(settings, Settings.Global.BOOT_COUNT, Settings.Global.getInt(settings, Settings.Global.BOOT_COUNT, 0) + 1);
        }
        Intent intent = intent(words, 2).setAction(words[1]);
        intent.setComponent(null);
        app.sendBroadcast(intent);
      }
      case "wait" -> pass(Long.parseLong(words[1]));
      case "pause" -> activities.peek().pause().stop();
      case "resume" -> activities.peek().restart().resume();
      case "recreate" -> activities.peek().recreate();
      case "crash" -> {
        WebView page = HostWebView.page(words[1]);
        if (page == null) System.out.println("no page holds a bridge or shows a host named " + words[1]);
        else HostWebView.crash(page);
      }
      case "post" -> {
        boolean origin = words.length > 3 && words[2].contains("://");
        String json = origin ? rest.substring(rest.indexOf(words[2]) + words[2].length()).trim()
            : rest.substring(words[1].length()).trim();
        if (!HostWebView.post(words[1], origin ? words[2] : null, json)) {
          System.out.println("no bridge named " + words[1]);
        }
      }
      case "load" -> {
        WebView page = HostWebView.page(words[1]);
        if (page == null) System.out.println("no page holds a bridge or shows a host named " + words[1]);
        else HostWebView.navigate(page, words[2]);
      }
      case "choose" -> choose(words[1], words.length > 2 ? words[2] : "");
      case "pick" -> pick(Arrays.copyOfRange(words, 1, words.length));
      default -> System.out.println("unknown command; " + HELP);
    }
  }

  /** The launcher activity that the manifest names, as the home screen would start it. */
  private Intent launcher(String[] args) {
    Intent intent = intent(args, 0).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    intent.setPackage(app.getPackageName());
    List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
    if (found.isEmpty()) throw new IllegalStateException("the manifest names no launcher activity");
    intent.setClassName(app.getPackageName(), found.get(0).activityInfo.name);
    intent.setPackage(null);
    return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  /** Builds an intent from am-start-like words: [component] [-a action] [-d uri] [--es k v]... */
  private Intent intent(String[] words, int from) {
    Intent intent = new Intent();
    Uri data = null;
    String type = null;
    int i = from;
    if (i < words.length && !words[i].startsWith("-")) {
      String name = words[i++];
      if (name.contains("/")) name = name.substring(name.indexOf('/') + 1);
      if (name.startsWith(".")) name = app.getPackageName() + name;
      intent.setClassName(app.getPackageName(), name);
    }
    for (; i < words.length; i++) {
      switch (words[i]) {
        case "-a" -> intent.setAction(words[++i]);
        case "-d" -> data = uri(words[++i]);
        case "-t" -> type = words[++i];
        case "--eu" -> intent.putExtra(words[++i], uri(words[++i]));
        case "--es" -> intent.putExtra(words[++i], words[++i]);
        case "--ez" -> intent.putExtra(words[++i], Boolean.parseBoolean(words[++i]));
        case "--ei" -> intent.putExtra(words[++i], Integer.parseInt(words[++i]));
        case "--el" -> intent.putExtra(words[++i], Long.parseLong(words[++i]));
        default -> throw new IllegalArgumentException("unknown option " + words[i]);
      }
    }
    if (data != null || type != null) intent.setDataAndType(data, type);
    if (data != null && data.getAuthority() != null && data.getAuthority().equals(HostDocuments.AUTHORITY)
        || intent.hasExtra(Intent.EXTRA_STREAM)) {
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    return intent;
  }

  /** StatFs on the app's storage reports the disk of this machine that holds it, as the device's would. */
  public static void storage(Application app) {
    File data = app.getDataDir();
    ShadowStatFs.registerStats(data, (int) (data.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
        (int) (data.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (data.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
  }

  /** A path of this machine is that file as the system's document provider hands it over. */
  private static Uri uri(String text) {
    return text.startsWith("/") ? HostDocuments.document(text) : Uri.parse(text);
  }

  /** The page's file input: the WebView asks the app's WebChromeClient to show a chooser. */
  private void choose(String name, String accept) {
    WebView page = HostWebView.page(name);
    WebChromeClient chrome = page == null ? null : ((HostWebView) Shadow.extract(page)).getWebChromeClient();
    if (chrome == null) {
      System.out.println("no page with a chrome client holds a bridge or shows a host named " + name);
      return;
    }
    String[] types = accept.isEmpty() ? new String[0] : accept.split(",");
    ValueCallback<Uri[]> callback = uris -> System.out.println("page <- file chooser: " + Arrays.toString(uris));
    boolean shown = chrome.onShowFileChooser(page, callback, new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return types; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
      }
    });
    if (!shown) System.out.println("page <- file chooser: the app showed none");
  }

  /** The user's choice in the system picker the app opened last, delivered as its result. */
  private void pick(String[] paths) throws Exception {
    ShadowActivity shadow = shadowOf(top());
    ShadowActivity.IntentForResult request;
    do {
      request = shadow.getNextStartedActivityForResult();
    } while (request != null && request.requestCode < 0);
    if (request == null) {
      System.out.println("no picker is open");
      return;
    }
    Intent asked = request.intent;
    if (paths.length == 0) {
      shadow.receiveResult(asked, Activity.RESULT_CANCELED, null);
      System.out.println("picker: cancelled");
      return;
    }
    Intent result = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.getAction())) {
      result.setData(HostDocuments.tree(paths[0]));
    } else if (Intent.ACTION_CREATE_DOCUMENT.equals(asked.getAction())) {
      File file = new File(paths[0]);
      if (file.isDirectory()) file = new File(file, asked.getStringExtra(Intent.EXTRA_TITLE));
      if (!file.exists() && !file.createNewFile()) throw new IllegalStateException("could not create " + file);
      result.setData(HostDocuments.document(file.getPath()));
    } else {
      result.setData(HostDocuments.document(paths[0]));
      if (paths.length > 1) {
        ClipData clip = ClipData.newRawUri(null, result.getData());
        for (int i = 1; i < paths.length; i++) clip.addItem(new ClipData.Item(HostDocuments.document(paths[i])));
        result.setClipData(clip);
      }
    }
    System.out.println("picker: " + result.getData() + (paths.length > 1 ? " and " + (paths.length - 1) + " more" : ""));
    shadow.receiveResult(asked, Activity.RESULT_OK, result);
  }

  @SuppressWarnings("unchecked")
  private void launch(Intent intent) throws Exception {
    if (intent.getComponent() == null) {
      ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
      if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
        System.out.println("intent to the system: " + intent + " " + intent.getExtras());
        return;
      }
      intent.setClassName(app.getPackageName(), info.activityInfo.name);
    }
    Class<? extends Activity> type =
        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    if (!activities.isEmpty() && activities.peek().get().getClass() == type
        && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
            || app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                == ActivityInfo.LAUNCH_SINGLE_TOP)) {
      System.out.println("new intent: " + type.getName() + " " + intent);
      activities.peek().newIntent(intent);
      return;
    }
    if (!activities.isEmpty()) activities.peek().pause().stop();
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
    activities.push(controller);
    System.out.println("activity: " + type.getName());
    controller.setup();
  }

  /** The headset's shared storage: mounted, with this machine's free space. */
  private static void storage() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    File dir = Environment.getExternalStorageDirectory();
    dir.mkdirs();
    ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / 4096), (int) (dir.getFreeSpace() / 4096),
        (int) (dir.getUsableSpace() / 4096));
  }

  private boolean startServices() throws Exception {
    boolean acted = false;
    Intent next;
    while ((next = shadowOf(app).getNextStartedService()) != null) {
      acted = true;
      if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
        startService(next);
      }
    }
    return acted;
  }

  @SuppressWarnings("unchecked")
  private ServiceController<? extends Service> service(Intent intent) throws Exception {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = services.get(name);
    if (controller == null) {
      controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
      // Binding to it hands over the binder its onBind returns, as the system would.
      IBinder binder = controller.get().onBind(intent);
      for (Intent bind : new Intent[] {intent, new Intent().setComponent(intent.getComponent())}) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, intent.getComponent(), binder);
      }
      services.put(name, controller);
    }
    return controller;
  }

  private void startService(Intent intent) throws Exception {
    ServiceController<? extends Service> controller = service(intent);
    createServices();
    controller.withIntent(intent).startCommand(0, services.size());
  }

  /** Services that were started or bound are created once. */
  private boolean createServices() {
    boolean acted = false;
    for (Map.Entry<String, ServiceController<? extends Service>> service : new HashMap<>(services).entrySet()) {
      if (created.add(service.getKey())) {
        acted = true;
        service.getValue().create();
        System.out.println("service: " + service.getKey());
      }
    }
    return acted;
  }

  /** The app binding to one of its services: the system brings it up to answer with its binder. */
  @Implements(className = ShadowContextImpl.CLASS_NAME)
  public static class Binding extends ShadowContextImpl {
    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
      if (current != null && intent.getComponent() != null
          && intent.getComponent().getPackageName().equals(current.app.getPackageName())) {
        try {
          current.service(intent);
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
      return super.bindService(intent, connection, flags);
    }
  }

  /** Runs what is due on the main thread and plays the system for what the app asked of it. */
  private void settle() throws Exception {
    HostDevice.sync(app);
    for (int round = 0; round < 20; round++) {
      ShadowLooper.idleMainLooper();
      boolean acted = false;
      Intent next;
      while ((next = shadowOf(app).getNextStartedActivity()) != null) {
        acted = true;
        if (next.getComponent() == null) {
          ResolveInfo info = app.getPackageManager().resolveActivity(next, 0);
          if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
            next.setClassName(app.getPackageName(), info.activityInfo.name);
          }
        }
        if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
          launch(next);
        } else {
          System.out.println("intent to the system: " + next + " " + next.getExtras());
          if (HostInstaller.answer(app, next) && !activities.isEmpty()) {
            ActivityController<? extends Activity> asking = activities.peek().pause();
            try {
              // An activity that opened the screen for a result gets its answer.
              shadowOf(asking.get()).receiveResult(next, HostInstaller.resultCode, null);
            } catch (RuntimeException notForResult) {
              // Opened without asking for one.
            }
            asking.resume();
          }
        }
      }
      List<Intent> sent = shadowOf(app).getBroadcastIntents();
      for (; broadcasts < sent.size(); broadcasts++) {
        Intent out = sent.get(broadcasts);
        String to = out.getComponent() != null ? out.getComponent().getPackageName() : out.getPackage();
        if (to != null && !to.equals(app.getPackageName())) System.out.println("broadcast to the system: " + out + " " + out.getExtras());
      }
      acted |= startServices();
      acted |= createServices();
      while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
        acted = true;
        ActivityController<? extends Activity> done = activities.pop();
        done.pause().stop().destroy();
        System.out.println("finished: " + done.get().getClass().getName());
        if (!activities.isEmpty()) activities.peek().restart().resume();
      }
      if (!acted) break;
    }
    notifications();
    System.out.flush();
  }

  /** The status bar: prints each notification that the app posts, changes or removes. */
  private void notifications() {
    Map<Integer, String> now = new HashMap<>();
    for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Bundle extras = posted.getNotification().extras;
      now.put(posted.getId(), extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    now.forEach((id, text) -> {
      if (!text.equals(notified.get(id))) System.out.println("notification " + id + ": " + text);
    });
    for (Integer id : notified.keySet()) if (!now.containsKey(id)) System.out.println("notification " + id + " removed");
    notified = now;
  }

  /** Lets wall-clock time pass for worker threads while the main thread's clock keeps step. */
  private void pass(long millis) throws Exception {
    long last = System.currentTimeMillis(), end = last + millis;
    while (last < end) {
      Thread.sleep(20);
      long now = Math.min(System.currentTimeMillis(), end);
      // What the app posted reads the device's properties as they are now.
      HostDevice.sync(app);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
      last = now;
      settle();
    }
  }

  private Activity top() {
    if (activities.isEmpty()) throw new IllegalStateException("no activity is open");
    return activities.peek().get();
  }

  private View root() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
    return top().getWindow().getDecorView();
  }

  /** The windows that can be tapped: a showing popup window, a dialog, the top activity. */
  private List<View> roots() {
    List<View> roots = new ArrayList<>();
    PopupWindow popup = shadowOf(app).getLatestPopupWindow();
    if (popup != null && popup.isShowing()) roots.add(popup.getContentView());
    roots.add(root());
    roots.add(top().getWindow().getDecorView());
    return roots;
  }

  /** The first view (depth first) that shows this text. */
  private static View withText(View view, String text) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
    if (view instanceof ViewGroup group) {
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = withText(group.getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  private View view(String idName) {
    for (View root : roots()) {
      int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
      if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
      View view = id == 0 ? null : root.findViewById(id);
      if (view != null) return view;
    }
    throw new IllegalArgumentException("no view with id " + idName);
  }

  private void tap(String idName) {
    if (idName.startsWith("\"")) {
      String text = idName.replace("\"", "");
      for (View root : roots()) {
        View view = withText(root, text);
        while (view != null && !view.hasOnClickListeners() && !view.isClickable() && view.getParent() instanceof View) {
          view = (View) view.getParent();
        }
        if (view != null) {
          view.performClick();
          return;
        }
      }
      throw new IllegalArgumentException("no view shows " + idName);
    }
    try {
      View view = view(idName);
      if (!view.performClick()) System.out.println("(the view has no click action)");
    } catch (IllegalArgumentException missing) {
      int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
      if (id == 0 || !shadowOf(top()).clickMenuItem(id)) throw missing;
    }
  }

  private void screen() throws Exception {
    if (activities.isEmpty()) {
      System.out.println("screen: no activity");
      return;
    }
    View root = root();
    StringBuilder out = new StringBuilder("screen: " + top().getClass().getName() + "\n");
    dump(root, 1, out);
    PopupWindow popup = shadowOf(app).getLatestPopupWindow();
    if (popup != null && popup.isShowing()) {
      out.append("popup:\n");
      dump(popup.getContentView(), 1, out);
    }
    System.out.print(out);
    if (root.getWidth() > 0 && root.getHeight() > 0) {
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      File file = new File("target/screen.png");
      file.getParentFile().mkdirs();
      try (FileOutputStream png = new FileOutputStream(file)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
      }
      System.out.println("picture: " + file.getPath());
    }
  }

  private void dump(View view, int depth, StringBuilder out) {
    if (view.getVisibility() == View.GONE) return;
    out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
    if (view.getId() != View.NO_ID) {
      try {
        out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
      } catch (RuntimeException unnamed) {
        // Ids made in code have no name.
      }
    }
    if (view.getVisibility() == View.INVISIBLE) out.append(" (invisible)");
    if (view instanceof Checkable && ((Checkable) view).isChecked()) out.append(" (checked)");
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text != null && text.length() > 0) out.append(" \"").append(text).append('"');
    }
    // An icon's title, as a screen reader (or a long press) gives it.
    if (!(view instanceof TextView && ((TextView) view).length() > 0) && view.getContentDescription() != null) {
      out.append(" [").append(view.getContentDescription()).append(']');
    }
    if (view instanceof WebView) out.append(" url=").append(((WebView) view).getUrl());
    out.append('\n');
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), depth + 1, out);
    }
  }
}
