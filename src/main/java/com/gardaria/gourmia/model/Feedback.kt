/*
 * Holds a feedback report that Gson writes under the snake_case keys set by SerializedName. Every
 * field is nullable and starts as null, and by default Gson leaves null fields out of its output.
 */
package com.gardaria.gourmia.model

import com.google.gson.annotations.SerializedName

open class Feedback {

    @SerializedName("app_ver")
    var appVer: String? = null

    @SerializedName("os_ver")
    var osVer: String? = null

    @SerializedName("phone_model")
    var phoneModel: String? = null

    @SerializedName("phone_id")
    var phoneId: String? = null

    @SerializedName("phone_wifi")
    var phoneWifi: String? = null

    @SerializedName("text")
    var text: String? = null

    @SerializedName("email")
    var email: String? = null

    @SerializedName("token")
    var token: String? = null

    @SerializedName("platform")
    var platform: String? = null

    /**
     * Prints six of the fields, one per line; phone id, wifi and platform are not included.
     */
    override fun toString(): String {
        return "Feedback = app_ver: $appVer\nos_ver: $osVer\nphone_model: $phoneModel\ntext: $text\nemail: $email\ntoken: $token\n"
    }

}
