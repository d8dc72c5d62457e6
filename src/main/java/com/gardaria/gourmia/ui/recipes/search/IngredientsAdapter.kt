/*
 * Backs an autocomplete ingredient field, keeping the full list in listItems but showing only the
 * current matches held in suggestions. Typing runs CustomFilter.performFiltering on a worker
 * thread to collect matches, then publishResults on the main thread swaps in the new suggestions
 * and notifies the widget. Until a filter has published, the count is 0, so no rows appear. When a
 * row is picked, convertResultToString gives the ingredient name that goes into the text field.
 */
package com.gardaria.gourmia.ui.recipes.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import com.gardaria.gourmia.R
import com.gardaria.gourmia.ui.recipes.models.Ingredient

import java.util.ArrayList

class IngredientsAdapter(
	context: Context,
	var resource: Int = R.layout.recipe_ingredient_item,
	list: List<Ingredient>
) : ArrayAdapter<Ingredient>(
	context, resource, list
), Filterable {

	var listItems: List<Ingredient> = list
	var layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
	/**
	 * setFilter can replace this instance, and getFilter hands out whichever one is current.
	 */
	private var filter = CustomFilter()
	var suggestions = ArrayList<Ingredient>()


	fun setFilter(filter: CustomFilter) {
		this.filter = filter
	}

	override fun getFilter(): CustomFilter {
		return filter
	}

	/**
	 * Count and items come from suggestions, not from the list given to the superclass.
	 */
	override fun getCount(): Int {
		return suggestions.size
	}

	override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	override fun getItem(position: Int): Ingredient? {
		return suggestions[position]
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {

		var convertView = convertView
		val ingredient = getItem(position)
		val viewHolder: ViewHolder
		if (convertView == null) {
			convertView = layoutInflater.inflate(resource, null)
			viewHolder = ViewHolder()
			viewHolder.name = convertView!!.findViewById(R.id.tv_ingredient_name)
			convertView.tag = viewHolder

		} else {
			viewHolder = convertView.tag as ViewHolder
		}
		viewHolder.name?.setText(ingredient?.ingredientName)
		return convertView
	}

	class ViewHolder {

		var name: TextView? = null
	}

	inner class CustomFilter : Filter() {

		/**
		 * Picking a row puts the ingredient's name into the field; anything other than an
		 * Ingredient throws here.
		 */
		override fun convertResultToString(resultValue: Any?): CharSequence {
			val ingredient = (resultValue as Ingredient)
			return ingredient.ingredientName

		}

		override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
			val count = results?.count
			if (count != null) {
				// The shown suggestions change here, on the main thread, where the list reads them
				@Suppress("UNCHECKED_CAST")
				suggestions = results?.values as ArrayList<Ingredient>
				// Matches refresh the drop-down, while an empty result invalidates the data set so
				// the old rows go away.
				if (count > 0) {
					notifyDataSetChanged()
				} else {
					notifyDataSetInvalidated()
				}
			} else {
				// Absent results throw rather than leave stale suggestions on screen.
				throw NullPointerException()
			}

		}

		override fun performFiltering(constraint: CharSequence?): FilterResults {

			// Runs on a worker thread: the matches go into a list of their own
			val found = ArrayList<Ingredient>()
			// A null constraint gives an empty result; otherwise matching is a case-insensitive
			// substring test, so "tom" keeps "Tomato" and "Green Tomato" in their list order.
			if (constraint != null) {
				val indices = mutableListOf<Int>()
				for (i in 0 until listItems.size) {
					val name = listItems[i].ingredientName.toLowerCase()
					if (name.contains(constraint, ignoreCase = true)) {
						indices.add(i)
					}
				}
				for (next in indices){
					found.add(listItems[next])
				}
			}
			val results = FilterResults()
			results.values = found
			results.count = found.size
			return results
		}
	}
}
