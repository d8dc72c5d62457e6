package com.gardaria.gourmia

import com.gardaria.gourmia.service.MqttTransport
import com.gardaria.syncleolib.udp.api.discovery.DiscoveryManager
import com.gardaria.syncleosdk.SyncleoSDK
import com.gardaria.syncleolib.udp.model.DeviceVendor
import com.gardaria.syncleolib.udp.model.Magics
import com.gardaria.syncleolib.utils.ByteUtils
import galbetia.matrix.local.MatrixLocal

/**
 * The app's fixed settings. The account pools, the app client, the MQTT login, the matrix domain
 * and the discovery magics are placeholders of the right shape. The MQTT host is the broker
 * MqttTransport names.
 */
object Config {
    // mqttBase is one \w+ segment: DeviceManager strips "<base>/<type>/<token>/" with ([\w]+\/){3}.
    val gormiaVendor = DeviceVendor("Gourmia",
            Magics(ByteUtils.hexToBytes("A0A1A2A3A4A5A6A7A8A9AAABACADAEAF"), ByteUtils.hexToBytes("B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF")),
            MqttTransport.BROKER_URI, "gourmia")

    val MQTT_LOGIN = "mqtt-user"
    val MQTT_PASSWORD = "mqtt-password"

    // Password of the appliance's own hotspot (ConfiguratorActivity tells the user it is 12345678).
    val defaultPassword = "12345678"

    val gourniaVendorName = "gourmia"
    val authClientId = "xxxxxxxxxxxxxxxxxxxxxxxxxx"
    val authClientSecret = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"
    val gourniaIdentityPool = "eu-west-1:00000000-0000-0000-0000-000000000000"
    val gourniaUserPool = "eu-west-1_xxxxxxxxx"

    val MAJOR_DOMAIN_ID = 1L

    // Where the servers and appliances are reached. Each keeps the address the code names as its
    // default; a run on this machine (the start command, the tests) points them at 127.0.0.1.
    var recipesUrl = "http://api.example/recipes"
    var imageUploadUrl = "https://api.example/images/upload"
    var firmwareUrl = "http://api.example/firmware/"
    // The page SubscriptionService polls to tell it is online (ReactiveNetwork's own default).
    var internetCheckUrl = "http://clients3.google.com/generate_204"
    var mqttBroker: String
        get() = gormiaVendor.mqttHost
        set(value) { gormiaVendor.mqttHost = value }
    // null: the account service's own hosts.
    var cloudUrl: String?
        get() = SyncleoSDK.baseUrl
        set(value) { SyncleoSDK.baseUrl = value }
    // null: the Wi-Fi network's broadcast address. Also the galbetia LAN search's address.
    var broadcastAddress: String?
        get() = DiscoveryManager.BROADCAST_ADDRESS
        set(value) {
            DiscoveryManager.BROADCAST_ADDRESS = value
            MatrixLocal.broadcastAddress = value ?: "255.255.255.255"
        }
    var discoveryPort: Int
        get() = DiscoveryManager.PORT
        set(value) { DiscoveryManager.PORT = value }
}
