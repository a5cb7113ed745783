// Stand-in for the RootEncoder encoder/RTMP library (com.pedro.*), written for this project to run on the JVM.
package com.pedro.encoder.input.gl.render.filters

import android.content.Context

/**
 * A filter of the GL chain. GlStreamInterface calls [initGl] once, then per frame sets
 * [previousTexId] (the texture the filter reads) and calls [draw]; [release] when it is removed
 * or the chain stops. [texId] is the texture the filter writes, the next filter's input.
 */
abstract class BaseFilterRender {
    var width = 0; private set
    var height = 0; private set
    var previewWidth = 0; private set
    var previewHeight = 0; private set
    var previousTexId = 0; internal set
    var texId = 0; internal set

    fun initGl(width: Int, height: Int, context: Context, previewWidth: Int, previewHeight: Int) {
        this.width = width
        this.height = height
        this.previewWidth = previewWidth
        this.previewHeight = previewHeight
        initGlFilter(context)
    }

    fun draw() {
        drawFilter()
        disableResources()
    }

    protected abstract fun initGlFilter(context: Context)
    protected abstract fun drawFilter()
    protected open fun disableResources() {}
    abstract fun release()
}
