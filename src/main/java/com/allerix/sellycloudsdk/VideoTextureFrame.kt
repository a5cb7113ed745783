package com.allerix.sellycloudsdk

/**
 * GPU 链输入/输出帧描述。
 *
 * @param textureId 输入纹理 ID。
 * @param width 帧宽度。
 * @param height 帧高度。
 * @param rotation 旋转角度（单位度）。
 * @param timestampNs 时间戳，单位纳秒。
 * @param transformMatrix 纹理变换矩阵（可为空）。
 * @param sourceId 源标识，可为空。
 */
class VideoTextureFrame(
    val textureId: Int,
    val width: Int,
    val height: Int,
    val rotation: Int,
    val timestampNs: Long,
    val transformMatrix: FloatArray? = null,
    val sourceId: String? = null
)
