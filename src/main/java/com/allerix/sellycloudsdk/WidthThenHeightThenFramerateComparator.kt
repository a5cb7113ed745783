/*
 * Orders capture formats by a wrapped comparator and breaks its ties by ascending maximum
 * framerate; the minimum framerate is never compared.
 */
package com.allerix.sellycloudsdk

import kotlin.comparisons.compareValues

import org.webrtc.CameraEnumerationAndroid

private class WidthThenHeightThenFramerateComparator(
    private val previous: Comparator<CameraEnumerationAndroid.CaptureFormat>
) : Comparator<CameraEnumerationAndroid.CaptureFormat> {
    override fun compare(
        a: CameraEnumerationAndroid.CaptureFormat,
        b: CameraEnumerationAndroid.CaptureFormat
    ): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        // Only the range's max counts, so two ranges with different minimums but the same max of
        // 30 compare equal.
        return compareValues(a.framerate.max, b.framerate.max)
    }
}
