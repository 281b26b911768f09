/*
 * Bridges JavaScript calls to a Braintree checkout activity. Each nonce function stores its
 * promise and launches ExpoBraintreeActivity with the payment method, authorization and billing
 * description as extras. The activity result handler copies the returned extras into a
 * BraintreeResult and resolves the stored promise. A new request replaces any pending promise.
 * isVenmoAvailable answers synchronously from clients built with the given authorization.
 */
package expo.modules.braintree

import android.content.Intent

import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.VenmoClient

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ExpoBraintreeModule : Module() {
  private var resultPromise: Promise? = null
  /**
   * Each request resets this to false, and the first result sets it to true, so later results are
   * ignored until the next request.
   */
  private var promiseResolved = false
  override fun definition() = ModuleDefinition {
    Name("ExpoBraintree")
    OnActivityResult { _, payload ->
      // Only the first activity result resolves the pending promise
      if (!promiseResolved) {
        promiseResolved = true
        val result = BraintreeResult()
        // If the result has no data intent or lacks an extra, that field stays null.
        result.nonce = payload.data?.getStringExtra("nonce")
        result.deviceData = payload.data?.getStringExtra("deviceData")
        result.details = payload.data?.getStringExtra("details")
        result.error = payload.data?.getStringExtra("error")
        resultPromise?.resolve(result)
        resultPromise = null

      }
    }
    AsyncFunction("getPayPalNonce") { options: BraintreeOptions, promise: Promise ->
      resultPromise = promise
      promiseResolved = false
      val intent = Intent(currentActivity, ExpoBraintreeActivity::class.java)
      intent.putExtra("paymentMethod", PAYPAL)
      intent.putExtra("authorization", options.authorization)
      intent.putExtra("billingAgreementDescription", options.billingAgreementDescription)
      // The result handler ignores the request code, so any activity result can resolve this
      // promise.
      currentActivity.startActivityForResult(intent, 1)
    }
    AsyncFunction("getVenmoNonce") { options: BraintreeOptions, promise: Promise ->
      resultPromise = promise
      promiseResolved = false
      val intent = Intent(currentActivity, ExpoBraintreeActivity::class.java)
      intent.putExtra("paymentMethod", VENMO)
      intent.putExtra("authorization", options.authorization)
      intent.putExtra("billingAgreementDescription", options.billingAgreementDescription)
      currentActivity.startActivityForResult(intent, 1)
    }
    Function("isVenmoAvailable") { authorization: String ->
      val braintreeClient = BraintreeClient(currentActivity, authorization)
      VenmoClient(braintreeClient).isVenmoAppSwitchAvailable(currentActivity)
    }
  }

  /**
   * Throws IllegalArgumentException when no activity is current.
   */
  private val currentActivity get() = requireNotNull(appContext.activityProvider?.currentActivity)

}
