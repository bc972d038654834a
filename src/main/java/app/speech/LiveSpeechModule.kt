/*
 * Bridges a streaming speech-recognition WebSocket to JavaScript as an Expo module. openAsync
 * opens a socket, sends a run-task message once connected, and settles its promise when the server
 * reports task-started or task-failed, or when the socket fails. sendAudioBase64 forwards decoded
 * audio as binary frames, and close sends finish-task before closing. The socket, pending promise
 * and task id are shared fields; listener callbacks compare against them, so a superseded socket
 * cannot clear a newer socket's state.
 */
package app.speech

import android.util.Base64
import android.util.Log
import androidx.core.os.bundleOf
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class LiveSpeechModule : Module() {

  private var socket: WebSocket? = null
  /**
   * Holds at most one unsettled openAsync promise, because each new openAsync or close rejects the
   * previous one first.
   */
  private var pendingOpen: Promise? = null
  /**
   * Regenerated on every openAsync, so finish-task in close always names the most recent task.
   */
  private var taskId: String = ""

  /**
   * A single client is built on first use and reused for every socket.
   */
  private val client: OkHttpClient by lazy { createClient() }

  private fun createClient(): OkHttpClient =
    OkHttpClient.Builder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .callTimeout(5, TimeUnit.MINUTES)
      .writeTimeout(30, TimeUnit.SECONDS)
      .readTimeout(20, TimeUnit.SECONDS)
      .build()

  // 16 random bytes as a lowercase hex string
  private fun generateTaskId(): String {
    val bytes = ByteArray(16)
    SecureRandom().nextBytes(bytes)
    // %02x pads each byte to two digits and prints a negative byte as its unsigned value (-1
    // becomes ff), so the id is always 32 characters.
    return bytes.joinToString("") { "%02x".format(it) }
  }

  private fun closeSocket() {
    try {
      socket?.close(1000, "superseded")
    } catch (_: Exception) {}
    // Cleared even when close throws, so later sendAudioBase64 calls find no socket.
    socket = null
  }

  override fun definition() = ModuleDefinition {
    Name("MemoirStt")

    Events("onLiveText", "onError", "onClosed")

    // openAsync(wsUrl, token) resolves once task-started arrives, rejects on task-failed / socket failure
    AsyncFunction("openAsync") { url: String, token: String, promise: Promise ->
      pendingOpen?.reject("superseded", "new openAsync called before previous resolved", null)
      // The listener below captures this promise, and identity checks against pendingOpen let it
      // settle only while it is still the current one.
      pendingOpen = promise

      // The old socket's listener may still emit onClosed or onError to JavaScript after this, but
      // it no longer clears the new socket.
      closeSocket()
      taskId = generateTaskId()

      val request = Request.Builder()
        .url(url)
        .header("Authorization", "bearer $token")
        .build()

      socket = client.newWebSocket(
        request,
        object : WebSocketListener() {
          // Starts the task as soon as the handshake succeeds, declaring 16000 Hz PCM as the
          // format of the audio that sendAudioBase64 later sends.
          override fun onOpen(ws: WebSocket, response: Response) {
            Log.d("MemoirStt", "ws onOpen http=${response.code}")
            val root = JSONObject()
            root.put("header", JSONObject().apply {
              put("action", "run-task")
              put("task_id", taskId)
              put("streaming", "duplex")
            })
            root.put("payload", JSONObject().apply {
              put("task_group", "audio")
              put("task", "asr")
              put("function", "recognition")
              put("model", "paraformer-realtime-v2")
              put("parameters", JSONObject().apply {
                put("format", "pcm")
                put("sample_rate", 16000)
                put("language_hints", JSONArray(listOf("zh", "en")))
              })
              put("input", JSONObject())
            })
            ws.send(root.toString())
          }

          override fun onMessage(ws: WebSocket, text: String) {
            try {
              val root = JSONObject(text)
              // Messages without a header object are ignored.
              val header = root.optJSONObject("header") ?: return
              when (header.optString("event")) {
                "task-started" -> {
                  Log.d("MemoirStt", "task-started")
                  // The promise from openAsync settles only here, on task-failed, on socket
                  // failure, on a newer openAsync or on close. An open socket alone does not
                  // resolve it.
                  // Settles only this socket's promise, cleared first so a newer openAsync keeps its own.
                  if (pendingOpen === promise) { pendingOpen = null; promise.resolve(null) }
                }
                "result-generated" -> {
                  val payload = root.optJSONObject("payload")
                  val sentence = payload?.optJSONObject("output")?.optJSONObject("sentence")
                  val textOut = sentence?.optString("text")
                  // A sentence lacking sentence_end counts as unfinished; for example
                  // {"text":"hi"} emits text hi with sentenceEnd false, while empty text emits
                  // nothing.
                  val end = sentence?.optBoolean("sentence_end", false) ?: false
                  if (!textOut.isNullOrEmpty()) {
                    sendEvent(
                      "onLiveText",
                      bundleOf(
                        "text" to textOut,
                        "sentenceEnd" to end
                      )
                    )
                  }
                }
                "task-failed" -> {
                  // An empty or missing error_message falls back to the text task-failed.
                  val msg = header.optString("error_message").ifEmpty { "task-failed" }
                  Log.w("MemoirStt", "task-failed: $msg")
                  sendEvent("onError", bundleOf("message" to msg))
                  // After task-started has resolved the promise, a failure reaches JavaScript only
                  // through onError.
                  if (pendingOpen === promise) { pendingOpen = null; promise.reject("task_failed", msg, null) }
                }
                else -> {}
              }
            } catch (e: Exception) {
              // Malformed JSON is logged and dropped rather than failing the socket.
              Log.w("MemoirStt", "onMessage parse: ${e.message}")
            }
          }

          override fun onMessage(ws: WebSocket, bytes: ByteString) {}

          override fun onClosing(ws: WebSocket, code: Int, reason: String) {
            // Echoes the server's close code to complete the closing handshake.
            ws.close(code, reason)
          }

          override fun onClosed(ws: WebSocket, code: Int, reason: String) {
            Log.d("MemoirStt", "ws onClosed $code $reason")
            sendEvent("onClosed", bundleOf("code" to code, "reason" to reason))
            if (socket === ws) socket = null
          }

          override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
            // Falls back to the exception class name when the throwable has no message.
            val msg = t.message ?: t.javaClass.simpleName
            Log.w("MemoirStt", "ws onFailure: $msg, http=${response?.code}")
            sendEvent("onError", bundleOf("message" to msg))
            if (pendingOpen === promise) { pendingOpen = null; promise.reject("ws_fail", msg, t) }
            if (socket === ws) socket = null
          }
        }
      )
    }

    Function("sendAudioBase64") { b64: String ->
      val ws = socket ?: return@Function
      val bytes = try {
        // Invalid base64 throws here and the chunk is skipped.
        Base64.decode(b64, Base64.DEFAULT)
      } catch (e: Exception) {
        Log.w("MemoirStt", "base64 decode failed: ${e.message}")
        return@Function
      }
      ws.send(ByteString.of(*bytes))
    }

    Function("close") {
      socket?.let { ws ->
        try {
          val root = JSONObject()
          root.put("header", JSONObject().apply {
            put("action", "finish-task")
            put("task_id", taskId)
            put("streaming", "duplex")
          })
          root.put("payload", JSONObject().apply {
            put("input", JSONObject())
          })
          ws.send(root.toString())
        } catch (_: Exception) {}
        ws.close(1000, "client finish")
      }
      // Nulling the field first makes this socket's own onClosed skip its clearing step, though
      // the onClosed event still fires.
      socket = null
      pendingOpen?.reject("closed", "close called before open resolved", null)
      pendingOpen = null
    }
  }
}
