/*
 * The start command's host part: runs the app inside Robolectric (its Android host here) and plays
 * what Robolectric lacks: the launcher and `am start`, taps and typing, back, the system's
 * broadcasts, starting services, the passing of time and the WebView page (HostWebView).
 * Started by Start; not a test.
 */
package quest.side.vr.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import androidx.activity.ComponentActivity;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w1280dp-h720dp-land-mdpi",
    shadows = {HostWebView.class, HostWebView.Feature.class, HostWebView.Compat.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostSession {
  private static final String HELP = String.join("\n",
      "commands:",
      "  screen                      print the view tree (and write target/screen.png)",
      "  tap <id>                    click a view or menu item by id name",
      "  type <id> <text>            set the text of a text field",
      "  back                        press back",
      "  start <Activity> [extras]   start an activity, as am start -n (extras: --es/--ez/--ei/--el k v, -a action, -d uri)",
      "  service <Service> [extras]  start a service",
      "  broadcast <action> [extras] send a broadcast, e.g. android.intent.action.BOOT_COMPLETED",
      "  wait <ms>                   let time pass",
      "  post <bridge> [origin] <json>  post a message to a WebView bridge as the page would",
      "  load <bridge> <url>         navigate the page that holds the bridge",
      "  quit");

  private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private Application app;

  @Test
  public void run() throws Exception {
    app = RuntimeEnvironment.getApplication();
    String joined = System.getProperty(Start.ARGS, "");
    String[] args = joined.isEmpty() ? new String[0] : joined.split("\u0000", -1);
    if (args.length > 0 && args[0].equals("melredor")) {
      com.melredor.PackageLabelResolver.main(Arrays.copyOfRange(args, 1, args.length));
      return;
    }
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
      case "tap" -> tap(words[1]);
      case "type" -> {
        View view = view(words[1]);
        String text = words.length > 2 ? rest.substring(words[1].length()).trim() : "";
        ((EditText) view).setText(text);
      }
      case "back" -> {
        Activity top = top();
        if (top instanceof ComponentActivity) {
          ((ComponentActivity) top).getOnBackPressedDispatcher().onBackPressed();
        } else {
          top.onBackPressed();
        }
      }
      case "start" -> launch(intent(words, 1));
      case "service" -> startService(intent(words, 1));
      case "broadcast" -> {
        Intent intent = intent(words, 2).setAction(words[1]);
        intent.setComponent(null);
        app.sendBroadcast(intent);
      }
      case "wait" -> pass(Long.parseLong(words[1]));
      case "post" -> {
        boolean origin = words.length > 3 && words[2].contains("://");
        String json = origin ? rest.substring(rest.indexOf(words[2]) + words[2].length()).trim()
            : rest.substring(words[1].length()).trim();
        if (!HostWebView.post(words[1], origin ? words[2] : null, json)) {
          System.out.println("no bridge named " + words[1]);
        }
      }
      case "load" -> {
        HostWebView.Bridge bridge = HostWebView.find(words[1]);
        if (bridge == null) System.out.println("no bridge named " + words[1]);
        else bridge.view.loadUrl(words[2]);
      }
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
        case "-d" -> intent.setData(Uri.parse(words[++i]));
        case "--es" -> intent.putExtra(words[++i], words[++i]);
        case "--ez" -> intent.putExtra(words[++i], Boolean.parseBoolean(words[++i]));
        case "--ei" -> intent.putExtra(words[++i], Integer.parseInt(words[++i]));
        case "--el" -> intent.putExtra(words[++i], Long.parseLong(words[++i]));
        default -> throw new IllegalArgumentException("unknown option " + words[i]);
      }
    }
    return intent;
  }

  @SuppressWarnings("unchecked")
  private void launch(Intent intent) throws Exception {
    Class<? extends Activity> type =
        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    if (!activities.isEmpty()) activities.peek().pause().stop();
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
    activities.push(controller);
    System.out.println("activity: " + type.getName());
    controller.setup();
  }

  @SuppressWarnings("unchecked")
  private void startService(Intent intent) throws Exception {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = services.get(name);
    if (controller == null) {
      controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
      services.put(name, controller);
      System.out.println("service: " + name);
    }
    controller.withIntent(intent).startCommand(0, services.size());
  }

  /** Runs what is due on the main thread and plays the system for what the app asked of it. */
  private void settle() throws Exception {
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
        }
      }
      while ((next = shadowOf(app).getNextStartedService()) != null) {
        acted = true;
        if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
          startService(next);
        }
      }
      while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
        acted = true;
        ActivityController<? extends Activity> done = activities.pop();
        done.pause().stop().destroy();
        System.out.println("finished: " + done.get().getClass().getName());
        if (!activities.isEmpty()) activities.peek().restart().resume();
      }
      if (!acted) break;
    }
    System.out.flush();
  }

  /** Lets wall-clock time pass for worker threads while the main thread's clock keeps step. */
  private void pass(long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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

  private View view(String idName) {
    for (View root : new View[] {root(), top().getWindow().getDecorView()}) {
      int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
      if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
      View view = id == 0 ? null : root.findViewById(id);
      if (view != null) return view;
    }
    throw new IllegalArgumentException("no view with id " + idName);
  }

  private void tap(String idName) {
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
    if (view instanceof WebView) out.append(" url=").append(((WebView) view).getUrl());
    out.append('\n');
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), depth + 1, out);
    }
  }
}
