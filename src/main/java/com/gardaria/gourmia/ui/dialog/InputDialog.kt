/*
 * Builds an alert dialog whose body is an inflated text input layout, and lets callers set, read
 * and select the text of the edit field inside it.
 */
package com.gardaria.gourmia.ui.dialog

import android.app.AlertDialog
import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.view.LayoutInflater
import android.widget.EditText

import com.gardaria.gourmia.R

class InputDialog(context: Context) : AlertDialog.Builder(context) {
    /**
     * findViewById can return null, so each accessor uses a safe call: the setters then do nothing
     * and getText returns null.
     */
    private val mEditText: EditText?

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val editTextLayout = inflater.inflate(R.layout.dialog_input_text, null) as TextInputLayout
        mEditText = editTextLayout.findViewById(R.id.input)
        setView(editTextLayout)
    }

    fun setText(text: String) {
        mEditText?.setText(text)
    }

    fun getText(): Editable? {
        return mEditText?.text
    }

    fun setSelection(index: Int) {
        mEditText?.setSelection(index)
    }
}
