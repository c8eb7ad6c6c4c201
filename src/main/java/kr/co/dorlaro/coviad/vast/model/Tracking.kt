/*
 * Mutable record of one event's offset, url and integer sendCount.
 */
package kr.co.dorlaro.coviad.vast.model

data class Tracking(
    var event: String,
    var offset: Double,
    var url: String,
    var sendCount: Int
)
