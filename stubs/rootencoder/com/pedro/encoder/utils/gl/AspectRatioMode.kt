// Stand-in for the RootEncoder encoder/RTMP library (com.pedro.*), written for this project to run on the JVM.
package com.pedro.encoder.utils.gl

enum class AspectRatioMode { Adjust, Fill, AdjustRotate, None }
