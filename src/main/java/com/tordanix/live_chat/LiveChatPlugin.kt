/*
 * Handles a single channel method, startChat. It reads a license number and optional visitor
 * details from the call, builds a ChatWindowConfiguration from them, and launches
 * ChatWindowActivity with that configuration as intent extras. The activity field follows the
 * ActivityAware callbacks and is cleared on every detach, so startChat fails with
 * ACTIVITY_NOT_FOUND while no activity is attached.
 */
package com.tordanix.live_chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.livechatinc.inappchat.ChatWindowActivity
import com.livechatinc.inappchat.ChatWindowConfiguration

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Bridges the "com.tordanix.live_chat" channel to the LiveChat chat window, which opens as its own
 * Android activity over the Flutter activity.
 */
class LiveChatPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /**
   * Null before attachment and after any detach; startChat checks it before launching.
   */
  private var activity: Activity? = null
  private lateinit var channel : MethodChannel

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.tordanix.live_chat")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "startChat" -> startChat(call, result)
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // Cleared during configuration changes so a destroyed activity is never used; the reattach
    // callback supplies the new one.
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    activity = null
  }

  private fun startChat(call: MethodCall, result: Result) {
    // The argument key is "licenseNo"; it is the only required argument.
    val licenceNo: String? = call.argument("licenseNo")
    val customParams: Map<String, String>? = call.argument("customParams")
    val groupId: String? = call.argument("groupId")
    val name: String? = call.argument("visitorName")
    val email: String? = call.argument("visitorEmail")

    // Both null and an empty string fall through to LICENSE_NUMBER_NOT_FOUND.
    if (!licenceNo.isNullOrEmpty()) {
      // The elvis branch completes the call with an error and returns from startChat, since
      // result.error returns Unit.
      val activity = activity ?: return result.error(
          "ACTIVITY_NOT_FOUND",
          "An active activity is required to start Chat.",
          null
      )

      val configuration = ChatWindowConfiguration.Builder()
      configuration.setLicenceNumber(licenceNo)

      // Each optional field is set only when non-empty, so an empty string from Dart leaves the
      // builder's own value in place.
      if (!groupId.isNullOrEmpty()) {
        configuration.setGroupId(groupId)
      }
      if (!name.isNullOrEmpty()) {
        configuration.setVisitorName(name)
      }
      if (!email.isNullOrEmpty()) {
        configuration.setVisitorEmail(email)
      }
      if (!customParams.isNullOrEmpty()) {
        // Passes a HashMap copy of the custom parameters to the builder.
        configuration.setCustomParams(HashMap(customParams))
      }

      // The built configuration is converted to a Bundle and attached as extras for
      // ChatWindowActivity to read.
      val chatWindowConfiguration: Bundle = configuration.build().asBundle()
      val intent = Intent(activity, ChatWindowActivity::class.java)
      intent.putExtras(chatWindowConfiguration)
      activity.startActivity(intent)

      // Completes as soon as the activity is started; it does not wait for the chat window to
      // close.
      result.success(true)
    } else {
      result.error(
          "LICENSE_NUMBER_NOT_FOUND",
          "Please provide an valid licence no from LiveChat console",
          null
      )
    }
  }
}
