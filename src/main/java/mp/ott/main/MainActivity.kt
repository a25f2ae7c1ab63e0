/*
 * Main screen with a two-tab pager (search and downloads), a toolbar search box and banner and
 * interstitial ads. A submitted query either goes straight to performSearch or first passes a
 * SafetyNet reCAPTCHA check and a server check of the token. performSearch builds its request from
 * the search URL saved in preferences, parses the rows into MediaItem objects and posts them on
 * the default EventBus. The dialog callbacks play, download or open license links, and downloads
 * go through DownloadManager once storage permission is granted. When permission is granted,
 * onRequestPermissionsResult calls onDownload again with selectedTrack, so that field must hold
 * the item by then.
 */
package mp.ott.main

import android.Manifest
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.preference.PreferenceManager
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.StartAppSDK
import mp.ott.a17.tree.Placeholder
import mp.ott.a17.tree.TreeNode
import org.frontemusicv3.unimusic.R
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

class MainActivity : AppCompatActivity(), ItemOptionsDialog.OptionsListener, DownloadOptionsDialog.DownloadResultListener {

    override fun onPlay(item: MediaItem) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.setDataAndType(Uri.parse(item.playLink), "audio/*")
        startActivity(intent)
    }
    /**
     * Without storage permission this only starts the permission request; the download resumes
     * from onRequestPermissionsResult.
     */
    override fun onDownload(item: MediaItem) {
        if (hasStoragePermission()) {
            val uri = Uri.parse(item.playLink)
            // Path separators in the title are replaced, e.g. "AC/DC" becomes "AC_DC.mp3"; a null
            // title throws here.
            val fileName = item.title!!.replace(File.separatorChar, '_') + ".mp3"
            val request = DownloadManager.Request(uri)
            request.setDescription(item.artist)
            request.setTitle(item.title)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            request.setVisibleInDownloadsUi(true)
            request.allowScanningByMediaScanner()
            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            // The record is built right after enqueueing, so its timestamp is the enqueue time and
            // its url is the same Downloads path given to DownloadManager, even before the file
            // exists.
            val download = DownloadResult()
            download.url = Uri.fromFile(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)).toString()
            download.title = item.title
            download.artist = item.artist
            download.timestamp = System.currentTimeMillis()
            Ser.serializeResult(this, download)
            Toast.makeText(this, getString(R.string.download_started), Toast.LENGTH_SHORT).show()
        }
    }
    override fun onLicense(item: MediaItem) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.licenseLink)))
    }
    override fun onPlay(result: DownloadResult?) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        // A null result throws despite the nullable parameter type.
        intent.setDataAndType(Uri.parse(result!!.url), "audio/*")
        startActivity(intent)
    }
    /**
     * Shares the stored file URI as EXTRA_STREAM through a system chooser.
     */
    override fun onShare(result: DownloadResult?) {
        val uri = Uri.parse(result!!.url)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "audio/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(Intent.createChooser(intent, getString(R.string.share_string)))
    }

    private var pagerAdapter: SectionsPagerAdapter? = null
    /**
     * Holds at most one dialog, since showProgress dismisses the previous one before creating
     * another.
     */
    private var progressDialog: ProgressDialog? = null
    private var searchMenuItem: MenuItem? = null
    /**
     * Read by onRequestPermissionsResult to resume the download after permission is granted.
     */
    var selectedTrack: MediaItem? = null
    var adManager: AdManager? = null
    var searchView: SearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Consent is recorded with the current time before init; the app id comes from the saved
        // config, an empty string if absent.
        StartAppSDK.setUserConsent(this, "pas", System.currentTimeMillis(), true)
        StartAppSDK.init(this, PreferenceManager.getDefaultSharedPreferences(this).getString("startapp_identifier", ""), true)
        // Turns off the SDK's own splash and automatic interstitials.
        StartAppAd.disableSplash()
        StartAppAd.disableAutoInterstitial()

        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        pagerAdapter = SectionsPagerAdapter(supportFragmentManager, this)

        val pager = findViewById<ViewPager>(R.id.viewpager)
        pager.adapter = pagerAdapter
        pager.addOnPageChangeListener(PageChangeListener())

        val tabLayout = findViewById<TabLayout>(R.id.tabs)
        tabLayout.setupWithViewPager(pager)

        val bannerBox = findViewById<FrameLayout>(R.id.banner_cnt)
        adManager = AdManager(this, bannerBox)
        adManager!!.loadBanner()

        // "showed" is set once the tutorial is dismissed or finished. On the first run the
        // tutorial appears and no interstitial loads; later runs load one only on a fresh start,
        // not when the activity is recreated from saved state.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showed", false)) {
            if (savedInstanceState == null)
                adManager!!.loadInterstitial()
        } else {
            // The prompt targets the search menu item, which exists only after
            // onCreateOptionsMenu, so it runs after a 1000 ms delay.
            Handler().postDelayed( { showTutorial() }, 1000 )
        }
    }

    private class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        /**
         * Each page change posts a new Placeholder on the default EventBus.
         */
        override fun onPageSelected(i: Int) {
            EventBus.getDefault().post(Placeholder())
        }

        override fun onPageScrollStateChanged(i: Int) {
        }
    }

    /**
     * The URL is the saved search URL plus the URL-encoded terms, e.g. "rock music" is appended as
     * "rock+music".
     */
    private fun performSearch(terms: String) {
        if (terms.isEmpty())
            Toast.makeText(this, getString(R.string.search_bar_cant_be_empty), Toast.LENGTH_SHORT).show()

        showProgress()
        val request = JsonObjectRequest(PreferenceManager.getDefaultSharedPreferences(this).getString("get_search_url", "") + URLEncoder.encode(terms, "utf-8"), null,
                Response.Listener<JSONObject> { response ->

                    try {
                        // Each row must carry all five keys; one missing key throws, and the whole
                        // response ends in the generic error alert with no partial list.
                        val rows = response!!.getJSONArray("results")

                        val hits = ArrayList<MediaItem>()

                        for (i in 0 until rows.length()) {
                            val hit = MediaItem()
                            val row = rows.getJSONObject(i)
                            hit.title = row.getString("testo1")
                            hit.artist = row.getString("testo2")
                            hit.playLink = row.getString("link_play")
                            hit.acquireLink = row.getString("link_acquire")
                            hit.licenseLink = row.getString("link_lic")
                            hits.add(hit)
                        }

                        // A non-empty list is posted as TreeNode(terms, hits); an empty list shows
                        // the no-results alert.
                        if (hits.size > 0) {
                            EventBus.getDefault().post(TreeNode(terms, hits))
                        } else {
                            showAlert(null, getString(R.string.no_res_founds))
                        }
                    }
                    catch (e: Exception) { showAlert(null, getString(R.string.generic_error_please_retry)) }
                    // Runs after both branches because the catch swallows parsing errors.
                    dismissProgress()
                },
                Response.ErrorListener {
                    showAlert(null, getString(R.string.connection_error_please_retry))
                    it.printStackTrace()
                    dismissProgress()
                }
        )
        // Switches to the search tab while the request is queued.
        findViewById<ViewPager>(R.id.viewpager).setCurrentItem(0, true)
        (this.application as TheMainApplication).getRequestQueue().add(request)
    }

    /**
     * A null title or message is left unset; the OK button only closes the dialog.
     */
    private fun showAlert(title: String?, message: String?) {
        val dialog = AlertDialog.Builder(this).create()

        if (title != null)
            dialog.setTitle(title)
        if (message != null)
            dialog.setMessage(message)

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { dialogInterface, i -> }

        dialog.show()
    }
    /**
     * The token is appended to the verify URL as is. The search runs only when the response has
     * "success" true, and every outcome, including errors, loads an interstitial.
     */
    private fun verifyCaptchaRemote(token: String, terms: String) {
        val request = JsonObjectRequest(PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("secure_cpt_verify_url", "") + token, null,
                Response.Listener<JSONObject> { response ->
                    try {
                        if (response.getBoolean("success")) {
                            performSearch(terms)
                            adManager!!.loadInterstitial()
                        }
                        else {
                            adManager!!.loadInterstitial()
                        }
                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                        adManager!!.loadInterstitial()
                    }
                },
                Response.ErrorListener {
                    adManager!!.loadInterstitial()
                }
        )
        (this.application as TheMainApplication).getRequestQueue().add(request)
    }
    /**
     * Requires onCreateOptionsMenu to have run, otherwise searchMenuItem!! throws.
     */
    fun expandSearch() {
        searchMenuItem!!.expandActionView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)

        // search
        searchMenuItem = menu.findItem(R.id.search)
        // Expanding the search box jumps to the search tab; returning true lets expand and
        // collapse go ahead.
        searchMenuItem!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                findViewById<ViewPager>(R.id.viewpager).setCurrentItem(0, true)
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                return true
            }
        })

        searchView = searchMenuItem!!.actionView as SearchView
        searchView!!.setQueryHint(getString(R.string.searchh))

        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(terms: String): Boolean {
                // Clearing focus hides the soft keyboard after submit.
                searchView!!.clearFocus()

                // With the captcha enabled, the search runs only after the token is verified
                if (PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean("secure_cpt_enable", false)) {
                    // The site key comes from preferences; listeners bound to the activity are
                    // dropped when it stops.
                    SafetyNet.getClient(this@MainActivity)
                            .verifyWithRecaptcha(PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("secure_cpt_key", ""))
                            .addOnSuccessListener(this@MainActivity, OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse> { response ->
                                if (response.tokenResult.isEmpty()) {
                                    adManager!!.loadInterstitial()
                                } else {
                                    verifyCaptchaRemote(response.tokenResult, terms)

                                }
                            })
                            .addOnFailureListener(this@MainActivity, OnFailureListener {
                                adManager!!.loadInterstitial()
                            })
                } else {
                    performSearch(terms)
                }

                // True marks the submit as handled so SearchView skips its default search action.
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle item selection
        when (item?.itemId) {
            R.id.menu_item_user_agreement -> openUserAgreement()
        }

        // Only the user agreement item is handled here; super still runs for every item.
        return super.onOptionsItemSelected(item)
    }

    private fun openUserAgreement() {
        val intent = Intent(this, UserAgreementActivity::class.java)
        // The "damain" extra is passed as true to UserAgreementActivity.
        intent.putExtra("damain", true)
        startActivity(intent)
    }

    private fun showProgress() {
        dismissProgress()
        try {
            // Indeterminate and cancelable, so the user can close it before the request ends.
            progressDialog = ProgressDialog.show(this, null, getString(R.string.loading_dot_dot_dot), true, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun dismissProgress() {
        try {
            // When no dialog was ever shown, the null assertion throws and is caught and printed;
            // the reference is not cleared afterwards.
            progressDialog!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun hasStoragePermission(): Boolean {
        val storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            // Request code 20 is what onRequestPermissionsResult matches; the answer arrives
            // asynchronously, so this returns false at once.
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    20)
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            20 -> {
                // grantResults can be empty when the request is interrupted; only the first entry
                // matters because a single permission was asked for.
                if (grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onDownload(selectedTrack!!)
                } else {
                    Toast.makeText(this, R.string.access_to_storage_necessary, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onDestroy() {
        if (adManager != null)
            adManager!!.destroy()
        super.onDestroy()
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment is attached for that position yet,
     * so each factory runs once per position per fragment manager.
     */
    class SectionsPagerAdapter(fm: FragmentManager, private val context: Context) : FragmentPagerAdapter(fm) {
        override fun getItem(i: Int): Fragment? {
            return when (i) {
                0 -> SearchFragment.newInstance()
                1 -> DownloadsFragment.FACTORY.create()
                else -> null
            }
        }

        /**
         * Two pages limit positions to 0 and 1, so the null branches are not reached through the
         * pager.
         */
        override fun getCount(): Int = 2

        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return context.getString(R.string.search_tab_title)
                1 -> return context.getString(R.string.download_tab_title)
            }
            return null
        }
    }

    /**
     * Highlights the search item with a transparent focal area and accent background; dismissing
     * or finishing it stores "showed", so later starts skip the tutorial and load an interstitial
     * instead.
     */
    private fun showTutorial() {
        MaterialTapTargetPrompt.Builder(this)
                .setTarget(R.id.search)
                .setFocalColour(resources.getColor(android.R.color.transparent))
                .setBackgroundColour(resources.getColor(R.color.colorAccent))
                .setPrimaryText("")
                .setPromptStateChangeListener(object : MaterialTapTargetPrompt.PromptStateChangeListener {
                    override fun onPromptStateChanged(prompt: MaterialTapTargetPrompt, state: Int) {
                        if (state == MaterialTapTargetPrompt.STATE_DISMISSED || state == MaterialTapTargetPrompt.STATE_FINISHED)
                            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putBoolean("showed", true).apply()
                    }
                })
                .show()
    }
}
