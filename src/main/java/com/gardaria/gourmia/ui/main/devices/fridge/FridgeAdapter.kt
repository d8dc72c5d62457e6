/*
 * Binds FridgeItem entries to item_fridge rows in a RecyclerView, showing each item's ingredient
 * text. The constructor copies the given list into a private mutable list, so later changes to the
 * caller's list do not reach the adapter. Each view holder remembers the item it last bound.
 */
package com.gardaria.gourmia.ui.main.devices.fridge

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.gardaria.gourmia.R

class FridgeAdapter(items: List<FridgeItem>) : RecyclerView.Adapter<FridgeAdapter.FridgeItemViewHolder>() {

    private val mItems: MutableList<FridgeItem> = items.toMutableList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FridgeItemViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_fridge, parent, false)
        val holder = FridgeItemViewHolder(v)

        v.setOnClickListener { _ ->
        }
        return holder
    }

    override fun onBindViewHolder(holder: FridgeItemViewHolder, position: Int) {
        holder.bindItem(mItems[position])
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    /**
     * Indexes the list directly, so an out-of-range position throws IndexOutOfBoundsException and
     * null is never returned.
     */
    fun getItem(position: Int): FridgeItem? {
        return mItems[position]
    }

    inner class FridgeItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var item: FridgeItem? = null
        /**
         * Looked up once when the holder is created; it stays null if the layout has no such view,
         * and bindItem then skips setting the text.
         */
        var title: TextView? = itemView.findViewById(R.id.tv_ingredient_name)

        fun bindItem(item: FridgeItem) {
            this.item = item
            title?.text = item.ingredient
        }
    }
}
