package expo.modules.braintree

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** What a payment flow resolves with: the nonce and device data, or the error. */
class BraintreeResult : Record {
  @Field
  var nonce: String? = null

  @Field
  var deviceData: String? = null

  @Field
  var details: String? = null

  @Field
  var error: String? = null
}
