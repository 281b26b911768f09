/*
 * Runs one Braintree flow in its own activity, using the "authorization", "paymentMethod" and
 * "billingAgreementDescription" extras. Venmo first collects device data, then tokenizes a
 * multi-use Venmo account; any other method runs a PayPal vault request. Every success, failure or
 * device-data error ends in finishWith, which sets the result intent and finishes. The deviceData
 * field is only filled on the Venmo path, so PayPal results carry null device data.
 */
package expo.modules.braintree

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.DataCollector
import com.braintreepayments.api.PayPalAccountNonce
import com.braintreepayments.api.PayPalClient
import com.braintreepayments.api.PayPalListener
import com.braintreepayments.api.PayPalVaultRequest
import com.braintreepayments.api.VenmoAccountNonce
import com.braintreepayments.api.VenmoClient
import com.braintreepayments.api.VenmoListener
import com.braintreepayments.api.VenmoPaymentMethodUsage
import com.braintreepayments.api.VenmoRequest

/** The "paymentMethod" extra values. */
const val PAYPAL = "paypal"
const val VENMO = "venmo"

/**
 * Runs one Braintree flow, PayPal vault or Venmo, for the extras ExpoBraintreeModule puts, and
 * returns "nonce", "deviceData", "details" and "error" as result extras.
 */
class ExpoBraintreeActivity : FragmentActivity(), PayPalListener, VenmoListener {
  /**
   * Written once device data is collected and read by finishWith.
   */
  private var deviceData: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing authorization extra becomes an empty string.
    val braintreeClient = BraintreeClient(this, intent.getStringExtra("authorization") ?: "")
    // Only the exact value "venmo" selects Venmo; any other value, including a missing extra, runs
    // PayPal.
    if (intent.getStringExtra("paymentMethod") == VENMO) {
      val venmoClient = VenmoClient(this, braintreeClient)
      venmoClient.setListener(this)
      // If collecting device data fails, the flow ends with that error before Venmo is opened.
      DataCollector(braintreeClient).collectDeviceData(this) { data, error ->
        if (error != null) {
          finishWith(null, error.message)
        } else {
          deviceData = data
          venmoClient.tokenizeVenmoAccount(this, VenmoRequest(VenmoPaymentMethodUsage.MULTI_USE))
        }
      }
    } else {
      val payPalClient = PayPalClient(this, braintreeClient)
      payPalClient.setListener(this)
      val request = PayPalVaultRequest()
      // This is null when the extra was not put.
      request.billingAgreementDescription = intent.getStringExtra("billingAgreementDescription")
      payPalClient.tokenizePayPalAccount(this, request)
    }
  }

  /** The browser's return link: the PayPal client reads it from the intent when the flow resumes. */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Without setIntent, getIntent would still return the intent that first launched the activity.
    setIntent(intent)
  }

  override fun onPayPalSuccess(payPalAccountNonce: PayPalAccountNonce) {
    // For PayPal, details carries the account email; for Venmo, it carries the username.
    finishWith(payPalAccountNonce.string, null, payPalAccountNonce.email)
  }

  override fun onPayPalFailure(error: Exception) {
    finishWith(null, error.message)
  }

  override fun onVenmoSuccess(venmoAccountNonce: VenmoAccountNonce) {
    finishWith(venmoAccountNonce.string, null, venmoAccountNonce.username)
  }

  override fun onVenmoFailure(error: Exception) {
    finishWith(null, error.message)
  }

  private fun finishWith(nonce: String?, error: String?, details: String? = null) {
    val result = Intent()
      .putExtra("nonce", nonce)
      .putExtra("deviceData", deviceData)
      .putExtra("details", details)
      .putExtra("error", error)
    // Any non-null error text gives RESULT_CANCELED; all four extras are attached in both cases.
    setResult(if (error == null) RESULT_OK else RESULT_CANCELED, result)
    finish()
  }
}
