/*
 * A shared no-op listener for places that need one but should ignore toggles.
 */
package com.gardaria.gourmia.ui.main.devices.coffee

import android.widget.CompoundButton

internal object IgnoreCheckedChangeListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // intentionally ignores check changes
    }
}
