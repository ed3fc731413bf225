/*
 * MfiException for a failed remote MFI request, carrying its HTTP status and detail.
 */
package com.cynedex.carplay.mfi

class RemoteMfiHttpException(
    val statusCode: Int,
    val detail: String,
) : MfiException("Remote MFI request failed with HTTP $statusCode: $detail")
