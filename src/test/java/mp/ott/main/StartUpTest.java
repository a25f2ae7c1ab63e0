/*
 * Runs FirstLoadingActivity against the test server's /c.json. CONFIG is stored in the preferences
 * and decides the next screen. A fetch that fails with nothing stored leaves a dialog with retry
 * and quit buttons.
 */
package mp.ott.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartUpTest extends AppTestBase {
  /**
   * The ad orders are JSON arrays here, and they are stored as their JSON text, the same form
   * storeConfig writes.
   */
  private static final String CONFIG = "{\"get_search_url\":\"s\",\"get_detail_url\":\"d\",\"user_agreement\":\"Be nice\","
      + "\"secure_cpt_enable\":true,\"secure_cpt_key\":\"k\",\"secure_cpt_verify_url\":\"v\",\"banner_ad\":[\"a\",\"s\"],"
      + "\"interstitial_ad\":[\"s\"],\"startapp_identifier\":\"sa\",\"appnext_banner_identifier\":\"ab\",\"appnext_interstitial_identifier\":\"ai\"}";

  private Intent launch() throws Exception {
    prefs().edit().putString("config_url", base + "/c.json").commit();
    FirstLoadingActivity activity = Robolectric.setupActivity(FirstLoadingActivity.class);
    // Stops waiting once the activity finishes or shows a dialog; getNextStartedActivity then
    // returns the screen it opened, or null.
    waitFor(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() != null);
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void storesTheConfigAndOpensTheAgreementUntilItIsAccepted() throws Exception {
    answers.put("/c.json", CONFIG);
    Intent next = launch();
    assertEquals(UserAgreementActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("Be nice", prefs().getString("user_agreement", null));
    assertTrue(prefs().getBoolean("secure_cpt_enable", false));
    assertEquals("[\"a\",\"s\"]", prefs().getString("banner_ad", null));
    assertEquals("ai", prefs().getString("appnext_interstitial_identifier", null));

    // With the agreement marked accepted, a second launch opens MainActivity instead.
    prefs().edit().putBoolean("user_agreement_accepted", true).commit();
    assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
  }

  @Test
  public void aFailedFetchWithoutConfigShowsRetryAndQuit() throws Exception {
    // No /c.json entry means a 404, so no activity is started.
    assertEquals(null, launch());
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    FirstLoadingActivity activity = (FirstLoadingActivity) dialog.getOwnerActivity();

    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
    // The positive button fetched the config again, making two requests to /c.json in all.
    assertEquals(2, requests.size());

    assertFalse(activity.isFinishing());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    waitFor(activity::isFinishing);
  }
}
