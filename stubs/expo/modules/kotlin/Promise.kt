// Stand-in for Expo modules core (expo.modules.kotlin), which needs React Native's native JSI:
// the JavaScript promise a function settles.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
