/*
 * Bridges Flutter to the Android Credential Manager over a method channel. onMethodCall checks the
 * arguments, then starts either a combined password-and-passkey sign-in or a passkey registration.
 * Both paths capture the current activity, run the Credential Manager call in a coroutine on the
 * IO dispatcher, and return to the UI thread to complete the Flutter Result. Engine attachment
 * must come first to install the handler, and activity attachment must come before any call,
 * because both operations read the activity field. A sign-in failure becomes a Flutter error,
 * while a registration failure is logged and reported as a successful empty string.
 */
package com.ralritor.passkey_plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePasswordResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialCustomException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialInterruptedException
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PasskeyPlugin: FlutterPlugin, MethodCallHandler,
  ActivityAware , PluginRegistry.ActivityResultListener {
  /**
   * Created in onAttachedToEngine; the name it is built with must match the channel name used on
   * the Dart side.
   */
  private lateinit var channel : MethodChannel

  private var context: Context? = null

  /**
   * Assigned in onAttachedToActivity and onReattachedToActivityForConfigChanges; it must be set
   * before either channel method runs, because both read it without a check.
   */
  private lateinit var activity: Activity

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger,  PASSKEY_SDK_METHOD_CHANNEL)
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // Registration needs both arguments; if either key is absent, call.argument returns null and
    // the call ends with PASSKEY_SDK_ERROR instead of starting registration.
    if (call.method == METHOD_CREATE_PASSKEY) {
      val requestJson = call.argument<String>("request_json")
      val preferImmediatelyAvailableCredentials = call.argument<Boolean>("prefer_immediately_available_credentials")
      if(requestJson != null && preferImmediatelyAvailableCredentials!= null) {
          createPasskey(requestJson, preferImmediatelyAvailableCredentials, result)
      } else {
          result.error(PASSKEY_SDK_ERROR, "Could not get create passkey arguments",null)
      }
    } else if(call.method == METHOD_GET_CREDENTIAL) {
      // Sign-in needs only the request JSON; the password option needs no arguments.
      val requestJson = call.argument<String>("request_json")
      if(requestJson != null) {
          getPassKey(requestJson, result)
      } else {
          result.error(PASSKEY_SDK_ERROR,"Could not get passkey arguments",null)
      }
    } else {
      // Any method name other than the two constants is reported back to Dart as not implemented.
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    // Stops further calls from reaching this instance once the engine detaches.
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity= binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    //not required
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    binding.removeActivityResultListener(this)
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    //not required
  }

  // read the key from the user
  private fun getPassKey(requestJson: String, flutterResult: Result) {
    // Captured in a local so that the coroutine and the runOnUiThread callbacks all use the
    // activity that was current when the call began.
    val activityContext = activity

    // CoroutineScope on the IO dispatcher runs the credential request off the main thread
    val scope = CoroutineScope(Dispatchers.IO)

    val credentialManager = CredentialManager.create(activityContext)

    // 1 - set up a get password request to the credential manager
    val getPasswordOption = GetPasswordOption()

    // 2 - set up a get passkey request to the credential manager
    // make a list of all credential options you are requesting

    val getPasskeyOption: GetPublicKeyCredentialOption =
      GetPublicKeyCredentialOption(requestJson)

    // 3 - set up the combined get credential request
    val getCredentialRequest = GetCredentialRequest(
      listOf(
        getPasswordOption,
        getPasskeyOption
      )
    )

    // launch a coroutine to get the user's password and/or passkey
    scope.launch {
      try {
        // getCredential suspends while the system UI, anchored to activityContext, is shown to the
        // user.
        val result = credentialManager.getCredential(
          activityContext,
          getCredentialRequest
        )
        // Flutter results must be delivered on the platform main thread, so completion is posted
        // back from the IO coroutine.
        activityContext.runOnUiThread { handleSignIn(result, flutterResult) }
      } catch (e: GetCredentialException) {
        // Only GetCredentialException is caught here and turned into a Flutter error.
        activityContext.runOnUiThread { handleGetFailure(e, flutterResult) }
      }
    }
  }

  private fun handleGetFailure(e: GetCredentialException, flutterResult: Result) {
    // The message may be null; toString turns it into the text "null" for the log, while the
    // nullable message itself is passed as the error message.
    Log.e(ERROR_TAG, e.message.toString())
    flutterResult.error(PASSKEY_SDK_ERROR, e.message, null)
  }

  /**
   * A passkey completes the call with a JSON string, and a password completes it with a map, so
   * Dart must handle both result shapes.
   */
  fun handleSignIn(response: GetCredentialResponse, result: Result) {
    // Handle the successfully retrieved credential.
    when (val credential = response.credential) {
      is PublicKeyCredential -> {
        // The authentication response JSON is passed through as an unparsed string.
        result.success(credential.authenticationResponseJson)
      }

      is PasswordCredential -> {
        // Dart receives a map with the keys user_name and password.
        result.success(mapOf("user_name" to credential.id, "password" to credential.password))
      }

      else -> {
        // Catch any unrecognized custom credential type here.
        Log.e(ERROR_TAG, "Unexpected type of credential")
      }
    }
  }

  /**
   * Builds the registration request, then follows the same capture, IO coroutine and UI-thread
   * completion pattern as getPassKey.
   */
  private fun createPasskey(
    requestJson: String,
    preferImmediatelyAvailableCredentials: Boolean,
    flutterResult: Result
  ) {
    // Create a CreatePublicKeyCredentialRequest from the request JSON.
    val createPublicKeyCredentialRequest =
      CreatePublicKeyCredentialRequest(
        // Contains the request in JSON format.
        requestJson = requestJson,
        // Defines whether you prefer to use only immediately available
        // credentials, not hybrid credentials, to fulfill this request.
        preferImmediatelyAvailableCredentials = preferImmediatelyAvailableCredentials,
      )

    val activityContext = activity
    val scope = CoroutineScope(Dispatchers.IO)
    val credentialManager = CredentialManager.create(activityContext)

    // use coroutine scope to create the Credential
    scope.launch {
      try {
        // createCredential suspends while the provider's creation UI, anchored to activityContext,
        // is shown.
        val result = credentialManager.createCredential(
          activityContext,
          createPublicKeyCredentialRequest,
        )
        activityContext.runOnUiThread { handlePasskeyRegistrationResult(result, flutterResult) }
      } catch (e: CreateCredentialException) {
        // Only CreateCredentialException is caught; handleFailure always completes the call with
        // success.
        activityContext.runOnUiThread { handleFailure(e, flutterResult) }
      }
    }
  }

  private fun handlePasskeyRegistrationResult(result: CreateCredentialResponse?, flutterResult: Result) {
    // Dispatches on the concrete response subtype; the public-key branch returns the registration
    // JSON as a string.
    when (result) {
      is CreatePublicKeyCredentialResponse -> {
        // Handle the successfully returned credential.
        flutterResult.success(result.registrationResponseJson)
      }

      is CreatePasswordResponse -> {
        // Handle the successfully returned credential.
        flutterResult.success(result.data)
      }
    }
  }

  // Log the failure and complete the call with an empty string.
  private fun handleFailure(e: CreateCredentialException, flutterResult: Result) {
    // Each known subtype logs a different detail: the DOM error for DOM exceptions, the cause for
    // cancellation, and the message for the rest.
    when (e) {
      is CreatePublicKeyCredentialDomException -> {
        Log.e(ERROR_TAG, e.domError.toString())
      }
      is CreateCredentialCancellationException -> {
        Log.e(ERROR_TAG, e.cause.toString())
      }
      is CreateCredentialInterruptedException -> {
          Log.e(ERROR_TAG, e.message.toString())
      }
      is CreateCredentialProviderConfigurationException -> {
        Log.e(ERROR_TAG, e.message.toString())
      }
      is CreateCredentialUnknownException -> {
        Log.e(ERROR_TAG, e.message.toString())
      }
      is CreateCredentialCustomException -> {
        Log.e(ERROR_TAG, e.message.toString())
      }
      else -> Log.w(TAG, "Unexpected exception type ${e::class.java.name}")
    }
    // Unlike the sign-in path, Dart sees a successful result here, so an empty string is how it
    // detects a failed registration.
    flutterResult.success("")
  }

  /**
   * The method names and the channel name must match the strings used by the Dart side of the
   * plugin.
   */
  companion object {
    const val METHOD_CREATE_PASSKEY: String = "createPasskey"
    const val METHOD_GET_CREDENTIAL: String = "getCredential"
    const val PASSKEY_SDK_ERROR: String = "FlutterPasskeySdkError"
    const val PASSKEY_SDK_METHOD_CHANNEL: String = "passkey_sdk_method_channel"
    const val TAG: String = "Passkey Plugin Logs"
    const val ERROR_TAG: String = "Passkey Plugin Logs ERROR"
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    return true
  }
}
