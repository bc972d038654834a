// Stand-in for Expo's Promise: a future that the host waits on; a rejection's message starts with its code.
package expo.modules.kotlin

import java.util.concurrent.CompletableFuture

class Promise : CompletableFuture<Any?>() {
  fun resolve(value: Any?) = complete(value)

  fun reject(code: String, message: String?, cause: Throwable?) = completeExceptionally(Exception("$code: $message", cause))
}
