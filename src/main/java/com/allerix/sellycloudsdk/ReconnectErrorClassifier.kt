/*
 * Decides whether a failed attempt is worth retrying. Code and message are trimmed and lowercased,
 * with null treated as empty. An exact code match is checked first, and only after that does a
 * substring check on the message decide.
 */
package com.allerix.sellycloudsdk

/**
 * 将收到的错误归类为「可重试」或「致命」。
 *
 * 致命：错误码为认证失败、未授权、token 已过期、无效调用、未找到，
 * 或错误消息中包含 unauthorized / forbidden。
 * 其余错误均视为可重试。
 */
object ReconnectErrorClassifier {

    enum class ErrorType {
        TRANSIENT,
        FATAL,
    }

    fun classify(code: String?, message: String?): ErrorType {
        val normalizedCode = code?.trim()?.lowercase().orEmpty()
        val normalizedMsg = message?.trim()?.lowercase().orEmpty()
        return when (normalizedCode) {
            "auth_failed",
            "unauthorized",
            "token_expired",
            "invalid_call",
            "not_found",
            -> ErrorType.FATAL

            else -> {
                // This is a substring match. With a null code, the message "Access Forbidden"
                // returns FATAL, while "timeout" returns TRANSIENT.
                if (normalizedMsg.contains("unauthorized") || normalizedMsg.contains("forbidden")) {
                    ErrorType.FATAL
                } else {
                    ErrorType.TRANSIENT
                }
            }
        }
    }
}
