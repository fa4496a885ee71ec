package com.example.realtime_ai

import android.app.Application
import android.os.Looper
import com.example.realtime_ai.auth.AuthManager
import com.example.realtime_ai.network.ApiClient
import com.tencent.trtc.TRTCCloud
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer

/** Each test gets its own backend stand-in on a free port, with ApiClient pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestSupport {

    protected lateinit var backend: BackendServer
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        backend = BackendServer(port = 0).start()
        ApiClient.baseUrl = backend.url
    }

    @After
    fun stopBackend() {
        backend.stop()
        TRTCCloud.destroySharedInstance()
    }

    /** Signs in as the app does, with the code from the stand-in's outbox. */
    protected fun signIn(email: String = "ann@example.com") = runBlocking {
        val auth = AuthManager(app)
        auth.sendOtp(email).getOrThrow()
        auth.verifyOtp(email, backend.outbox.getValue(email)).getOrThrow()
    }

    protected fun apiClient() = ApiClient(AuthManager(app))

    protected fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Network calls finish on IO threads and post back to the paused main looper. */
    protected fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; last toast: ${latestToast()}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
