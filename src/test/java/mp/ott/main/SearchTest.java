/*
 * Covers submitting a search from MainActivity's SearchView against the test server: the hit list,
 * the alert for each kind of failed answer, and the token check run first when secure_cpt_enable
 * is set. ResultOptionsTest reuses HITS. alertAfter and captcha each remember the latest dialog
 * and wait for a different one, so several searches can run in one test.
 */
package mp.ott.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import org.frontemusicv3.unimusic.R;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends AppTestBase {
  static final String HITS = "{\"results\":[{\"testo1\":\"Air\",\"testo2\":\"Bach\",\"link_play\":\"http://m/air.mp3\",\"link_acquire\":\"air key\",\"link_lic\":\"http://l/air\"},"
      + "{\"testo1\":\"Toccata\",\"testo2\":\"Bach\",\"link_play\":\"http://m/t.mp3\",\"link_acquire\":\"t\",\"link_lic\":\"http://l/t\"}]}";
  private MainActivity activity;

  @Before
  public void storeAdConfig() {
    storeConfig("[]", "[\"a\"]", "", "ai", "");
  }

  /** Opens the main screen and submits the terms in the toolbar's SearchView, as a user does. */
  static MainActivity search(MainActivity activity, String terms) {
    if (activity == null) activity = Robolectric.setupActivity(MainActivity.class);
    activity.getSearchView().setQuery(terms, true);
    return activity;
  }

  /**
   * Passing null removes the /search entry, so the server answers 404 with no body. From the
   * second call on the same activity is reused, and the message of the new AlertDialog is
   * returned.
   */
  private String alertAfter(String answer) throws Exception {
    Dialog before = ShadowDialog.getLatestDialog();
    if (answer == null) answers.remove("/search"); else answers.put("/search", answer);
    activity = search(activity, "bach");
    waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
  }

  @Test
  public void theHitsShowUnderAHeaderWithTheTerms() throws Exception {
    answers.put("/search", HITS);
    activity = search(null, "bach & händel");
    TextView header = activity.findViewById(R.id.textview_search_header);
    waitFor(() -> "bach & händel".equals(header.getText().toString()));
    // Spaces become "+", "&" becomes %26 and "ä" its UTF-8 bytes %C3%A4, while the header keeps
    // the terms as typed.
    assertEquals("/search?q=bach+%26+h%C3%A4ndel", requests.get(0));
    ListView list = activity.findViewById(R.id.listview_search_results);
    assertEquals(2, list.getAdapter().getCount());
    assertEquals("Toccata", ((MediaItem) list.getAdapter().getItem(1)).getTitle());
  }

  @Test
  public void noHitsABadAnswerAndANetworkErrorEachShowTheirAlert() throws Exception {
    assertEquals("No results found.", alertAfter("{\"results\":[]}"));
    // An answer without a "results" array gets a different alert from one whose array is empty.
    assertEquals("Something went wrong, please retry.", alertAfter("{\"rows\":[]}"));
    assertEquals("Connection error, please retry.", alertAfter(null));
  }

  private void captcha(String key, String verifyAnswer) throws Exception {
    prefs().edit().putBoolean("secure_cpt_enable", true).putString("secure_cpt_key", key).commit();
    answers.put("/verify", verifyAnswer);
    answers.put("/search", HITS);
    Dialog before = ShadowAlertDialog.getLatestAlertDialog();
    activity = search(null, "bach");
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test
  public void aGoodTokenLeadsToTheSearch() throws Exception {
    captcha("site", "{\"success\":true}");
    // The token sent to /verify starts with the stored key followed by a dot; after the success
    // answer the search runs and its header appears.
    assertTrue(requests.get(0).startsWith("/verify?token=site."));
    TextView header = activity.findViewById(R.id.textview_search_header);
    waitFor(() -> "bach".equals(header.getText().toString()));
  }

  @Test
  public void aFailedCheckOrAFailedTokenLoadsAnInterstitialInstead() throws Exception {
    captcha("site", "{\"success\":false}");
    captcha("", "{\"success\":true}");
    // One request across both runs. The failed verify ends the first run before /search, and with
    // an empty key the second run sends nothing to the server at all.
    assertEquals(1, requests.size());
    assertTrue(requests.get(0).startsWith("/verify"));
    assertNull(((ListView) activity.findViewById(R.id.listview_search_results)).getAdapter());
  }
}
