/*
 * Expo record giving the accepted card networks and the environment name as plain strings.
 */
package expo.modules.rbilabs.googlepay

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class PaymentOptions : Record {
    @Field
    lateinit var networks: Array<String>

    @Field
    lateinit var environment: String
}
