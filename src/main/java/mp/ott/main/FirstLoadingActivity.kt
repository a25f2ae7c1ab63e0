/*
 * Startup screen that downloads a JSON configuration, copies chosen fields into the default shared
 * preferences and then routes the user onward. onCreate sets up the ad SDK and starts fetchConfig;
 * both the Volley success and error callbacks end in openNextScreen. Because openNextScreen only
 * checks what is already stored, a config saved on an earlier run still lets the app continue when
 * the fetch fails. The retry and quit callbacks from the error dialog either re-run fetchConfig or
 * close the activity.
 */
package mp.ott.main

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.appnext.base.Appnext
import org.json.JSONObject

class FirstLoadingActivity : AppCompatActivity(), ErrorDialogFragment.ErrorListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initAds()
        fetchConfig()
    }

    /**
     * Every getter throws JSONException for a missing or mistyped key, so one absent field stops
     * the copy before commit and nothing is written.
     */
    private fun saveConfig(config: JSONObject?) {
        config?.apply {
            val editor = PreferenceManager.getDefaultSharedPreferences(this@FirstLoadingActivity).edit()

            editor.putString("get_search_url", getString("get_search_url"))
            editor.putString("get_detail_url", getString("get_detail_url"))
            editor.putString("user_agreement", getString("user_agreement"))
            editor.putBoolean("secure_cpt_enable", getBoolean("secure_cpt_enable"))
            editor.putString("secure_cpt_key", getString("secure_cpt_key"))
            editor.putString("secure_cpt_verify_url", getString("secure_cpt_verify_url"))
            // Preferences cannot hold arrays, so the ad lists are stored as JSON text that readers
            // must parse again.
            editor.putString("banner_ad", getJSONArray("banner_ad").toString())
            editor.putString("interstitial_ad", getJSONArray("interstitial_ad").toString())
            editor.putString("startapp_identifier", getString("startapp_identifier"))
            editor.putString("appnext_banner_identifier", getString("appnext_banner_identifier"))
            editor.putString("appnext_interstitial_identifier", getString("appnext_interstitial_identifier"))

            // commit writes synchronously, so the values are stored before openNextScreen checks
            // them right after.
            editor.commit()
        }
    }

    /**
     * The URL comes from the "config_url" preference, falling back to a built-in default when that
     * key is absent.
     */
    private fun fetchConfig() {
        val request = JsonObjectRequest(PreferenceManager.getDefaultSharedPreferences(this).getString("config_url", "https://config.example/test_mp/mobile_app/c.json"), null,
                Response.Listener<JSONObject> { response ->
                    response?.let {
                        saveConfig(it)
                    }
                    openNextScreen()
                },
                Response.ErrorListener {

                    // A failed fetch still proceeds, relying on any previously saved config.
                    openNextScreen()
                }
        )
        (this.application as TheMainApplication).getRequestQueue().add(request)
    }

    // Without a stored config, the retry/quit dialog is shown instead
    private fun openNextScreen() {
        // The stored search URL marks that a config was saved at least once; only the presence of
        // "user_agreement_accepted" picks MainActivity over UserAgreementActivity, not its value.
        if (PreferenceManager.getDefaultSharedPreferences(this).contains("get_search_url")) {
            startActivity(
                if (PreferenceManager.getDefaultSharedPreferences(this).contains("user_agreement_accepted"))
                    Intent(this, MainActivity::class.java)
                else
                    Intent(this, UserAgreementActivity::class.java)
            )
            // Finishing removes the loading screen from the back stack.
            finish()
        } else {
            showErrorDialog()
        }
    }

    private fun showErrorDialog() {
        ErrorDialogFragment.FACTORY.create().show(supportFragmentManager, "error")
    }

    override fun onRetry() {

        // Each retry queues a fresh request and repeats the whole save-and-route path.
        fetchConfig()
    }

    override fun onQuit() {

        finish()
    }

    private fun initAds() {
        // SDK_INT > JELLY_BEAN means API 17 and up; any exception from ad setup is swallowed so
        // startup continues.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Appnext.init(this)
                Appnext.setParam("consent", "true")
            }
            catch (e: Exception) {
            }
        }
    }
}
