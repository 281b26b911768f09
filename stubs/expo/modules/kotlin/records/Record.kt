// Stand-in for Expo modules core (expo.modules.kotlin): a type JavaScript objects convert to.
package expo.modules.kotlin.records

interface Record
