package com.allerix.sellycloudsdk

/** Reasons auto-framing is reported as unsupported. */
enum class SellyLiveAutoFramingUnsupportedReason {
    /**
     * Carried in SellyLiveAutoFramingCapability.reason when supported is false.
     */
    API_LEVEL,
    CAMERA_CAPABILITY,
    PROTOCOL,
    VIDEO_SOURCE,
    CAMERA_DISABLED,
    NOT_READY,
}
