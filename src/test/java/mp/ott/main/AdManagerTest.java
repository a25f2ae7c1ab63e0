/*
 * Drives AdManager through a real MainActivity. Each test stores ad orders and identifiers with
 * storeConfig, starts the activity, then calls loadBanner, loadInterstitial or destroy and idles
 * the main looper so posted retries run. The assertions pair order entry "a" with a BannerView and
 * "s" with a Banner in the banner_cnt box. A shown interstitial is read as an AlertDialog whose
 * message is "Ad".
 */
package mp.ott.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import com.appnext.banners.BannerView;
import com.startapp.android.publish.ads.banner.Banner;
import java.time.Duration;
import org.frontemusicv3.unimusic.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** AdManager as MainActivity runs it, with the orders and ids of the stored config. */
public class AdManagerTest extends AppTestBase {
  private FrameLayout box;

  /**
   * Keeps the banner box in a field so each test can check which view sits at index 0 after every
   * step.
   */
  private AdManager start() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    box = activity.findViewById(R.id.banner_cnt);
    shadowOf(Looper.getMainLooper()).idle();
    return activity.getAdManager();
  }

  /**
   * Advances the main looper's clock by one second and runs every task that falls due in that
   * time.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  @Test
  public void aFailedNetworkFallsBackToTheNextAndASuccessRestartsFromTheFirst() {
    storeConfig("[\"a\",\"s\"]", "[\"a\",\"s\"]", "", "", "sa");
    AdManager ads = start();
    assertTrue(box.getChildAt(0) instanceof Banner);
    assertEquals(View.VISIBLE, box.getChildAt(0).getVisibility());

    ads.loadBanner();
    assertTrue(box.getChildAt(0) instanceof BannerView);
    idle();
    assertTrue(box.getChildAt(0) instanceof Banner);

    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    ads.loadInterstitial();
    idle();
    assertEquals("Ad", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void aFullPassWithoutSuccessStopsAndTheNextLoadStartsFromTheFirst() {
    // Order s then a: right after start the box already holds the BannerView. One idle second
    // later it still holds that same single view, so the pass ended without starting over;
    // loadBanner then begins again at s.
    storeConfig("[\"s\",\"a\"]", "[\"a\"]", "", "", "");
    AdManager ads = start();
    View last = box.getChildAt(0);
    assertTrue(last instanceof BannerView);
    idle();
    assertSame(last, box.getChildAt(0));
    assertEquals(1, box.getChildCount());

    ads.loadBanner();
    assertTrue(box.getChildAt(0) instanceof Banner);
  }

  @Test
  public void aMissingOrMalformedOrderLoadsNothingAndSparesTheOther() {
    storeConfig("[\"s\"]", "", "", "", "sa");
    AdManager ads = start();
    assertTrue(box.getChildAt(0) instanceof Banner);
    ads.loadInterstitial();

    // A banner order of "[" is not a readable list, so the box stays empty, while the interstitial
    // order of the same config still shows its dialog.
    storeConfig("[", "[\"s\"]", "", "", "sa");
    ads = start();
    assertEquals(0, box.getChildCount());
    ads.loadBanner();
    ads.loadInterstitial();
    idle();
    assertEquals("Ad", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void destroyReleasesTheAppnextAds() {
    storeConfig("[\"a\",\"s\"]", "[\"a\"]", "ab", "ai", "sa");
    AdManager ads = start();
    assertEquals(View.VISIBLE, box.getChildAt(0).getVisibility());
    ads.loadInterstitial();
    ads.destroy();
    idle();
    assertEquals(View.GONE, box.getChildAt(0).getVisibility());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
