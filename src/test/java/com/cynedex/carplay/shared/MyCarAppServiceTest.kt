package com.cynedex.carplay.shared

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.car.app.model.MessageTemplate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyCarAppServiceTest {
    @Test
    fun aCarHostGetsASessionWhoseScreenShowsTheAppName() {
        val service = Robolectric.setupService(MyCarAppService::class.java)
        val session = service.onCreateSession()
        // The host attaches the car context when it creates the app (a binder round trip that
        // needs the library's own resources); here the application context stands in for it.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }
            .invoke(session.carContext, RuntimeEnvironment.getApplication())

        val template = session.onCreateScreen(Intent()).onGetTemplate() as MessageTemplate

        assertEquals("CarPlay", template.message.toString())
    }
}
