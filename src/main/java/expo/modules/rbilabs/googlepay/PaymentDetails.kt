/*
 * Describes a payment as an Expo record: gateway and merchant ids, item label, payee and total,
 * all kept as strings.
 */
package expo.modules.rbilabs.googlepay

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

open class PaymentDetails : Record {
    @Field
    lateinit var gateway: String

    @Field
    lateinit var gatewayMerchantId: String

    /**
     * Country and currency default to US and USD.
     */
    @Field
    val countryCode = "US"

    @Field
    val currencyCode = "USD"

    @Field
    lateinit var itemLabel: String

    @Field
    lateinit var payeeName: String

    @Field
    lateinit var total: String
}
