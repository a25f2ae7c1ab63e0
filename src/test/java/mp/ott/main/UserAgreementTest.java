package mp.ott.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import org.frontemusicv3.unimusic.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UserAgreementTest extends AppTestBase {

  @Test
  public void acceptingStoresTheFlagAndOpensTheMainScreen() {
    prefs().edit().putString("user_agreement", "Play fair").commit();
    UserAgreementActivity activity = Robolectric.setupActivity(UserAgreementActivity.class);
    assertEquals("Play fair", ((TextView) activity.findViewById(R.id.user_agreement_text)).getText().toString());
    activity.findViewById(R.id.user_agreement_button).performClick();
    assertTrue(prefs().getBoolean("user_agreement_accepted", false));
    assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void openedFromTheMenuItOnlyReturns() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserAgreementActivity.class).putExtra("damain", true);
    UserAgreementActivity activity = Robolectric.buildActivity(UserAgreementActivity.class, intent).setup().get();
    activity.findViewById(R.id.user_agreement_button).performClick();
    assertFalse(prefs().contains("user_agreement_accepted"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(activity.isFinishing());
  }
}
