package com.allerix.sellycloudsdk

import android.net.Uri

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/** Kinds of VOD source, told apart by the form of the URL. */
internal enum class VodSourceType { NETWORK, FILE, CONTENT, ASSET }

internal object VodSourceResolver {
    private const val ASSET_SCHEME = "asset://"
    private const val ANDROID_ASSET_PREFIX = "file:///android_asset/"

    /**
     * content:// → CONTENT; asset:// or file:///android_asset/ → ASSET; file:// or an absolute
     * path → FILE; anything else (http, https, rtmp, …) → NETWORK.
     */
    fun detectType(url: String): VodSourceType {
        val source = url.trim()
        return when {
            source.startsWith("content://", ignoreCase = true) -> VodSourceType.CONTENT
            source.startsWith(ASSET_SCHEME, ignoreCase = true) ||
                source.startsWith(ANDROID_ASSET_PREFIX, ignoreCase = true) -> VodSourceType.ASSET
            source.startsWith("file://", ignoreCase = true) || source.startsWith("/") -> VodSourceType.FILE
            else -> VodSourceType.NETWORK
        }
    }

    /** Local sources are played as given, without the proxy rewrite. */
    fun isLocalSource(type: VodSourceType): Boolean = type != VodSourceType.NETWORK

    /** The asset path inside the APK's assets for an ASSET URL. */
    fun assetPath(url: String): String {
        val source = url.trim()
        val prefix = if (source.startsWith(ASSET_SCHEME, ignoreCase = true)) ASSET_SCHEME else ANDROID_ASSET_PREFIX
        return Uri.decode(source.substring(prefix.length)).trimStart('/')
    }
}

/**
 * Blocking (run it on an IO dispatcher). Gives the path or URL the player opens: network URLs
 * unchanged; a file URL or path as an absolute path (it must exist); content and asset sources
 * copied into a cache file, which is handed to [cacheFile] before the copy starts, so the caller
 * can delete it whatever happens.
 */
internal fun SellyVodPlayer.resolveSource(cacheFile: (File) -> Unit): String {
    val source = url.trim()
    return when (VodSourceResolver.detectType(source)) {
        VodSourceType.NETWORK -> source
        VodSourceType.FILE -> {
            val path = if (source.startsWith("file://", ignoreCase = true)) Uri.parse(source).path.orEmpty() else source
            val file = File(path)
            if (!file.isFile) throw FileNotFoundException("VOD file not found: $path")
            file.absolutePath
        }
        VodSourceType.CONTENT -> copyToCache(cacheFile, "") {
            appContext.contentResolver.openInputStream(Uri.parse(source))
                ?: throw FileNotFoundException("Cannot open $source")
        }
        VodSourceType.ASSET -> {
            val assetPath = VodSourceResolver.assetPath(source)
            val extension = assetPath.substringAfterLast('/').substringAfterLast('.', "")
            copyToCache(cacheFile, if (extension.isEmpty()) "" else ".$extension") {
                appContext.assets.open(assetPath)
            }
        }
    }
}

private fun SellyVodPlayer.copyToCache(cacheFile: (File) -> Unit, suffix: String, open: () -> InputStream): String {
    val file = File(appContext.cacheDir, "selly_vod_${instanceId}_${System.nanoTime()}$suffix")
    cacheFile(file)
    open().use { input -> file.outputStream().use { output -> input.copyTo(output) } }
    return file.absolutePath
}
