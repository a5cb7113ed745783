/*
 * Orders WebRTC camera capture formats by ascending width alone, so formats of equal width compare
 * as equal (zero).
 */
package com.allerix.sellycloudsdk

import kotlin.comparisons.compareValues

import org.webrtc.CameraEnumerationAndroid

private class WidthComparator : Comparator<CameraEnumerationAndroid.CaptureFormat> {
    override fun compare(
        a: CameraEnumerationAndroid.CaptureFormat,
        b: CameraEnumerationAndroid.CaptureFormat
    ): Int = compareValues(a.width, b.width)
}
