package org.webrtc;

/**
 * Cifrado E2EE a nivel de frame con una clave compartida, implementado en código nativo.
 *
 * La clave se proporciona como String hexadecimal y se pasa tal cual al código nativo.
 */
public class SellyXorFrameCrypto implements FrameEncryptor, FrameDecryptor {

    // Handles nativos (jlong); 0 cuando no existen o ya se liberaron.
    private long nativeEncryptor;
    private long nativeDecryptor;

    /**
     * Crea el cifrador y obtiene los handles nativos del encryptor y del decryptor.
     *
     * @param hexKey Clave compartida en formato hexadecimal (mínimo 2 chars, longitud par).
     */
    public SellyXorFrameCrypto(String hexKey) {
        if (hexKey == null || hexKey.isEmpty()) {
            throw new IllegalArgumentException("SellyXorFrameCrypto: hexKey must not be null or empty");
        }
        if (hexKey.length() < 2 || hexKey.length() % 2 != 0) {
            throw new IllegalArgumentException(
                    "SellyXorFrameCrypto: hexKey must be even-length >= 2, got " + hexKey.length());
        }
        if (!hexKey.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException(
                    "SellyXorFrameCrypto: hexKey contains non-hex chars");
        }
        this.nativeEncryptor = nativeCreateEncryptor(hexKey);
        this.nativeDecryptor = nativeCreateDecryptor(hexKey);
        if (this.nativeEncryptor == 0 || this.nativeDecryptor == 0) {
            if (this.nativeEncryptor != 0) JniCommon.nativeReleaseRef(this.nativeEncryptor);
            if (this.nativeDecryptor != 0) JniCommon.nativeReleaseRef(this.nativeDecryptor);
            this.nativeEncryptor = 0;
            this.nativeDecryptor = 0;
            throw new IllegalArgumentException(
                    "SellyXorFrameCrypto: native creation failed for key");
        }
    }

    // ---- API pública ----

    /**
     * Asigna este objeto como FrameEncryptor del RtpSender.
     */
    public void attachToSender(RtpSender sender) {
        sender.setFrameEncryptor(this);
    }

    /**
     * Asigna este objeto como FrameDecryptor del RtpReceiver.
     */
    public void attachToReceiver(RtpReceiver receiver) {
        receiver.setFrameDecryptor(this);
    }

    @Override
    public long getNativeFrameEncryptor() {
        return nativeEncryptor;
    }

    @Override
    public long getNativeFrameDecryptor() {
        return nativeDecryptor;
    }

    /**
     * Libera los handles nativos.
     */
    public void dispose() {
        if (nativeEncryptor != 0) { JniCommon.nativeReleaseRef(nativeEncryptor); nativeEncryptor = 0; }
        if (nativeDecryptor != 0) { JniCommon.nativeReleaseRef(nativeDecryptor); nativeDecryptor = 0; }
    }

    // ---- Métodos nativos ----

    private static native long nativeCreateEncryptor(String hexKey);
    private static native long nativeCreateDecryptor(String hexKey);
}
