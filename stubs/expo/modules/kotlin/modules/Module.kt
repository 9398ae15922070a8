// Stand-in for Expo's native module API (expo-modules-core: Module, ModuleDefinition and the app
// context), which can't be had here. A definition keeps the module's name and its functions by
// name; the host, which sets the module's appContext, calls them with call().
package expo.modules.kotlin.modules

import android.content.Context

class AppContext(val reactContext: Context?)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, private val functions: Map<String, Function<Any?>>) {
  /** Calls the function [function] with [args], as JavaScript would. */
  @Suppress("UNCHECKED_CAST")
  fun call(function: String, vararg args: Any?): Any? {
    val body = functions.getValue(function)
    return when (args.size) {
      0 -> (body as () -> Any?)()
      else -> (body as (Any?) -> Any?)(args[0])
    }
  }
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = LinkedHashMap<String, Function<Any?>>()

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: Function<Any?>) {
    functions[name] = body
  }

  fun build() = ModuleDefinitionData(name, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
