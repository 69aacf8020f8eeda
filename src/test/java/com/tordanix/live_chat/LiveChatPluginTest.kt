/*
 * Checks that startChat on the live chat channel opens ChatWindowActivity with the call's
 * arguments as intent extras, and that an empty licence or a missing activity is answered with an
 * error code.
 */
package com.tordanix.live_chat

import com.livechatinc.inappchat.ChatWindowActivity
import com.livechatinc.inappchat.ChatWindowConfiguration

import example.FlutterHost

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveChatPluginTest {
  private val host = FlutterHost()

  private fun startChat(arguments: Map<String, Any?>) = host.send("com.tordanix.live_chat", "startChat", arguments)

  @Test
  fun startChatOpensTheChatWindowWithItsConfiguration() {
    val customParams = mapOf("plan" to "gold", "lang" to "en")
    val reply = startChat(mapOf(
      "licenseNo" to "1234567", "groupId" to "2", "visitorName" to "Ann",
      "visitorEmail" to "ann@example.com", "customParams" to customParams
    ))
    assertEquals(true, reply.value)
    // nextStartedActivity pops the intent Robolectric recorded on the host activity; when nothing
    // was started it is null, and the !! below fails the test.
    val intent = shadowOf(host.activity).nextStartedActivity
    assertEquals(ChatWindowActivity::class.java.name, intent.component!!.className)
    val extras = intent.extras!!
    assertEquals("1234567", extras.getString(ChatWindowConfiguration.KEY_LICENCE_NUMBER))
    assertEquals("2", extras.getString(ChatWindowConfiguration.KEY_GROUP_ID))
    assertEquals("Ann", extras.getString(ChatWindowConfiguration.KEY_VISITOR_NAME))
    assertEquals("ann@example.com", extras.getString(ChatWindowConfiguration.KEY_VISITOR_EMAIL))
    // The stub stores the params with putSerializable. The HashMap read back equals the Kotlin map
    // because Map equality compares entries.
    assertEquals(customParams, extras.getSerializable(ChatWindowConfiguration.KEY_CUSTOM_PARAMS))
  }

  @Test
  fun emptyLicenceRepliesLicenseNumberNotFound() {
    assertEquals("LICENSE_NUMBER_NOT_FOUND", startChat(mapOf("licenseNo" to "")).errorCode)
  }

  @Test
  fun detachedActivityRepliesActivityNotFound() {
    // The test expects the call to still reach the plugin after onDetachedFromActivity, since the
    // ACTIVITY_NOT_FOUND code comes from the plugin, which now has no activity.
    host.liveChat.onDetachedFromActivity()
    assertEquals("ACTIVITY_NOT_FOUND", startChat(mapOf("licenseNo" to "1234567")).errorCode)
  }
}
