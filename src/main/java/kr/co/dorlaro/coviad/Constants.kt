/*
 * Compile-time constants: separate dev and prod endpoints for VAST ads and for their config, plus
 * a config version number and a partner name.
 */
package kr.co.dorlaro.coviad

class Constants {
    companion object {
        const val COVI_VAST_DEV_URL = "https://vast-beta.example/vast/vast.ad"
        const val COVI_VAST_PROD_URL = "https://vast.example/vast/vast.ad"

        const val COVI_VAST_CONFIG_DEV_URL =
            "https://vast-beta.example/vast-cfg/config.ad"
        const val COVI_VAST_CONFIG_PROD_URL = "https://vast-cfg.example/vast/config.ad"
        const val COVI_VAST_CONFIG_VERSION = 2
        const val IAB_PARTNER_NAME = "Covi"
    }
}
