package expo.modules.braintree

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** What getPayPalNonce and getVenmoNonce take from JavaScript. */
class BraintreeOptions : Record {
  @Field
  var authorization: String = ""

  @Field
  var billingAgreementDescription: String? = null
}
