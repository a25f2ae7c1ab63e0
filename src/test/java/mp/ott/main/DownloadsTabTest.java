/*
 * Checks the downloads page of MainActivity against downloads written straight through Ser. The
 * list shows each download with title, artist and age. It picks up a new record when the pager
 * moves to page 1, and the options dialog for a row produces the Play and Share intents.
 */
package mp.ott.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.frontemusicv3.unimusic.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DownloadsTabTest extends AppTestBase {

  /**
   * Appends one DownloadResult with a file URL built from the title; minutesAgo 5 sets the
   * timestamp 300000 ms back, which the row shows as "5 minutes ago".
   */
  private static void record(String title, long minutesAgo) {
    DownloadResult result = new DownloadResult();
    result.setUrl("file:///sdcard/Download/" + title + ".mp3");
    result.setTitle(title);
    result.setArtist("Bach");
    result.setTimestamp(System.currentTimeMillis() - minutesAgo * 60_000);
    Ser.INSTANCE.serializeResult(RuntimeEnvironment.getApplication(), result);
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void listsTheDownloadsReloadsOnPageChangeAndOffersPlayAndShare() throws Exception {
    storeConfig("[]", "[]", "", "", "");
    record("Air", 5);
    record("Toccata", 60);
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    ListView list = activity.findViewById(R.id.listview_downloads_results);
    assertEquals(2, list.getAdapter().getCount());
    View row = list.getAdapter().getView(0, null, list);
    assertEquals("Air", text(row, android.R.id.text1));
    assertEquals("Bach\n5 minutes ago", text(row, android.R.id.text2));
    assertEquals("Toccata", text(list.getAdapter().getView(1, null, list), android.R.id.text1));

    // Recorded after the activity started, so only the reload on switching to page 1 can raise the
    // count from 2 to 3.
    record("Gigue", 1);
    ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, list.getAdapter().getCount());

    // Position 1 is still Toccata although Gigue is newest. Newest-first or oldest-first would put
    // Air there, so rows follow recording order: Air, Toccata, Gigue.
    list.performItemClick(null, 1, 1);
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment options = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("download_options");
    ((AlertDialog) options.getDialog()).getListView().performItemClick(null, 0, 0);
    Intent play = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, play.getAction());
    assertEquals("file:///sdcard/Download/Toccata.mp3", play.getDataString());
    assertEquals("audio/*", play.getType());

    ((AlertDialog) options.getDialog()).getListView().performItemClick(null, 1, 1);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(Uri.parse("file:///sdcard/Download/Toccata.mp3"), share.getParcelableExtra(Intent.EXTRA_STREAM));
  }
}
