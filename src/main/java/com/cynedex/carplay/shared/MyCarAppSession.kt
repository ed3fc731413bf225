/*
 * Gives the car app host a session with a single screen: a message template showing the app_name
 * string resource, with no actions and no further screens.
 */
package com.cynedex.carplay.shared

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template
import com.cynedex.carplay.R

/** 车机 Car App 宿主看到的最小会话：一屏，显示应用名。 */
class MyCarAppSession : Session() {
    override fun onCreateScreen(intent: Intent): Screen = object : Screen(carContext) {
        override fun onGetTemplate(): Template =
            MessageTemplate.Builder(carContext.getString(R.string.app_name)).build()
    }
}
