/*
 * Provides the harness that plays the Flutter app. FlutterHost attaches both plugins to one
 * in-process messenger and one Robolectric activity, and Reply collects a channel's answer while
 * pumping the main looper until it arrives. PluginExample uses both to replay calls from a text
 * file, printing each reply and, when a call started an activity, what that activity shows.
 */
package example

import android.app.Activity
import android.os.Looper
import android.widget.TextView

import com.ralritor.passkey_plugin.PasskeyPlugin
import com.tordanix.live_chat.LiveChatPlugin

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Plays Flutter's part: builds an activity and attaches both plugins to one messenger, as Flutter's
 * plugin registrant would.
 */
class FlutterHost {
  val messenger = BinaryMessenger()
  val controller = Robolectric.buildActivity(Activity::class.java).setup()
  /**
   * This is a getter rather than a stored value, so after controller.recreate() it returns the new
   * activity instance.
   */
  val activity: Activity get() = controller.get()
  val engineBinding = FlutterPluginBinding(activity.applicationContext, messenger)
  val passkey = PasskeyPlugin()
  val liveChat = LiveChatPlugin()

  /**
   * Engine attachment comes before activity attachment, the order Flutter uses. Both plugins share
   * one ActivityPluginBinding.
   */
  init {
    passkey.onAttachedToEngine(engineBinding)
    liveChat.onAttachedToEngine(engineBinding)
    val activityBinding = ActivityPluginBinding(activity)
    passkey.onAttachedToActivity(activityBinding)
    liveChat.onAttachedToActivity(activityBinding)
  }

  /** Sends a call as Dart would and runs the main looper a bounded time for its reply. */
  fun send(channel: String, method: String, arguments: Map<String, Any?>): Reply =
    Reply().also { messenger.send(channel, MethodCall(method, arguments), it); it.await() }
}

/** As in Flutter, a reply from any thread but the main one throws and never reaches Dart. */
class Reply : MethodChannel.Result {
  private val done = CountDownLatch(1)
  val replied get() = done.count == 0L
  var value: Any? = null
  var errorCode: String? = null
  var errorMessage: String? = null
  var notImplemented = false

  override fun success(result: Any?) {
    onMainThread()
    value = result
    done.countDown()
  }

  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    onMainThread()
    this.errorCode = errorCode
    this.errorMessage = errorMessage
    done.countDown()
  }

  override fun notImplemented() {
    onMainThread()
    notImplemented = true
    done.countDown()
  }

  private fun onMainThread() = check(Looper.getMainLooper().isCurrentThread) { "reply off the main thread" }

  /**
   * In Robolectric the test runs on the main thread, so replies posted to the main looper run only
   * when it is idled. The loop waits 10 ms on the latch, idles the looper and repeats until a
   * reply arrives or WAIT_SECONDS (5 s) pass; on timeout, replied stays false.
   */
  fun await() {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS)
    while (!done.await(10, TimeUnit.MILLISECONDS) && System.nanoTime() < end) shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * A missing reply is checked first, because value and errorCode are also null then.
   */
  override fun toString() = when {
    !replied -> "no reply within $WAIT_SECONDS s"
    notImplemented -> "not implemented"
    errorCode != null -> "error $errorCode: $errorMessage"
    else -> "success: $value"
  }

  companion object {
    const val WAIT_SECONDS = 5L
  }
}

/** Runs the calls in the file named by -Dcalls: `channel method {json arguments}`, one a line. */
@RunWith(RobolectricTestRunner::class)
class PluginExample {
  @Test
  fun run() {
    ShadowLog.stream = System.out
    val host = FlutterHost()
    val calls = System.getProperty("calls") ?: error("give the calls file with -Dcalls=FILE")
    for (line in File(calls).readLines().filter { it.isNotBlank() }) {
      // Splitting into at most three fields lets the JSON contain spaces. The appended "{}" fills
      // in missing arguments: for example, "com.tordanix.live_chat endChat" becomes channel,
      // endChat and {}, while a line that has JSON drops the extra "{}" at take(3).
      val (channel, method, json) = (line.trim().split(Regex("\\s+"), 3) + "{}").take(3)
      println("> $channel $method $json")
      println("< ${host.send(channel, method, toMap(JSONObject(json)))}")
      // Each started activity is popped here, so it is shown once; a call that started none moves
      // on to the next line.
      val started = shadowOf(host.activity).nextStartedActivity ?: continue
      @Suppress("UNCHECKED_CAST")
      val type = Class.forName(started.component!!.className) as Class<Activity>
      val opened = Robolectric.buildActivity(type, started).setup().get()
      val shown = opened.findViewById<android.view.ViewGroup>(android.R.id.content)?.getChildAt(0)
      println("${type.simpleName} shows:\n${(shown as? TextView)?.text}")
    }
  }

  /**
   * Converts nested objects recursively, so a nested JSON object such as customParams arrives as a
   * Map; JSONArray and other values stay as org.json returns them.
   */
  private fun toMap(json: JSONObject): Map<String, Any?> =
    json.keys().asSequence().associateWith { key ->
      json.get(key).let { if (it is JSONObject) toMap(it) else it }
    }
}
