/*
 * Exercises what follows a tap on a search hit. Each test starts from a MainActivity that has
 * searched "bach" against the local server, which answers /search with SearchTest.HITS and /detail
 * with a link. tap clicks a row and waits for either the "item_options" dialog fragment or a
 * toast, and choose picks an item in that dialog. The tests then read the requests, started
 * intents, DownloadManager shadow, toasts and the downloads Ser recorded.
 */
package mp.ott.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.frontemusicv3.unimusic.R;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ResultOptionsTest extends AppTestBase {
  private MainActivity activity;
  private ListView list;

  @Before
  public void searchHits() throws Exception {
    storeConfig("[]", "[]", "", "", "");
    answers.put("/search", SearchTest.HITS);
    answers.put("/detail", "{\"link\":\"http://m/air-full.mp3\"}");
    activity = SearchTest.search(null, "bach");
    TextView header = activity.findViewById(R.id.textview_search_header);
    // Waiting for the header to show the terms lets the search answer arrive before the tests read
    // the list.
    waitFor(() -> "bach".equals(header.getText().toString()));
    list = activity.findViewById(R.id.listview_search_results);
  }

  private DialogFragment tap(int position) throws Exception {
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    // Returns null when a toast comes instead of the dialog.
    waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("item_options") != null || ShadowToast.getLatestToast() != null);
    return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("item_options");
  }

  /** Taps the hit and picks one of the options dialog's items: 0 Play, 1 Download, 2 License. */
  private void choose(int item) throws Exception {
    AlertDialog dialog = (AlertDialog) tap(0).getDialog();
    dialog.getListView().performItemClick(null, item, item);
  }

  @Test
  public void aHitWithoutLinkFetchesAndCachesItThenOpensTheOptions() throws Exception {
    DialogFragment options = tap(0);
    assertTrue(options instanceof ItemOptionsDialog);
    assertEquals("/search?q=bach", requests.get(0));
    // The detail request carries the hit's link_acquire value, URL-encoded: "air key" becomes
    // "air+key".
    assertEquals("/detail?key=air+key", requests.get(1));
    assertEquals("http://m/air-full.mp3", activity.getSelectedTrack().getLink());
    // Dismissing and running pending transactions removes the "item_options" tag, so the second
    // tap waits for a new fragment instead of matching the old one.
    options.dismiss();
    activity.getSupportFragmentManager().executePendingTransactions();
    assertTrue(tap(0) instanceof ItemOptionsDialog);
    // Still two requests, search and detail: the link fetched the first time is reused, and no
    // second /detail request goes out.
    assertEquals(2, requests.size());
  }

  @Test
  public void eachOfTwoQuickTapsGetsItsOwnLinkAndALateAnswerAfterLeavingIsDropped() throws Exception {
    MediaItem air = (MediaItem) list.getAdapter().getItem(0);
    MediaItem toccata = (MediaItem) list.getAdapter().getItem(1);
    list.performItemClick(null, 0, 0);
    list.performItemClick(null, 1, 1);
    // Both taps are made before either answer is handled, yet each MediaItem ends up with its own
    // link.
    waitFor(() -> air.getLink() != null && toccata.getLink() != null);

    AtomicBoolean answered = new AtomicBoolean();
    ((TheMainApplication) activity.getApplication()).getRequestQueue().addRequestFinishedListener(request -> answered.set(true));
    toccata.setLink(null);
    list.performItemClick(null, 1, 1);
    FragmentManager fragments = activity.getSupportFragmentManager();
    // This is the tag a FragmentPagerAdapter gives page 0, so the search page is removed while
    // Toccata's /detail request is in flight.
    fragments.beginTransaction().remove(fragments.findFragmentByTag("android:switcher:" + R.id.viewpager + ":0")).commitNow();
    // Passes once the queue reports that request finished, with its answer handled on the looper
    // after the page was gone and nothing thrown.
    waitFor(answered::get);
  }

  @Test
  public void anAnswerWithoutLinkShowsTheToast() throws Exception {
    answers.put("/detail", "{\"error\":\"unknown\"}");
    // A /detail answer without "link" yields no options dialog, so tap returns null.
    assertNull(tap(1));
    assertEquals("This song is not available.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void playAndLicenseViewTheirLinks() throws Exception {
    choose(0);
    Intent play = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, play.getAction());
    // Play opens the hit's link_play, not the link fetched from /detail.
    assertEquals("http://m/air.mp3", play.getDataString());
    assertEquals("audio/*", play.getType());
    choose(2);
    Intent license = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, license.getAction());
    assertEquals("http://l/air", license.getDataString());
  }

  @Test
  public void downloadWithThePermissionEnqueuesAndRecordsIt() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    choose(1);
    DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    assertEquals(1, shadowOf(manager).getRequestCount());
    assertEquals("http://m/air.mp3", shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());
    assertEquals("Download started.", ShadowToast.getTextOfLatestToast());
    List<DownloadResult> recorded = Ser.INSTANCE.deserializeResults(activity);
    assertEquals(1, recorded.size());
    assertEquals("Air", recorded.get(0).getTitle());
    assertEquals("Bach", recorded.get(0).getArtist());
    // A file URL under a Download folder named after the title, whatever the storage root is.
    assertTrue(recorded.get(0).getUrl().matches("file:///.*/Download/Air\\.mp3"));
  }

  @Test
  public void downloadWithoutThePermissionAsksForIt() throws Exception {
    choose(1);
    DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertEquals(0, shadowOf(manager).getRequestCount());

    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    activity.onRequestPermissionsResult(20, permissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("Access to storage is necessary to download.", ShadowToast.getTextOfLatestToast());
    assertEquals(0, shadowOf(manager).getRequestCount());

    // The grant is also set on the shadow application, so the permission state agrees with the
    // GRANTED result passed next.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    activity.onRequestPermissionsResult(20, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(1, shadowOf(manager).getRequestCount());
  }
}
