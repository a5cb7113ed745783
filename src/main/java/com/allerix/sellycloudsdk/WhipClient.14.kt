package com.allerix.sellycloudsdk

// Nested types that group video processors and frame observers, and the sealed
// result types returned for WHIP SDP exchanges.
class WhipClient {
    /**
     * Empty-list defaults make a no-argument instance report isEmpty as true.
     */
    private data class VideoProcessingGlCallbackTargets(
        val processors: List<VideoProcessor> = emptyList(),
        val observers: List<VideoFrameObserver> = emptyList()
    ) {
        val isEmpty: Boolean
            get() = processors.isEmpty() && observers.isEmpty()
    }

    private data class VideoProcessingPipeline(
        val textureProcessors: List<VideoProcessor> = emptyList(),
        val cpuProcessors: List<VideoProcessor> = emptyList(),
        val textureObservers: List<VideoFrameObserver> = emptyList(),
        val cpuObservers: List<VideoFrameObserver> = emptyList()
    ) {
        /**
         * True only when all four lists are empty; any single entry makes the pipeline non-empty.
         */
        val isEmpty: Boolean
            get() = textureProcessors.isEmpty() &&
                cpuProcessors.isEmpty() &&
                textureObservers.isEmpty() &&
                cpuObservers.isEmpty()
    }

    /**
     * Sealed, so an exhaustive when over the result must cover success and both failure kinds;
     * cause defaults to null.
     */
    private sealed interface WhipSdpResult {
        data class Success(val answerSdp: String) : WhipSdpResult
        data class TransientFailure(
            val detail: String,
            val cause: Exception? = null
        ) : WhipSdpResult

        data class FatalFailure(
            val detail: String,
            val cause: Exception? = null
        ) : WhipSdpResult
    }

}
