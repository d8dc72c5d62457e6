/*
 * A stateless singleton dialog button handler that simply closes whichever dialog was clicked.
 */
package com.gardaria.gourmia.ui.main.devices.coffee

import android.content.DialogInterface

internal object DismissDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}
