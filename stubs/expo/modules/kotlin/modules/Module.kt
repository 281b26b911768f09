// Stand-in for Expo modules core (expo.modules.kotlin): a native module and the builder of its
// definition (Name, OnActivityResult, AsyncFunction, Function).
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, (List<Any?>, Promise) -> Unit>,
  val activityResultListeners: List<(Activity, OnActivityResultPayload) -> Unit>
)

class ModuleDefinitionBuilder {
  var name = ""
  val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  val activityResultListeners = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    activityResultListeners.add(body)
  }

  inline fun <reified P0> AsyncFunction(name: String, noinline body: (P0, Promise) -> Unit) {
    functions[name] = { args, promise -> body(convert(args[0], P0::class.java) as P0, promise) }
  }

  inline fun <reified R, reified P0> Function(name: String, noinline body: (P0) -> R) {
    functions[name] = { args, promise -> promise.resolve(body(convert(args[0], P0::class.java) as P0)) }
  }

  /** A JavaScript object (a map) becomes the record type the function takes. */
  fun convert(value: Any?, type: Class<*>): Any? {
    if (!Record::class.java.isAssignableFrom(type) || value !is Map<*, *>) {
      return value
    }
    val record = type.getDeclaredConstructor().newInstance()
    var declaring: Class<*>? = type
    while (declaring != null) {
      declaring.declaredFields.filter { it.isAnnotationPresent(Field::class.java) && value.containsKey(it.name) }.forEach {
        it.isAccessible = true
        it.set(record, value[it.name])
      }
      declaring = declaring.superclass
    }
    return record
  }
}

inline fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData {
  val builder = ModuleDefinitionBuilder().apply(block)
  return ModuleDefinitionData(builder.name, builder.functions, builder.activityResultListeners)
}
