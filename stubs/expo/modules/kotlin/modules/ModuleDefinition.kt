// Stand-in for Expo's module definition: the name, events and functions that a module declares;
// the host calls a function by name with JavaScript's arguments (an AsyncFunction gives its Promise).
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinitionData {
  var name = ""
  private val functions = HashMap<String, (Array<out Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  /**
   * This stub ignores the names, unlike Expo, which registers them.
   */
  fun Events(vararg names: String) {}

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) {
    functions[name] = { args -> Promise().also { body(args[0] as P0, args[1] as P1, it) } }
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  // An extension, so that a lambda without parameters resolves to the member above.
  @Suppress("UNCHECKED_CAST")
  fun <P0, R> ModuleDefinitionData.Function(name: String, body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun call(name: String, vararg args: Any?) = functions.getValue(name)(args)
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)
