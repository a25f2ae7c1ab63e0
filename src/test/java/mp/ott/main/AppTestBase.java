/*
 * Base for the Robolectric tests. startServer opens an HttpServer on a system-chosen port before
 * each test and sets base, which storeConfig writes into the preferences so the app's requests
 * reach it. The handler records every request URI in requests and answers from answers. stopServer
 * shuts the server down after each test, and waitFor lets tests poll for results that arrive on
 * other threads.
 */
package mp.ott.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each test beside its own HTTP server on 127.0.0.1, which answers with the JSON the test gives per path. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  /**
   * Concurrent collections, because the server's handler threads use these while the test thread
   * reads and writes them.
   */
  protected final Map<String, String> answers = new ConcurrentHashMap<>();
  protected final List<String> requests = new CopyOnWriteArrayList<>();
  protected HttpServer server;
  protected String base;

  @Before
  public void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestURI().toString());
      // The lookup uses the path alone: "/search?q=bach" is answered by the "/search" entry, while
      // requests keeps the full "/search?q=bach".
      String answer = answers.get(exchange.getRequestURI().getPath());
      byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
      // A missing entry gives 404 and a present one 200. An empty body is sent with length -1,
      // which tells HttpServer no body follows.
      exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  protected static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  /** The config keys as FirstLoadingActivity stores them, pointing at the test's server. */
  protected void storeConfig(String bannerOrder, String interstitialOrder, String appnextBanner, String appnextInterstitial, String startApp) {
    prefs().edit()
        .putString("get_search_url", base + "/search?q=")
        .putString("get_detail_url", base + "/detail?key=")
        .putString("secure_cpt_verify_url", base + "/verify?token=")
        .putString("user_agreement", "Agreement text")
        .putString("banner_ad", bannerOrder)
        .putString("interstitial_ad", interstitialOrder)
        .putString("appnext_banner_identifier", appnextBanner)
        .putString("appnext_interstitial_identifier", appnextInterstitial)
        .putString("startapp_identifier", startApp)
        .commit();
  }

  /** Runs the main looper until the condition holds, as answers arrive from other threads. */
  protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Checks up to 200 times with 25 ms sleeps, about 5 seconds, idling the main looper each time
    // so callbacks posted from worker threads run; a condition already true returns at once.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue("condition not reached", condition.getAsBoolean());
  }
}
