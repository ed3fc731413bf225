/*
 * The car host binds to this service. It accepts hosts on the car library's sample allowlist and
 * opens a new MyCarAppSession for each session.
 */
package com.cynedex.carplay.shared

import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

class MyCarAppService : CarAppService() {
    override fun createHostValidator(): HostValidator = HostValidator.Builder(applicationContext)
        .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
        .build()
    override fun onCreateSession(): Session = MyCarAppSession()
}
