// Stand-in for Expo modules core (expo.modules.kotlin): marks a record's field, filled from the
// JavaScript object's member of the same name.
package expo.modules.kotlin.records

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
