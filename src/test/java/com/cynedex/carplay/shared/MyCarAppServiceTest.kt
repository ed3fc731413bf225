/*
 * Plays the car host against MyCarAppService: it installs a host app granted the template renderer
 * permission, makes its uid the binder caller, finds the service through the Car App intent and
 * binds it. The test then makes the host's calls in turn, handshake, app creation, fetching the
 * app manager and then its template, each answered through a callback that call collects, and
 * expects a MessageTemplate whose message is CarPlay.
 */
package com.cynedex.carplay.shared

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.car.app.HandshakeInfo
import androidx.car.app.IAppManager
import androidx.car.app.ICarApp
import androidx.car.app.ICarHost
import androidx.car.app.IOnDoneCallback
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.TemplateWrapper
import androidx.car.app.serialization.Bundleable
import androidx.car.app.versioning.CarAppApiLevels
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class MyCarAppServiceTest {
    @Test
    fun aCarHostBindsTheServiceAndGetsTheSessionsScreen() {
        val app = RuntimeEnvironment.getApplication()
        // The car's host is an installed app granted the template renderer's permission.
        val hostUid = 10_200
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "car.host"
            applicationInfo = ApplicationInfo().apply { packageName = "car.host"; uid = hostUid }
            requestedPermissions = arrayOf("android.car.permission.TEMPLATE_RENDERER")
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
            signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature("0102"))) }
        })
        // Binder calls made from here now report the host's uid, so a check of the calling uid
        // finds the package installed above.
        ShadowBinder.setCallingUid(hostUid)
        // The host finds the service by the Car App intent and binds it.
        val intent = Intent("androidx.car.app.CarAppService").setPackage(app.packageName)
        val service = app.packageManager.queryIntentServices(intent, 0).single().serviceInfo
        intent.setClassName(service.packageName, service.name)
        // The class named by the matched service entry is created and bound; its binder lives in
        // this process, so asInterface returns the local object and calls reach it directly.
        val binder = Robolectric.buildService(Class.forName(service.name) as Class<MyCarAppService>, intent).create().get().onBind(intent)
        val carApp = ICarApp.Stub.asInterface(binder)

        val host = object : ICarHost.Stub() {
            override fun startCarApp(intent: Intent) = Unit
            override fun getHost(type: String) = null
            override fun finish() = Unit
        }
        // Calls follow the host's order: handshake, creation, then the manager and its template.
        call { carApp.onHandshakeCompleted(Bundleable.create(HandshakeInfo("car.host", CarAppApiLevels.getLatest())), it) }
        call { carApp.onAppCreate(host, intent, app.resources.configuration, it) }
        val manager = call { carApp.getManager("app", it) } as IAppManager
        val template = (call { manager.getTemplate(it) } as TemplateWrapper).template as MessageTemplate

        assertEquals("CarPlay", template.message.toString())
    }

    /** One host call; the app's answer, or the failure it sent. */
    private fun call(send: (IOnDoneCallback) -> Unit): Any? {
        // Expects the answer during send, as an in-process callback delivers it; a failure becomes
        // an AssertionError carrying the failure's text, and no answer at all throws on result!!.
        var result: Result<Any?>? = null
        send(object : IOnDoneCallback.Stub() {
            override fun onSuccess(response: Bundleable?) { result = Result.success(response?.get()) }
            override fun onFailure(failure: Bundleable) { result = Result.failure(AssertionError(failure.get().toString())) }
        })
        return result!!.getOrThrow()
    }
}
