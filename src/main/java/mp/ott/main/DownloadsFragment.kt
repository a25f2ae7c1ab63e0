/*
 * Lists stored download results and opens an options dialog for the row that is tapped. reloadList
 * reads the results through Ser.deserializeResults, builds a new DownloadsAdapter over them and
 * sets it on the list each time. The adapter renders each result's title on the first line and its
 * artist and age on the second.
 */
package mp.ott.main

import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import mp.ott.a17.tree.Placeholder
import org.frontemusicv3.unimusic.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Lists stored download results and reloads them on onResume() and whenever a Placeholder event arrives.
 */
class DownloadsFragment : android.support.v4.app.Fragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with no parent, so no layout params come from a container.
        return inflater!!.inflate(R.layout.fragment_for_downloads_layout, null)
    }

    override fun onResume() {
        super.onResume()
        reloadList()
    }

    /**
     * Needs the fragment's view: onResume and the event callback both run after onCreateView.
     */
    fun reloadList() {
        val context = context
        val results = Ser.deserializeResults(context)
        val adapter = DownloadsAdapter(context, android.R.layout.simple_list_item_2, results)
        view!!.findViewById<ListView>(R.id.listview_downloads_results).adapter = adapter
        view!!.findViewById<ListView>(R.id.listview_downloads_results)
            .onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // Reads the stored results again and takes the i-th entry, relying on the same
                // order as the list the adapter shows.
                val result = Ser.deserializeResults(context)[i]
                val dialog = DownloadOptionsDialog.newInstance(result)
                dialog.show(fragmentManager, "download_options")
            }
        }
    }

    class DownloadsAdapter(context: Context, textViewResourceId: Int, private val objects: ArrayList<DownloadResult>) :
            ArrayAdapter<DownloadResult>(
                    context, textViewResourceId, objects) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            // Reuses a recycled row when the list passes one in; otherwise inflates the platform's
            // two-line layout.
            if (v == null) {
                val inflater = context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = inflater.inflate(android.R.layout.simple_list_item_2, null)
            }
            val lineOne = v!!.findViewById<TextView>(android.R.id.text1)
            val lineTwo = v.findViewById<TextView>(android.R.id.text2)
            // Styles are applied on every call, so recycled rows look the same as new ones.
            lineOne.setTextAppearance(context, android.R.style.TextAppearance_Medium)
            lineTwo.setPadding(0, 6, 0, 6)
            lineTwo.setTextAppearance(context, android.R.style.TextAppearance_Small)
            val result: DownloadResult? = objects[position]
            if (result != null) {
                lineOne.text = result.title
                // The timestamp must be non-null. Example: a timestamp 120000 ms before now gives
                // the artist, a newline, then "2 minutes ago".
                lineTwo.text = result.artist + "\n" + DateUtils.getRelativeTimeSpanString(result.timestamp!!, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS)
            }
            return v
        }

        override fun getCount(): Int {
            return objects.size
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Placeholder) {
        reloadList()
    }

    override fun onStart() {
        super.onStart()
        // Registered here and unregistered in onStop(), so events only reach the fragment between those
        // two calls.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    companion object FACTORY {

        fun create(): DownloadsFragment {
            return DownloadsFragment()
        }
    }
}
