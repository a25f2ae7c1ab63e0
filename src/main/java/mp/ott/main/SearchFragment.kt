/*
 * Shows search results that arrive over EventBus as a TreeNode and opens an options dialog for the
 * tapped item. Results only arrive between onStart and onStop, because that is when the fragment
 * is registered. Each event replaces the header, the adapter and the click listener. Tapping an
 * item with no link first fetches its details over Volley and stores the returned link on it. Then
 * the item becomes the activity's selected track and the dialog opens. The host must be a
 * MainActivity whose application is a TheMainApplication, or the casts throw.
 */
package mp.ott.main

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import kotlinx.android.synthetic.main.fragment_for_search_layout.*
import mp.ott.a17.tree.TreeNode
import org.frontemusicv3.unimusic.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.net.URLEncoder

class SearchFragment: Fragment() {
    companion object {
        fun newInstance() = SearchFragment()
    }

    private var adapter: SearchResultAdapter? = null
    private var selectedItem: MediaItem? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_for_search_layout, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // While the list has no rows the placeholder shows in its place, and tapping it asks the
        // activity to expand the search.
        listview_search_results.emptyView = placeholder_text
        placeholder_text.setOnClickListener {
            (activity as MainActivity).expandSearch()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop keeps list updates to the time the fragment
        // is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(result: TreeNode) {
        textview_search_header.text = result.name
        // The adapter wraps the event's children list directly, so row positions match indexes
        // into result.children.
        adapter = SearchResultAdapter(context, android.R.layout.simple_list_item_2, result.children)
        listview_search_results.adapter = adapter
        // The listener captures this event's result, so the index i always refers to the list
        // currently shown.
        listview_search_results.setOnItemClickListener { adapterView, view, i, l ->
            selectedItem = result.children[i]
            // The detail reply belongs to this tap's item, even when another is tapped before it.
            val item = selectedItem!!
            // Without a link yet, the detail URL is requested first
            if (item.link == null) {
                // The acquire link is URL-encoded as UTF-8 and appended to the stored base, e.g.
                // "a b&c" becomes "a+b%26c".
                val url = PreferenceManager.getDefaultSharedPreferences(context).getString("get_detail_url", "") + URLEncoder.encode(item.acquireLink, "utf-8")
                // With a null JSON body, this Volley request is sent as a GET.
                val detailRequest = JsonObjectRequest(url, null, Response.Listener<JSONObject> {
                    // A reply that arrives after the fragment has left its activity is dropped.
                    if (!isAdded) return@Listener
                    try {
                        // A reply without a "link" key throws here, so the item's link stays null
                        // and the failure toast is shown instead.
                        val link = it!!.getString("link")
                        item.link = link
                        (activity as MainActivity).selectedTrack = item
                        ItemOptionsDialog.FACTORY.newInstance(item).show(fragmentManager, "item_options")
                    } catch (e: Exception) {
                        // Only parse failures reach this toast, because network errors go to
                        // SilentErrorListener and show nothing.
                        Toast.makeText(context, getString(R.string.song_na), Toast.LENGTH_SHORT).show()
                    }
                }, SilentErrorListener)

                (activity.application as TheMainApplication).getRequestQueue().add(detailRequest)
            } else {
                (activity as MainActivity).selectedTrack = item
                // Items that already have a link skip the request and open the dialog at once.
                ItemOptionsDialog.FACTORY.newInstance(item).show(fragmentManager, "item_options")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class SearchResultAdapter(context: Context, res: Int, val items: ArrayList<MediaItem>) :
            ArrayAdapter<MediaItem>(context, res, items) {
        /**
         * The count is read from the same list getView indexes, so both stay in step with
         * result.children.
         */
        override fun getCount(): Int {
            return items.size
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            var v = view
            // A recycled row view is reused, and a new one is inflated only when none is passed
            // in.
            if (v == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = inflater.inflate(android.R.layout.simple_list_item_2, null)
            }
            val item = items[position]
            if (item != null) {
                val lineOne = v!!.findViewById<TextView>(android.R.id.text1)
                lineOne.setTextAppearance(context, android.R.style.TextAppearance_Medium)

                val lineTwo = v.findViewById<TextView>(android.R.id.text2)
                // The padding is in pixels: 6 above and 6 below the second line.
                lineTwo.setPadding(0, 6, 0, 6)
                lineTwo.setTextAppearance(context, android.R.style.TextAppearance_Small)

                lineOne.text = item.title
                // The second line shows the item's play link rather than a subtitle.
                lineTwo.text = item.playLink
            }
            return v!!
        }
    }
}
