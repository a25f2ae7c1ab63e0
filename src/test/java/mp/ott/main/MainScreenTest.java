/*
 * Checks MainActivity's first screen: the two tabs, the tutorial prompt on a first run, and an
 * interstitial on later runs. The "showed" preference decides between the prompt and the
 * interstitial.
 */
package mp.ott.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import org.frontemusicv3.unimusic.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends AppTestBase {

  /**
   * Looks only at the decor view's direct children and matches by simple class name, returning the
   * first PromptView or null.
   */
  private static View prompt(ViewGroup decor) {
    for (int i = 0; i < decor.getChildCount(); i++) {
      if (decor.getChildAt(i).getClass().getSimpleName().equals("PromptView")) return decor.getChildAt(i);
    }
    return null;
  }

  @Test
  public void firstRunShowsTwoTabsAndTheTutorialWhoseEndIsStored() {
    storeConfig("[]", "[\"a\"]", "", "ai", "");
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    TabLayout tabs = activity.findViewById(R.id.tabs);
    assertEquals(2, tabs.getTabCount());
    assertEquals("Search", tabs.getTabAt(0).getText().toString());
    assertEquals("Downloads", tabs.getTabAt(1).getText().toString());

    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
    assertNull(prompt(decor));
    // The prompt is absent right after setup and appears only after two seconds of looper time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    View prompt = prompt(decor);
    assertNotNull(prompt);
    long now = SystemClock.uptimeMillis();
    // A single ACTION_DOWN near the window's bottom-left corner. "showed" stays false until two
    // more seconds have run, so it is stored after a delay and not on the touch itself.
    prompt.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, decor.getHeight() - 5, 0));
    assertFalse(prefs().getBoolean("showed", false));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(prefs().getBoolean("showed", false));
    // Even with an interstitial order of ["a"] and an identifier, no alert dialog appears on the
    // first run.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void laterStartsLoadAnInterstitial() {
    storeConfig("[]", "[\"a\"]", "", "ai", "");
    prefs().edit().putBoolean("showed", true).commit();
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertNull(prompt((ViewGroup) activity.getWindow().getDecorView()));
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }
}
