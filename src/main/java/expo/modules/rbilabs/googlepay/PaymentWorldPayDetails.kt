/*
 * Adds WorldPay order, transaction and report-group ids on top of the inherited payment detail
 * fields.
 */
package expo.modules.rbilabs.googlepay

import expo.modules.kotlin.records.Field

class PaymentWorldPayDetails : PaymentDetails() {
    @Field
    lateinit var merchantOrderId: String
    @Field
    lateinit var merchantTransactionId: String
    @Field
    lateinit var merchantReportGroup: String
}
