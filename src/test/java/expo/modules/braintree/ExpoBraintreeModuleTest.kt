package expo.modules.braintree

import android.app.Activity
import android.os.Looper
import android.util.Base64
import expo.modules.kotlin.ActivityProvider
import expo.modules.kotlin.AppContext
import androidx.work.testing.WorkManagerTestInitHelper
import expo.modules.kotlin.Promise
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
  private var current: Activity? = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val host = AppContext(object : ActivityProvider {
    override val currentActivity get() = current
  }).apply { registerModule(ExpoBraintreeModule()) }

  @Before
  fun startWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(current!!.application)

  class Settled : Promise {
    val values = mutableListOf<Any?>()
    var error: Throwable? = null
    override fun resolve(value: Any?) { values.add(value) }
    override fun reject(code: String, message: String?, cause: Throwable?) { error = cause }
  }

  /** A client token whose gateway is a closed port on this machine. */
  private val authorization: String = ServerSocket(0).use { socket ->
    val json = """{"configUrl":"http://127.0.0.1:${socket.localPort}/configuration","authorizationFingerprint":"fp"}"""
    Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)
  }

  /** Calls the function as JavaScript does, then runs the activity it asked for and hands its result back. */
  fun pay(function: String, paymentMethod: String): Settled {
    val promise = Settled()
    host.callFunction("ExpoBraintree", function, listOf(mapOf("authorization" to authorization, "billingAgreementDescription" to "Whopper club")), promise)
    val started = shadowOf(current).nextStartedActivityForResult
    assertEquals(paymentMethod, started.intent.getStringExtra("paymentMethod"))
    assertEquals(authorization, started.intent.getStringExtra("authorization"))
    assertEquals("Whopper club", started.intent.getStringExtra("billingAgreementDescription"))
    val flow = Robolectric.buildActivity(ExpoBraintreeActivity::class.java, started.intent).setup().get()
    for (i in 0 until 500) {
      if (flow.isFinishing) break
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    assertTrue(flow.isFinishing)
    host.onActivityResult(current!!, started.requestCode, shadowOf(flow).resultCode, shadowOf(flow).resultIntent)
    return promise
  }

  @Test
  fun payPalResolvesWithTheFlowsResultOnceAndANewCallReArms() {
    val promise = pay("getPayPalNonce", PAYPAL)
    val result = promise.values.single() as BraintreeResult
    assertNull(result.nonce)
    // the gateway cannot be reached: the SDK's own error comes back
    assertTrue(result.error!!.startsWith("Request for configuration has failed"))
    host.onActivityResult(current!!, 1, Activity.RESULT_OK, null)
    assertEquals(1, promise.values.size)
    assertEquals(1, pay("getPayPalNonce", PAYPAL).values.size)
  }

  @Test
  fun venmoResolvesWithTheFlowsResult() {
    val result = pay("getVenmoNonce", VENMO).values.single() as BraintreeResult
    assertNull(result.nonce)
    assertTrue(result.error!!.startsWith("Request for configuration has failed"))
  }

  @Test
  fun venmoIsNotAvailableWithoutTheVenmoApp() {
    val promise = Settled()
    host.callFunction("ExpoBraintree", "isVenmoAvailable", listOf(authorization), promise)
    assertEquals(false, promise.values.single())
  }

  @Test
  fun eachFunctionFailsWithoutACurrentActivity() {
    current = null
    for (function in listOf("getPayPalNonce", "getVenmoNonce", "isVenmoAvailable")) {
      val promise = Settled()
      host.callFunction("ExpoBraintree", function, listOf(if (function == "isVenmoAvailable") authorization else mapOf<String, Any>()), promise)
      assertTrue(promise.error is IllegalArgumentException)
      assertFalse(promise.values.isNotEmpty())
    }
  }
}
