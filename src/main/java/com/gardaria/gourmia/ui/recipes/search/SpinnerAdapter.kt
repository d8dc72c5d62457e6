/*
 * Supplies an Android adapter view with a list of strings, showing each one as the text of an
 * inflated row layout.
 */
package com.gardaria.gourmia.ui.recipes.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.gardaria.gourmia.R

class SpinnerAdapter (context: Context, private var items: List<String>) : BaseAdapter() {
    private val mInflater: LayoutInflater
    /**
     * Swaps the list that count, item and row lookups all read from.
     */
    fun setItems(items: List<String>) {
        this.items = items
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * Ids are simply positions, so an item's id changes whenever the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        // Reuses the recycled row when one is passed, otherwise inflates a fresh row without
        // attaching it to the parent.
        val row = convertView ?: mInflater.inflate(R.layout.layout_spinner_row, null)
        val spinView = row.findViewById<TextView>(R.id.spinner_value)
        spinView.text = items[position]
        return row
    }

    /**
     * The inflater is taken once from the constructor's context and reused for every row.
     */
    init {
        mInflater = LayoutInflater.from(context)
    }
}
