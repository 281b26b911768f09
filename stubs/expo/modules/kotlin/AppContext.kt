// Stand-in for Expo modules core (expo.modules.kotlin): the host's side. It registers modules,
// calls their functions by name with the arguments JavaScript gave (a record arrives as a map) and
// hands activity results to them.
package expo.modules.kotlin

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

interface ActivityProvider {
  val currentActivity: Activity?
}

class AppContext(val activityProvider: ActivityProvider?) {
  private val modules = mutableMapOf<String, ModuleDefinitionData>()

  fun registerModule(module: Module) {
    module.appContext = this
    val definition = module.definition()
    modules[definition.name] = definition
  }

  /** Calls a module's function; its result or error settles the promise. */
  fun callFunction(moduleName: String, functionName: String, args: List<Any?>, promise: Promise) {
    val function = modules.getValue(moduleName).functions.getValue(functionName)
    try {
      function(args, promise)
    } catch (e: Exception) {
      promise.reject("ERR_FUNCTION_CALL", e.message, e)
    }
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    modules.values.forEach { module -> module.activityResultListeners.forEach { it(activity, payload) } }
  }
}
