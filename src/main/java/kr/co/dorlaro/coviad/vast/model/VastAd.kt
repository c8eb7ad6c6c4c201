package kr.co.dorlaro.coviad.vast.model

class VastAd {
    /*VAST  */
    var adId: String = ""                    // Wrapper 태그의 AdId
    var adSystem: String = ""
    var adTitle: String = ""
    var description: String = ""
    /**
     * Default creative has an empty list ready under imp, start and qtr1 to qtr4, so those keys
     * are present before any tracking URL is added.
     */
    var creative: Creative = Creative(
        creativeId = 0,
        duration = 0,
        trackEvents = mutableMapOf(
            "imp" to mutableListOf(),
            "start" to mutableListOf(),
            "qtr1" to mutableListOf(),
            "qtr2" to mutableListOf(),
            "qtr3" to mutableListOf(),
            "qtr4" to mutableListOf()
        ),
        videoClicks = VideoClicks(
            clickThrough = "",
            clickTracking = mutableListOf()
        ),
        mediaFile = MediaFile(
            delivery = "",
            type = "",
            width = 0,
            height = 0,
            url = ""
        )
    )

    /*자체 확장  */
    var nativeItem: NativeItem = NativeItem("", "", "", "", "", "", "", "", "", "", "", "")   // 자체 확장 : 네이티브 렌더 광고 객체
    var playTypeAtpUrl: String = ""                        // 자체 확장 : 자동재생일 경우에 보이기 시작할때 보내는 url
    var playTypeCtpUrl: String = ""                        // 자체 확장 : 자동재생일 경우 광고가 가려질 경우 보내는 url
    /**
     * A percentage; the default of 100 means the ad must be fully visible.
     */
    var viewableRate: Int = 100                            // 자체 확장 : 자동재생일 경우 %단위가 넘어야 보이기 시작할때 보내는 url를 보낼 위치 설정
    var videoAspectRatio: String = "16:9"                  // 자체 확장 : 동영상 화면 비율

    /* verification */
    var verification: Verification = Verification(
        vendor = "",
        apiFramework = "",
        browserOptional = "",
        javascriptResourceUrl = "",
        verificationParameters = ""
    )

    /* adError */
    var adError: VastAdError = VastAdError(errorCode = "", errorMessage = "")

    /*Viewability*/
    var vendor : Vendor = Vendor(name = "", role = "", body = "")

    // VAST 를 파싱하지 못하였을 경우에는 adError를 확인하여야 한다.
    override fun toString(): String {
        // Only the code "E000" prints every field. Any other code, including the default empty
        // one, prints just the error code and message.
        if(adError.errorCode == "E000") {
            return """
VastAd {
    adId = $adId
    adSystem = $adSystem
    adTitle = $adTitle
    description = $description
    creative = $creative
    nativeItem = $nativeItem
    playTypeAtpUrl = $playTypeAtpUrl
    playTypeCtpUrl = $playTypeCtpUrl
    viewableRate = $viewableRate
    videoAspectRatio = $videoAspectRatio
    errorCode = ${adError.errorCode}
    errorMessage = ${adError.errorMessage}
}
            """.trimIndent()
        }

        return """
VastAd {
    errorCode = ${adError.errorCode}
    errorMessage = ${adError.errorMessage}
}
            """.trimIndent()
    }

    /**
     * Sets sendCount to 0 on every tracking in every event list; the keys and URLs stay as they
     * are.
     */
    fun initTrackingEventsSendCount() {
        creative.trackEvents.values.forEach { trackings ->
            trackings.forEach { tracking ->
                tracking.sendCount = 0
            }
        }
    }
}
