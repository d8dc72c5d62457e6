package com.gardaria.gourmia.api

import com.gardaria.gourmia.Config
import com.gardaria.gourmia.utils.Promise
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The firmware server. GET <server>/last?type=<device type> answers the newest firmware of that
 * type as JSON {"version": "major.minor", "path": "<archive>"}; the path, absolute or relative to
 * the server, is the zip archive that holds the .bin. Config.firmwareUrl, the server's address, is a
 * placeholder in the style of RecipesApiClient's.
 */
class GourmiaApiService {

    companion object {
        private val SERVER_URL get() = Config.firmwareUrl

        private val instance = GourmiaApiService()

        fun getInstance() = instance
    }

    private val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

    private fun get(url: HttpUrl, callback: Callback) {
        client.newCall(Request.Builder().url(url).build()).enqueue(callback)
    }

    fun getLastFirmwareVersionForDevice(deviceType: Int, callback: Callback) {
        get(HttpUrl.get(SERVER_URL).newBuilder("last")!!.addQueryParameter("type", deviceType.toString()).build(), callback)
    }

    fun getFirmwareArchive(path: String, callback: Callback) {
        get(HttpUrl.get(SERVER_URL).resolve(path)!!, callback)
    }

    /**
     * Resolves with a HashMap of device type to the newest "major.minor" of each given type; a type
     * the server has no version for is left out. Rejects with the IOException of a failed request.
     */
    fun getLastFirmwareVersions(deviceTypes: Collection<Int>): Promise {
        val p = Promise()
        val versions = HashMap<Int, String>()
        var left = deviceTypes.size
        if (left == 0) p.resolve(versions)
        for (type in deviceTypes) {
            getLastFirmwareVersionForDevice(type, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    p.reject(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    val version = if (response.isSuccessful) JSONObject(response.body()!!.string()).optString("version") else ""
                    synchronized(versions) {
                        if (version.isNotEmpty()) versions[type] = version
                        if (--left == 0) p.resolve(versions)
                    }
                }
            })
        }
        return p
    }
}
