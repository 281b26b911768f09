/*
 * Tests ExpoBraintreeModule through an Expo AppContext whose current activity the test can replace
 * or clear. pay calls a module function as JavaScript does, checks the intent started for
 * ExpoBraintreeActivity, runs that activity, and passes its result back through onActivityResult,
 * with Settled recording what the promise receives. For the browser flow, a local HttpServer acts
 * as the gateway and the client token points at it. Otherwise the token points at a port that was
 * free and has been closed again, so the configuration request fails.
 */
package expo.modules.braintree

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.util.Base64
import expo.modules.kotlin.ActivityProvider
import expo.modules.kotlin.AppContext
import androidx.work.testing.WorkManagerTestInitHelper
import expo.modules.kotlin.Promise
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpoBraintreeModuleTest {
  /**
   * The provider reads this on every call, so setting it to null later hides the activity from the
   * module.
   */
  private var current: Activity? = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val host = AppContext(object : ActivityProvider {
    override val currentActivity get() = current
  }).apply { registerModule(ExpoBraintreeModule()) }

  @Before
  fun startWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(current!!.application)

  /**
   * resolve appends each value, so a second resolve would show as a second entry; reject keeps
   * only the cause.
   */
  class Settled : Promise {
    val values = mutableListOf<Any?>()
    var error: Throwable? = null
    override fun resolve(value: Any?) { values.add(value) }
    override fun reject(code: String, message: String?, cause: Throwable?) { error = cause }
  }

  /** A client token whose gateway is at the port on this machine: by default a closed one. */
  private fun token(port: Int) = Base64.encodeToString(
    """{"configUrl":"http://127.0.0.1:$port/configuration","authorizationFingerprint":"fp"}""".toByteArray(), Base64.NO_WRAP)
  /**
   * ServerSocket(0) takes a free port and use closes it again, leaving the port with nothing
   * listening.
   */
  private val authorization = token(ServerSocket(0).use { it.localPort })

  /** A gateway that enables PayPal; it keeps the bodies it is sent. */
  private val sent = mutableListOf<String>()
  /**
   * Lazy, so the server starts only when a browser flow first needs it; port 0 lets the system
   * choose.
   */
  private val gateway by lazy { HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      val path = exchange.requestURI.path
      // Every request body is kept so the test can check the description reached the gateway.
      sent.add(exchange.requestBody.readBytes().decodeToString())
      // A length of 0 sends the body chunked.
      exchange.sendResponseHeaders(200, 0)
      exchange.responseBody.use { it.write(when {
        // The configuration points clientApiUrl back at this same server, so later calls land here
        // too.
        path.endsWith("configuration") -> """{"clientApiUrl":"http://127.0.0.1:${address.port}","environment":"sandbox","merchantId":"m","paypalEnabled":true}"""
        path.endsWith("agreement") -> """{"agreementSetup":{"approvalUrl":"https://pp.example?ba_token=B"}}"""
        else -> """{"paypalAccounts":[{"nonce":"pp-nonce","details":{"email":"a@b.example"}}]}"""
      }.toByteArray()) }
    }
    start()
  } }

  private fun await(condition: () -> Boolean) {
    // 500 tries 10 ms apart, about 5 s, then the test fails with "timed out".
    for (i in 0 until 500) {
      if (condition()) return
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    throw AssertionError("timed out")
  }

  /**
   * Calls the function as JavaScript does, then runs the activity it asked for and hands its result
   * back. With a browser return, the flow talks to the gateway, opens the browser and gets that link back.
   */
  @JvmOverloads fun pay(function: String, paymentMethod: String, browserReturn: String? = null): Settled {
    // Only the browser flow needs the live gateway.
    val token = if (browserReturn == null) authorization else token(gateway.address.port)
    val promise = Settled()
    host.callFunction("ExpoBraintree", function, listOf(mapOf("authorization" to token, "billingAgreementDescription" to "Whopper club")), promise)
    val started = shadowOf(current).nextStartedActivityForResult
    assertEquals(paymentMethod, started.intent.getStringExtra("paymentMethod"))
    assertEquals(token, started.intent.getStringExtra("authorization"))
    assertEquals("Whopper club", started.intent.getStringExtra("billingAgreementDescription"))
    val flow = Robolectric.buildActivity(ExpoBraintreeActivity::class.java, started.intent).setup()
    if (browserReturn != null) {
      // The flow has opened the browser once it starts an activity with data; peeking leaves that
      // activity for the next line to take.
      await { shadowOf(flow.get()).peekNextStartedActivity().data != null }
      assertEquals("https://pp.example?ba_token=B", shadowOf(flow.get()).nextStartedActivity.dataString)
      // Pausing, delivering the return link as a new intent, then resuming plays the browser
      // handing control back.
      flow.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("rbi.android.app.braintree://onetouch/v1/$browserReturn"))).resume()
    }
    await { flow.get().isFinishing }
    // The flow's result is passed back under the request code the module used.
    host.onActivityResult(current!!, started.requestCode, shadowOf(flow.get()).resultCode, shadowOf(flow.get()).resultIntent)
    return promise
  }

  @Test
  fun payPalResolvesWithTheNonceOfTheBrowsersReturnOnceAndANewCallReArms() {
    // a browser is installed
    shadowOf(current!!.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://")),
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "browser.Main" } })
    val promise = pay("getPayPalNonce", PAYPAL, "success?ba_token=B")
    val result = promise.values.single() as BraintreeResult
    assertEquals("pp-nonce" to "a@b.example", result.nonce to result.details)
    assertTrue(sent.any { "Whopper club" in it })
    // A later result with request code 1 does not settle the promise again.
    host.onActivityResult(current!!, 1, Activity.RESULT_OK, null)
    assertEquals(1, promise.values.size)
    // A new call works after the first one settled, and a cancel return resolves with an error
    // message.
    assertEquals("User canceled PayPal.", (pay("getPayPalNonce", PAYPAL, "cancel").values.single() as BraintreeResult).error)
    gateway.stop(0)
  }

  @Test
  fun venmoResolvesWithTheFlowsResult() {
    val result = pay("getVenmoNonce", VENMO).values.single() as BraintreeResult
    assertNull(result.nonce)
    // With the closed port, the configuration failure comes back as an error in the resolved
    // result rather than as a rejection.
    assertTrue(result.error!!.startsWith("Request for configuration has failed"))
  }

  @Test
  fun venmoIsNotAvailableWithoutTheVenmoApp() {
    val promise = Settled()
    // This function takes the authorization string itself, not a map.
    host.callFunction("ExpoBraintree", "isVenmoAvailable", listOf(authorization), promise)
    assertEquals(false, promise.values.single())
  }

  @Test
  fun eachFunctionFailsWithoutACurrentActivity() {
    current = null
    for (function in listOf("getPayPalNonce", "getVenmoNonce", "isVenmoAvailable")) {
      val promise = Settled()
      // Each function rejects with IllegalArgumentException and resolves nothing when no activity
      // is current.
      host.callFunction("ExpoBraintree", function, listOf(if (function == "isVenmoAvailable") authorization else mapOf<String, Any>()), promise)
      assertTrue(promise.error is IllegalArgumentException)
      assertFalse(promise.values.isNotEmpty())
    }
  }
}
