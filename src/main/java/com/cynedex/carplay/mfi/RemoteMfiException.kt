/*
 * Exception for remote MFI failures, with an optional underlying cause.
 */
package com.cynedex.carplay.mfi

class RemoteMfiException(message: String, cause: Throwable? = null) :
    MfiException(message, cause)
