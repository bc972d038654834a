/*
 * Tests LiveSpeechModule against a MockWebServer whose WebSocket upgrade hands the server end to a
 * Peer. A Peer records what the module sends and replies with protocol messages. Module events
 * land in a queue as text, so each test reads frames and events in arrival order with a 5-second
 * limit. A test enqueues its server responses before calling openAsync, because each handshake
 * takes the next queued response.
 */
package app.speech

import expo.modules.kotlin.Promise
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveSpeechModuleTest {
  private val server = MockWebServer()
  private val module = LiveSpeechModule()
  private val definition = module.definition()
  private val events = LinkedBlockingQueue<String>()
  /**
   * The server message that lets a pending openAsync resolve.
   */
  private val taskStarted = """{"header":{"event":"task-started"}}"""

  init {
    // Keys are sorted so an event reads the same on every run, for example "onClosed [code=4000,
    // reason=bye]".
    module.eventListener = { name, b -> events.add("$name " + b.keySet().sorted().map { "$it=${b.get(it)}" }) }
  }

  @After
  fun tearDown() = server.shutdown()

  /**
   * Text frames are stored as String, binary ones as ByteString and a close as its Int code.
   */
  private class Peer : WebSocketListener() {
    val frames = LinkedBlockingQueue<Any>()
    lateinit var socket: WebSocket
    override fun onOpen(ws: WebSocket, response: Response) { socket = ws }
    override fun onMessage(ws: WebSocket, text: String) { frames.add(text) }
    override fun onMessage(ws: WebSocket, bytes: ByteString) { frames.add(bytes) }
    // Answers with the same code and reason so the close handshake can finish.
    override fun onClosing(ws: WebSocket, code: Int, reason: String) { frames.add(code); ws.close(code, reason) }
    fun next(): Any? = frames.poll(5, SECONDS)
    fun send(json: String) = socket.send(json)
  }

  /**
   * Must come before open(), or the handshake would meet an empty response queue.
   */
  private fun peer() = Peer().also { server.enqueue(MockResponse().withWebSocketUpgrade(it)) }
  private fun open() = definition.call("openAsync", server.url("/").toString(), "T") as Promise
  /**
   * Null when the promise resolves; otherwise it is the "code: message" text.
   */
  private fun rejection(p: Promise) = runCatching { p.get(5, SECONDS) }.exceptionOrNull()?.cause?.message
  private fun nextEvent() = events.poll(5, SECONDS)
  /**
   * Consumes the run-task frame, answers task-started and waits for resolution, leaving a live
   * session.
   */
  private fun started(peer: Peer) = open().also { peer.next(); peer.send(taskStarted); it.get(5, SECONDS) }
  private fun result(output: String) = """{"header":{"event":"result-generated"},"payload":{"output":$output}}"""

  @Test
  fun openAsyncSendsRunTaskAndResolvesOnTaskStarted() {
    val peer = peer()
    val promise = open()
    assertEquals("bearer T", server.takeRequest().getHeader("Authorization"))
    // The 32-hex-digit task id differs per session, so it is masked as ID.
    assertEquals(
      """{"header":{"action":"run-task","task_id":"ID","streaming":"duplex"},"payload":{"task_group":"audio","task":"asr",""" +
        """"function":"recognition","model":"paraformer-realtime-v2","parameters":{"format":"pcm","sample_rate":16000,""" +
        """"language_hints":["zh","en"]},"input":{}}}""",
      peer.next().toString().replace(Regex("[0-9a-f]{32}"), "ID")
    )
    // Sending run-task alone does not resolve the promise.
    assertEquals(false, promise.isDone)
    peer.send(taskStarted)
    assertEquals(null, promise.get(5, SECONDS))
  }

  @Test
  fun resultsBecomeLiveTextAndEmptyOnesAreDropped() {
    val peer = peer()
    started(peer)
    // Of these four results, the empty text and the missing sentence produce no event, and a
    // missing sentence_end becomes false.
    peer.send(result("""{"sentence":{"text":"go","sentence_end":true}}"""))
    peer.send(result("""{"sentence":{"text":""}}"""))
    peer.send(result("{}"))
    peer.send(result("""{"sentence":{"text":"go on"}}"""))
    assertEquals("onLiveText [sentenceEnd=true, text=go]", nextEvent())
    assertEquals("onLiveText [sentenceEnd=false, text=go on]", nextEvent())
  }

  @Test
  fun audioGoesAsBinaryFramesAndBadBase64DropsOnlyThatChunk() {
    val peer = peer()
    started(peer)
    // "A" is not valid Base64, so only that chunk is skipped and the third one is still sent.
    for (chunk in listOf("AAEC/w==", "A", "AwQ=")) definition.call("sendAudioBase64", chunk)
    assertEquals(byteArrayOf(0, 1, 2, -1).toByteString(), peer.next())
    assertEquals(byteArrayOf(3, 4).toByteString(), peer.next())
  }

  @Test
  fun failedHandshakeAndTaskFailedGiveOnErrorAndRejectOpen() {
    server.enqueue(MockResponse().setResponseCode(401))
    var promise = open()
    val message = "Expected HTTP 101 response but was '401 Client Error'"
    assertEquals("onError [message=$message]", nextEvent())
    assertEquals("ws_fail: $message", rejection(promise))
    val peer = peer()
    promise = open()
    peer.next()
    // An empty error_message is reported as "task-failed".
    peer.send("""{"header":{"event":"task-failed","error_message":""}}""")
    assertEquals("onError [message=task-failed]", nextEvent())
    assertEquals("task_failed: task-failed", rejection(promise))
  }

  @Test
  fun closeFinishesTheTaskAndRejectsAPendingOpen() {
    val peer = peer()
    val promise = open()
    // Kept so the finish-task frame can be checked against the same id.
    val taskId = Regex("[0-9a-f]{32}").find(peer.next().toString())!!.value
    definition.call("close")
    assertEquals("""{"header":{"action":"finish-task","task_id":"$taskId","streaming":"duplex"},"payload":{"input":{}}}""", peer.next())
    // After finish-task the module closes with code 1000.
    assertEquals(1000, peer.next())
    assertEquals("closed: close called before open resolved", rejection(promise))
  }

  @Test
  fun serverCloseGivesOnClosed() {
    val peer = peer()
    started(peer)
    peer.socket.close(4000, "bye")
    assertEquals("onClosed [code=4000, reason=bye]", nextEvent())
  }

  @Test
  fun supersededSocketsLeaveTheNewSessionAlone() {
    // The one-second delay keeps the first handshake pending while the second open starts.
    server.enqueue(MockResponse().setResponseCode(401).setHeadersDelay(1, SECONDS))
    // Waiting for the first request makes sure the second handshake gets the second peer's
    // response.
    open().also { server.takeRequest() }
    val second = peer()
    val promise = open()
    nextEvent() // its failure
    second.next().also { second.send(taskStarted) }
    assertEquals(null, promise.get(5, SECONDS))
    // Opening a third session closes the second with code 1000 and reason superseded, and this is
    // still reported as onClosed.
    val third = peer().also { started(it) }
    assertEquals("onClosed [code=1000, reason=superseded]", nextEvent())
    Thread.sleep(100) // lets onClosed end
    definition.call("sendAudioBase64", "AwQ=")
    // Audio reaches only the newest session.
    assertEquals(byteArrayOf(3, 4).toByteString(), third.next())
  }
}
