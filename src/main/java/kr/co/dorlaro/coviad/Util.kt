/*
 * Holds a stateless helper that turns "HH:MM:SS" time strings, as used in VAST Duration and offset
 * values, into whole seconds.
 */
package kr.co.dorlaro.coviad

class Util {
    companion object {
        // Converts "HH:MM:SS" to total seconds, or -1 if the format is invalid.
        fun timeFormatToSeconds(format: String): Int {
            if (format.isBlank()) {
                return -1
            }

            val times = format.split(":")
            if (times.size != 3) {
                return -1
            }

            val hours = times[0].toIntOrNull() ?: return -1
            val minutes = times[1].toIntOrNull() ?: return -1
            val seconds = times[2].toIntOrNull() ?: return -1

            // For example, "00:00:15" gives 15 and "01:02:03" gives 3723. The fields are not
            // range-checked, so "00:75:00" gives 4500, and a padded field like " 15" fails
            // toIntOrNull and gives -1.
            return ((hours * 3600) + (minutes * 60) + seconds)
        }
    }
}
