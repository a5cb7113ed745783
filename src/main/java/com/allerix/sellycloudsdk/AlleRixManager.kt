package com.allerix.sellycloudsdk

import android.content.Context

/**
 * Global SDK configuration. Blank by default, so stream-id based calls refuse until [init].
 */
data class AlleRixConfig(
    val vhost: String = "",
    val appName: String = "",
    val appId: String = "",
    val defaultLiveMode: SellyLiveMode = SellyLiveMode.RTMP
)

object AlleRixManager {
    @Volatile
    private var config = AlleRixConfig()

    fun init(context: Context, config: AlleRixConfig) {
        this.config = config
        NetworkStateManager.getInstance().start(context.applicationContext)
    }

    fun getConfig(): AlleRixConfig = config
}
