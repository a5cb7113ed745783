/*
 * Orders capture formats by a wrapped comparator, and falls back to ascending height only when
 * that comparator reports a tie.
 */
package com.allerix.sellycloudsdk

import kotlin.comparisons.compareValues

import org.webrtc.CameraEnumerationAndroid

private class WidthThenHeightComparator(
    private val previous: Comparator<CameraEnumerationAndroid.CaptureFormat>
) : Comparator<CameraEnumerationAndroid.CaptureFormat> {
    override fun compare(
        a: CameraEnumerationAndroid.CaptureFormat,
        b: CameraEnumerationAndroid.CaptureFormat
    ): Int {
        val previousCompare = previous.compare(a, b)
        // A nonzero result decides the order. For example, if previous compares widths, 640 versus
        // 1280 returns before height is checked.
        if (previousCompare != 0) {
            return previousCompare
        }
        return compareValues(a.height, b.height)
    }
}
