// Stands in for Credential Manager: passkeys kept in memory for the process, answers computed
// from the request JSON; no keys, signatures or attestation.
package androidx.credentials

import android.app.Activity
import android.content.Context
import android.os.Bundle

import androidx.credentials.exceptions.CreateCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException

import java.security.SecureRandom
import java.util.Base64

import org.json.JSONException
import org.json.JSONObject

class CredentialManager private constructor() {
  private class Passkey(val rpId: String, val userId: String, val credentialId: String)

  suspend fun createCredential(
    context: Context,
    request: CreatePublicKeyCredentialRequest
  ): CreateCredentialResponse {
    // A destroyed activity can show no credential UI.
    if ((context as? Activity)?.isDestroyed == true) throw CreateCredentialInterruptedException("Activity destroyed")
    val options = try {
      JSONObject(request.requestJson)
    } catch (e: JSONException) {
      throw CreatePublicKeyCredentialDomException("SyntaxError", e.message)
    }
    val rpId = options.optJSONObject("rp")?.optString("id").orEmpty()
    val challenge = options.optString("challenge")
    if (rpId.isEmpty() || challenge.isEmpty()) {
      throw CreatePublicKeyCredentialDomException("TypeError", "rp.id and challenge are required")
    }
    val credentialId = base64Url(ByteArray(16).also { SecureRandom().nextBytes(it) })
    val userId = options.optJSONObject("user")?.optString("id").orEmpty()
    synchronized(passkeys) { passkeys.add(Passkey(rpId, userId, credentialId)) }
    val json = credentialJson(credentialId, clientData("webauthn.create", challenge))
    return CreatePublicKeyCredentialResponse(json.toString())
  }

  suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
    if ((context as? Activity)?.isDestroyed == true) throw GetCredentialException("Activity destroyed")
    // Only passkey options are read. Credential Manager can answer a GetPasswordOption with a
    // saved password, but this stub skips it and never returns a PasswordCredential.
    for (option in request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>()) {
      val options = try {
        JSONObject(option.requestJson)
      } catch (e: JSONException) {
        throw GetCredentialException(e.message)
      }
      val rpId = options.optString("rpId")
      // Picks the last passkey saved for the rp id with no account chooser, where Credential
      // Manager shows the user the matching passkeys to choose from.
      val passkey = synchronized(passkeys) { passkeys.lastOrNull { it.rpId == rpId } } ?: continue
      val json = credentialJson(passkey.credentialId, clientData("webauthn.get", options.optString("challenge")))
      json.getJSONObject("response").put("userHandle", passkey.userId)
      return GetCredentialResponse(PublicKeyCredential(json.toString()))
    }
    // Credential Manager throws its NoCredentialException subclass for this case; the stub throws
    // the base class.
    throw GetCredentialException("No credentials available")
  }

  companion object {
    private val passkeys = mutableListOf<Passkey>()

    fun create(context: Context): CredentialManager = CredentialManager()

    private fun base64Url(bytes: ByteArray): String =
      Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun clientData(type: String, challenge: String): String =
      base64Url(JSONObject().put("type", type).put("challenge", challenge).toString().toByteArray())

    private fun credentialJson(credentialId: String, clientDataJson: String): JSONObject =
      JSONObject().put("id", credentialId).put("rawId", credentialId).put("type", "public-key")
        .put("response", JSONObject().put("clientDataJSON", clientDataJson))
  }
}

class CreatePublicKeyCredentialRequest(
  val requestJson: String,
  val preferImmediatelyAvailableCredentials: Boolean
)

abstract class CreateCredentialResponse

class CreatePublicKeyCredentialResponse(val registrationResponseJson: String) : CreateCredentialResponse()

class CreatePasswordResponse(val data: Bundle) : CreateCredentialResponse()

abstract class CredentialOption

class GetPasswordOption : CredentialOption()

class GetPublicKeyCredentialOption(val requestJson: String) : CredentialOption()

class GetCredentialRequest(val credentialOptions: List<CredentialOption>)

abstract class Credential

class PublicKeyCredential(val authenticationResponseJson: String) : Credential()

class PasswordCredential(val id: String, val password: String) : Credential()

class GetCredentialResponse(val credential: Credential)
