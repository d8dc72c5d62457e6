package com.gardaria.gourmia.ui.main.devices.coffee

import android.content.DialogInterface

internal object CoffeeMainFragmentShowBrewWarningClosure2 : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}
