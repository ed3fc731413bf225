/*
 * Builds a check that treats a package as installed when getPackageInfo does not throw.
 */
package com.cynedex.carplay

import android.content.pm.PackageManager

internal fun packageInstalled(packages: PackageManager): (String) -> Boolean = { name: String ->
    runCatching {
        @Suppress("DEPRECATION")
        packages.getPackageInfo(name, 0)
    }.isSuccess
}
