package com.media.systemadsolution.net

/**
 * desc: 广告服务器地址
 * @property mode 服务器标识
 * @property url 提供给 retrofit 的url [ServiceCreator.serviceConfigApiUrl]
 */
enum class ServerAddress(val mode: String, val url: String) {
    DEV("test", "https://beta-api.example"),
    PRE("prepare", "https://uat-api.example"),
    REL("formal", "https://api.example");


    companion object {
        /**
         * Needs an exact string match. Any other value, blank included, falls back to REL.
         */
        fun fromUrl(url: String): ServerAddress {
            return entries.find { it.url == url } ?: REL
        }
    }

}
