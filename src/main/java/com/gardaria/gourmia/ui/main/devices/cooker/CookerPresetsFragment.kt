/*
 * Shows the cooker's time and temperature presets in a full-screen dialog that has no frame.
 * onCreateDialog and onCreate set up the borderless dialog and its theme. onViewCreated then reads
 * the presets.json asset through loadJSONFromAsset and parses it. Each top-level entry becomes a
 * Genre whose rows form one flat list: each section has a header row, followed by a title row and
 * a value row for every preset. The genres are handed to GenreAdapter in the rv_presets
 * RecyclerView.
 */
package com.gardaria.gourmia.ui.main.devices.cooker

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import com.gardaria.gourmia.R
import com.gardaria.gourmia.ui.main.devices.adapters.GenreAdapter
import com.gardaria.gourmia.ui.main.devices.model.Artist
import com.gardaria.gourmia.ui.main.devices.model.Genre
import java.io.IOException
import java.nio.charset.Charset
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONException

class CookerPresetsFragment : DialogFragment() {

    var presetsView: RecyclerView? = null

    /**
     * Builds a title-less dialog whose content is an empty match-parent RelativeLayout; a
     * transparent window background and a full-screen window size remove the default dialog frame
     * so the inflated layout fills the display.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layout = RelativeLayout(activity)
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout.layoutParams = params

        // The fragment must be attached here; the !! throws otherwise.
        val dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)

        val window = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style only applies to the dialog if it is set here, before onCreateDialog runs.
        setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_cooker_presets, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.title = getString(R.string.action_time_temp)
        toolbar?.setNavigationIcon(R.drawable.ic_close_white_24dp)
        toolbar?.setNavigationOnClickListener { dismiss() }

        // An empty or malformed asset makes parsing throw JSONException; genres then keeps only
        // the groups completed before the failure, so the list may be empty.
        val genres = ArrayList<Genre>()
        try {
            val mainObj = JSONArray(loadJSONFromAsset())
            for (j in 0 until mainObj.length()) {
                val genre = mainObj.getJSONObject(j)
                // get throws JSONException when the key is missing, while as? yields null when the
                // field is present but not a string.
                val title = genre.get("title") as? String
                val sections = genre.getJSONArray("sections")
                val artists = ArrayList<Artist>()

                for (i in 0 until sections.length()) {
                    val section = sections.getJSONObject(i)
                    val section_title = section.get("title") as? String
                    val values = section.getJSONArray("values")

                    // A section adds one header row plus two rows per value, e.g. a section with 3
                    // values adds 1 + 3 * 2 = 7 rows.
                    artists.add(Artist(section_title, isSection = true))

                    for (k in 0 until values.length()) {
                        val item = values.getJSONObject(k)
                        val preset = item.get("title") as? String
                        val value = item.get("value") as? String

                        // The title and value go in as separate non-header rows, title first, so
                        // they sit next to each other in the adapter's list.
                        artists.add(Artist(preset, false))
                        artists.add(Artist(value, false))
                    }
                }
                genres.add(Genre(title, artists))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        presetsView = view.findViewById(R.id.rv_presets)
        val layoutManager = LinearLayoutManager(activity)
        val genreAdapter = GenreAdapter(genres)
        presetsView?.layoutManager = layoutManager
        presetsView?.adapter = genreAdapter
    }

    /**
     * Reads the whole presets.json asset as UTF-8, sizing the buffer from available(); on
     * IOException it returns an empty string, which makes the JSONArray constructor in
     * onViewCreated throw and leaves the list empty.
     */
    private fun loadJSONFromAsset(): String {
        var json = ""
        try {
            val manager = activity!!.assets
            val inputStream = manager.open("presets.json")
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            json = String(buffer, Charset.forName("UTF-8"))
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        return json
    }

    companion object {
        fun newInstance(): CookerPresetsFragment {
            return CookerPresetsFragment()
        }
    }
}
