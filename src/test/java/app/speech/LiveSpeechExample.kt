/*
 * Loads the first Android module listed in expo-module.config.json by reflection and drives it the
 * way the host does. A listener prints each event and counts down a latch on onClosed. Then
 * openAsync, paced sendAudioBase64 calls and close run in that order, with the listener set first
 * so no early event is lost.
 */
package app.speech

import android.util.Base64
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Plays the Expo host: streams stt.audio (16 kHz PCM) to stt.url and prints the events.
@RunWith(RobolectricTestRunner::class)
class LiveSpeechExample {
  @Test
  fun run() {
    val config = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android")
    val module = Class.forName(config.getJSONArray("modules").getString(0)).newInstance() as Module
    val definition = module.definition()
    val closed = CountDownLatch(1)
    module.eventListener = { name, body ->
      println("${definition.name}.$name " + body.keySet().associateWith { body.get(it) })
      if (name == "onClosed") closed.countDown()
    }
    val open = definition.call("openAsync", System.getProperty("stt.url"), System.getProperty("stt.token")) as Promise
    // get wraps a rejection in an ExecutionException, and its cause's message is the rejection's
    // code and message.
    println("openAsync " + runCatching { open.get(30, SECONDS) }.fold({ "resolved" }, { "rejected: ${it.cause?.message}" }))
    if (open.isCompletedExceptionally) return
    // 3200 bytes are 1600 two-byte samples, which is 100 ms at 16 kHz, and the last chunk may be
    // shorter.
    for (chunk in File(System.getProperty("stt.audio")).readBytes().asList().chunked(3200)) { // 100 ms
      definition.call("sendAudioBase64", Base64.encodeToString(chunk.toByteArray(), Base64.NO_WRAP))
      Thread.sleep(100)
    }
    definition.call("close")
    // Prints false if no onClosed arrives within 10 seconds.
    println("onClosed arrived: " + closed.await(10, SECONDS))
  }
}
