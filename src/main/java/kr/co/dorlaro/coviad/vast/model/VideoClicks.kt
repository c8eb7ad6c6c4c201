package kr.co.dorlaro.coviad.vast.model

/**
 * clickTracking is mutable, so click-tracking URLs can be appended after creation.
 */
data class VideoClicks(
    var clickThrough: String,                 // 클릭 시 이동할 랜딩페이지 URL
    var clickTracking: MutableList<String>    // 클릭 시 발생 추적 토큰 URL
)
