// Stand-in for Expo's module base class: events go to the listener that the host registers.
package expo.modules.kotlin.modules

import android.os.Bundle

abstract class Module {
  var eventListener: ((String, Bundle) -> Unit)? = null

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Bundle) {
    eventListener?.invoke(name, body)
  }
}
