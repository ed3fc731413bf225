/*
 * Names five target constants; the enum has no fields or behaviour of its own.
 */
package com.cynedex.carplay.orchestration

enum class MfiTarget { USB_CH341, I2C, REMOTE, LOCAL_FILES, LOCAL_PATH }
