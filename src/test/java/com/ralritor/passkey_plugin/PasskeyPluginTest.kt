/*
 * Sends createPasskey and getCredential calls to the passkey plugin over its method channel and
 * checks the replies against what the in-memory CredentialManager stub produces. Successful
 * replies hold the credential as a JSON string that the tests parse, and failures are matched on
 * PASSKEY_SDK_ERROR.
 */
package com.ralritor.passkey_plugin

import androidx.credentials.GetCredentialResponse
import androidx.credentials.PasswordCredential

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

import example.FlutterHost
import example.Reply

import java.util.Base64

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasskeyPluginTest {
  private val host = FlutterHost()

  private fun send(method: String, arguments: Map<String, Any?>) =
    host.send(PasskeyPlugin.PASSKEY_SDK_METHOD_CHANNEL, method, arguments)

  private fun create(requestJson: String) =
    send("createPasskey", mapOf("request_json" to requestJson, "prefer_immediately_available_credentials" to true))

  /**
   * The stub builds clientDataJSON as base64url of a JSON object holding type and challenge, so
   * decoding it gives back the challenge sent with the request; for the sign-in below that is c3.
   */
  private fun challengeOf(credential: JSONObject): String {
    val clientData = credential.getJSONObject("response").getString("clientDataJSON")
    return JSONObject(String(Base64.getUrlDecoder().decode(clientData))).getString("challenge")
  }

  @Test
  fun signsInWithThePasskeyCreatedForTheRp() {
    val created = JSONObject(create("""{"rp":{"id":"a.example"},"user":{"id":"alice"},"challenge":"c1"}""").value as String)
    // A second passkey under another rp id shows that sign-in picks by rpId: asking for a.example
    // must return alice's credential id, not bob's.
    create("""{"rp":{"id":"b.example"},"user":{"id":"bob"},"challenge":"c2"}""")
    val signedIn = JSONObject(send("getCredential", mapOf("request_json" to """{"rpId":"a.example","challenge":"c3"}""")).value as String)
    assertEquals(created.getString("id"), signedIn.getString("id"))
    assertEquals("alice", signedIn.getJSONObject("response").getString("userHandle"))
    assertEquals("c1", challengeOf(created))
    assertEquals("c3", challengeOf(signedIn))
  }

  @Test
  fun failedSignInRepliesError() {
    val reply = send("getCredential", mapOf("request_json" to """{"rpId":"nobody.example","challenge":"c"}"""))
    assertEquals(PasskeyPlugin.PASSKEY_SDK_ERROR, reply.errorCode)
  }

  @Test
  fun createsWithTheNewActivityAfterAConfigChange() {
    // recreate() destroys the old activity, and controller.get() then yields a new one. The stub
    // refuses a destroyed activity, so creation succeeds only if the plugin uses the reattached
    // activity.
    host.passkey.onDetachedFromActivityForConfigChanges()
    host.controller.recreate()
    host.passkey.onReattachedToActivityForConfigChanges(ActivityPluginBinding(host.activity))
    val created = create("""{"rp":{"id":"a.example"},"challenge":"c"}""").value as String
    assertEquals("public-key", JSONObject(created).getString("type"))
  }

  @Test
  fun missingArgumentsReplyError() {
    val noBoolean = send("createPasskey", mapOf("request_json" to """{"rp":{"id":"a.example"},"challenge":"c"}"""))
    assertEquals(PasskeyPlugin.PASSKEY_SDK_ERROR, noBoolean.errorCode)
    assertEquals(PasskeyPlugin.PASSKEY_SDK_ERROR, send("getCredential", mapOf()).errorCode)
  }

  @Test
  fun refusedCreationRepliesEmptyString() {
    // Without a challenge the stub throws a TypeError DOM exception, and the test expects Dart to
    // get a success with an empty string rather than an error.
    assertEquals("", create("""{"rp":{"id":"a.example"},"user":{"id":"alice"}}""").value)
  }

  @Test
  fun passwordSignInRepliesUserNameAndPassword() {
    val reply = Reply()
    // Called directly because the stub never answers with a password. The reply is read without
    // await, so it must be given before handleSignIn returns.
    host.passkey.handleSignIn(GetCredentialResponse(PasswordCredential("ann", "secret")), reply)
    assertEquals(mapOf("user_name" to "ann", "password" to "secret"), reply.value)
  }
}
