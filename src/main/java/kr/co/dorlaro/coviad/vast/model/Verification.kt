package kr.co.dorlaro.coviad.vast.model

/**
 * VastAd starts with every field empty; all fields are mutable strings.
 */
data class Verification(
    var vendor : String,                      // Viewability 기능에서 전달받는 vendor값, Wrapper -> InLine으로 전달한다.
    var apiFramework : String,                // OMID
    var browserOptional : String,
    var javascriptResourceUrl : String,
    var verificationParameters : String
)
