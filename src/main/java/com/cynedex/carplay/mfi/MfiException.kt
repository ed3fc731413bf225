package com.cynedex.carplay.mfi

import java.io.IOException

/** Failure of MFi authentication, whichever source the coprocessor answers from. */
open class MfiException(message: String, cause: Throwable? = null) : IOException(message, cause)
