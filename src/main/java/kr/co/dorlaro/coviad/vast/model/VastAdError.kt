/*
 * Mutable error code and message; VastAd prints its full fields only when errorCode equals "E000".
 */
package kr.co.dorlaro.coviad.vast.model

data class VastAdError(
    var errorCode: String,
    var errorMessage: String
)
