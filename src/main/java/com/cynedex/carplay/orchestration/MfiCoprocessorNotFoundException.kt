/*
 * An IOException for when no MFi coprocessor answers the device probe.
 */
package com.cynedex.carplay.orchestration

import java.io.IOException

class MfiCoprocessorNotFoundException(
    message: String = "No MFi authentication coprocessor responded to the device probe",
) : IOException(message)
