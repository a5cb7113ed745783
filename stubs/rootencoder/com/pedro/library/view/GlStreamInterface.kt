// Stand-in for the RootEncoder encoder/RTMP library (com.pedro.*), written for this project to run on the JVM.
package com.pedro.library.view

import android.content.Context
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import com.pedro.encoder.utils.gl.AspectRatioMode
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The GL chain: while running, [render] (one call per frame tick, on the stream's frame thread)
 * initialises each added filter once and draws the filters in order, each reading the previous
 * one's texture (the camera texture is id 1).
 */
class GlStreamInterface(private val context: Context) {
    private val lock = Any()
    private val chain = CopyOnWriteArrayList<BaseFilterRender>()
    private val initialised = HashSet<BaseFilterRender>()
    private var nextTexId = 2
    private var width = 0
    private var height = 0

    val filters: List<BaseFilterRender> get() = chain.toList()
    @Volatile var running = false; private set
    var ratioMode = AspectRatioMode.Adjust; private set
    var streamVerticalFlip = false; private set
    var streamHorizontalFlip = false; private set
    var previewVerticalFlip = false; private set
    var previewHorizontalFlip = false; private set
    var portrait = false; private set
    var autoOrientation = false; private set

    fun setAspectRatioMode(mode: AspectRatioMode) { ratioMode = mode }
    fun setIsStreamVerticalFlip(flip: Boolean) { streamVerticalFlip = flip }
    fun setIsStreamHorizontalFlip(flip: Boolean) { streamHorizontalFlip = flip }
    fun setIsPreviewVerticalFlip(flip: Boolean) { previewVerticalFlip = flip }
    fun setIsPreviewHorizontalFlip(flip: Boolean) { previewHorizontalFlip = flip }
    fun setIsPortrait(isPortrait: Boolean) { portrait = isPortrait }
    fun setAutoHandleOrientation(auto: Boolean) { autoOrientation = auto }

    fun addFilter(filter: BaseFilterRender) { chain.add(filter) }

    fun clearFilters() = synchronized(lock) {
        chain.forEach { if (initialised.remove(it)) it.release() }
        chain.clear()
    }

    internal fun start(width: Int, height: Int) = synchronized(lock) {
        this.width = width
        this.height = height
        running = true
    }

    internal fun render() = synchronized(lock) {
        if (!running) return
        var texId = 1
        for (filter in chain) {
            if (initialised.add(filter)) {
                filter.initGl(width, height, context, width, height)
                filter.texId = nextTexId++
            }
            filter.previousTexId = texId
            filter.draw()
            texId = filter.texId
        }
    }

    fun stop() = synchronized(lock) {
        running = false
        initialised.forEach { it.release() }
        initialised.clear()
    }
}
