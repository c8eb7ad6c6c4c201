package kr.co.dorlaro.coviad

/**
 * The way in for an app: checks the config before any request is made.
 */
object CoviAd {
    fun createNativeAd(coviConfig: CoviConfig): CoviNativeAd {
        if (!coviConfig.allSatisfy()) throw CoviException("config에 필요한 값이 설정되지 않았습니다.")
        return CoviNativeAd(coviConfig)
    }
}
