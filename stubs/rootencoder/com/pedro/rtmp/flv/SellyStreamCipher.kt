// Stand-in for the SDK maker's addition to the RootEncoder RTMP library, written for this project
// to run on the JVM.
package com.pedro.rtmp.flv

/** XORs stream payloads with the enabled key, repeating it from the payload's first byte. */
object SellyStreamCipher {
    @Volatile private var key: ByteArray? = null

    fun enable(key: ByteArray) { this.key = key.copyOf().takeIf { it.isNotEmpty() } }
    fun disable() { key = null }

    /** A copy of the enabled key, or null while disabled. */
    fun enabledKey(): ByteArray? = key?.copyOf()

    /** XORs [payload] in place while a key is enabled; returns it. */
    fun transform(payload: ByteArray): ByteArray {
        val k = key ?: return payload
        for (i in payload.indices) payload[i] = (payload[i].toInt() xor k[i % k.size].toInt()).toByte()
        return payload
    }
}
