/*
 * Checks channel routing for both plugins: an unknown method name and a call made after the plugin
 * leaves the engine both end as notImplemented.
 */
package example

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
  private val passkeyCall = mapOf(
    "request_json" to """{"rp":{"id":"channels.example"},"challenge":"c"}""",
    "prefer_immediately_available_credentials" to false
  )

  @Test
  fun unknownMethodIsNotImplementedOnBothChannels() {
    val host = FlutterHost()
    assertTrue(host.send("passkey_sdk_method_channel", "deletePasskey", passkeyCall).notImplemented)
    assertTrue(host.send("com.tordanix.live_chat", "endChat", mapOf("licenseNo" to "1")).notImplemented)
  }

  @Test
  fun detachedFromEngineTheChannelsHaveNoHandler() {
    val host = FlutterHost()
    host.passkey.onDetachedFromEngine(host.engineBinding)
    host.liveChat.onDetachedFromEngine(host.engineBinding)
    // Once each plugin detaches, the messenger has no handler for its channel and answers
    // notImplemented itself, so this passes only if detaching clears the handler.
    assertTrue(host.send("passkey_sdk_method_channel", "createPasskey", passkeyCall).notImplemented)
    assertTrue(host.send("com.tordanix.live_chat", "startChat", mapOf("licenseNo" to "1")).notImplemented)
  }
}
