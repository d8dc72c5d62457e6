/*
 * Supplies Category rows to a spinner-style widget, drawing both the closed view and the drop-down
 * rows from listItems with one layout. Each new row caches its name TextView in a ViewHolder kept
 * as the view's tag, so a recycled row skips the lookup and only has its text reset to the
 * category name.
 */
package com.gardaria.gourmia.ui.recipes.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.gardaria.gourmia.R
import com.gardaria.gourmia.ui.recipes.models.Category

import java.util.ArrayList

class CategoriesAdapter(
	context: Context,
	var resource: Int = R.layout.recipe_ingredient_item,
	list: List<Category>?
) : ArrayAdapter<Category>(
	context, resource, R.id.tv_ingredient_name, list
) {

	/**
	 * A null list becomes an empty one, so getCount returns 0 instead of failing.
	 */
	var listItems: List<Category> = list ?: ArrayList()

	var layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

	override fun getCount(): Int {
		return listItems.size
	}

	/**
	 * Ids are just positions, and getItem indexes listItems directly, so a position outside 0
	 * until getCount throws.
	 */
	override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	override fun getItem(position: Int): Category? {
		return listItems[position]
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {

		var convertView = convertView
		val category = getItem(position)
		val viewHolder: ViewHolder
		if (convertView == null) {
			convertView = layoutInflater.inflate(resource, null)
			viewHolder = ViewHolder()
			viewHolder.name = convertView!!.findViewById(R.id.tv_ingredient_name)
			convertView.tag = viewHolder

		} else {
			// Reused views carry the ViewHolder stored at inflation; a view without one would fail
			// this cast.
			viewHolder = convertView.tag as ViewHolder
		}
		viewHolder.name?.setText(category?.categoryName)
		return convertView
	}

	/**
	 * Drop-down rows use the same layout and binding as getView.
	 */
	override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View? {
		var convertView = convertView
		val category = getItem(position)
		val viewHolder: ViewHolder
		if (convertView == null) {
			convertView = layoutInflater.inflate(resource, null)
			viewHolder = ViewHolder()
			viewHolder.name = convertView!!.findViewById(R.id.tv_ingredient_name)
			convertView.tag = viewHolder

		} else {
			viewHolder = convertView.tag as ViewHolder
		}
		viewHolder.name?.setText(category?.categoryName)
		return convertView
	}

	class ViewHolder {

		var name: TextView? = null
	}

}
