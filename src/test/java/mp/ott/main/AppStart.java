/*
 * Runs the whole app once under Robolectric as a walkthrough. start picks a free port, clears old
 * screenshots, optionally launches a separate backend process and waits for it, stores config_url,
 * then hands the launch intent to follow. follow builds each requested activity in turn and
 * watches for newly shown dialogs. Every screen goes to screen, which prints its visible texts and
 * writes a PNG numbered by the shared screens counter.
 */
package mp.ott.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: Robolectric is the host. It starts the backend stand-in on a free local
 * port (not with -Dbackend=off), points config_url at it, launches the launcher activity, starts
 * each activity the app asks for, and prints and draws (target/screens/*.png) each screen it
 * reaches, until the app waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  private int screens;

  @Test
  public void start() throws Exception {
    int port;
    // Binding port 0 lets the system choose a free port; the socket is closed again so the backend
    // process can bind it.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    File[] old = new File("target/screens").listFiles();
    for (File png : old == null ? new File[0] : old) png.delete();
    Process backend = null;
    if (!"off".equals(System.getProperty("backend"))) {
      backend = new ProcessBuilder("java", "stubs/backend/Backend.java", String.valueOf(port))
          .redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
      // Polls every 100 ms for up to 300 tries, about 30 seconds, and carries on even if the port
      // never answers.
      for (int i = 0; i < 300 && !listening(port); i++) Thread.sleep(100);
    }
    try {
      Application app = RuntimeEnvironment.getApplication();
      PreferenceManager.getDefaultSharedPreferences(app).edit()
          .putString("config_url", "http://127.0.0.1:" + port + "/c.json").commit();
      follow(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    } finally {
      if (backend != null) backend.destroy();
    }
  }

  private void follow(Application app, Intent intent) throws Exception {
    Dialog shown = null;
    long quietSince = System.currentTimeMillis();
    // Keeps going while an activity start is pending, or until 3 seconds pass with no new activity
    // or dialog; each new screen resets quietSince.
    while (intent != null || System.currentTimeMillis() - quietSince < 3000) {
      if (intent != null) {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen(type.getSimpleName(), activity.getWindow().getDecorView());
        quietSince = System.currentTimeMillis();
      }
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      Dialog dialog = ShadowDialog.getLatestDialog();
      // Comparing with shown keeps one dialog from being captured on every pass of the loop.
      if (dialog != null && dialog != shown && dialog.isShowing()) {
        shown = dialog;
        screen("Dialog", dialog.getWindow().getDecorView());
        quietSince = System.currentTimeMillis();
      }
      // The application shadow records the activities the app starts; null means none is waiting.
      intent = shadowOf(app).getNextStartedActivity();
    }
    System.out.println("The app waits for the user.");
  }

  private void screen(String name, View root) throws Exception {
    System.out.println("== Screen " + (++screens) + ": " + name);
    printTexts(root);
    // With screens at 3 and name "Dialog" this gives target/screens/3-Dialog.png.
    File png = new File("target/screens", screens + "-" + name + ".png");
    png.getParentFile().mkdirs();
    // Each size is raised to at least 1 because Bitmap.createBitmap rejects zero, which a view
    // that was never laid out reports.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("   drawn to " + png);
  }

  private void printTexts(View view) {
    // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
    // skipped whole.
    if (!view.isShown()) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("   " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
  }

  private static boolean listening(int port) {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
