/*
 * Holds one creative's fields, and trackEvents groups Tracking lists under string keys.
 */
package kr.co.dorlaro.coviad.vast.model

data class Creative(
    var creativeId: Int,
    var duration: Int,
    var trackEvents: MutableMap<String, MutableList<Tracking>>,
    var videoClicks: VideoClicks,
    var mediaFile: MediaFile
)
