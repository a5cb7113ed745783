package com.allerix.sellycloudsdk

/**
 * Only TEXTURE_2D stays on the GPU; I420 and RGBA are CPU buffers.
 */
enum class VideoProcessFormat {
    /** GPU 纹理。 */
    TEXTURE_2D,

    /** CPU 平面 YUV。 */
    I420,

    /** CPU RGBA。 */
    RGBA
}
