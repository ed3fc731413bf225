package com.cynedex.carplay.iap2.message

/** Media remote command sent to the phone. */
enum class Iap2MediaRemoteCommand {
    PLAY,
    PAUSE,
    NEXT,
    PREVIOUS,
}
