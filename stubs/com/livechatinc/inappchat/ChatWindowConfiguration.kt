// Replaces LiveChat's Android SDK: the chat window's configuration, handed on as a Bundle.
package com.livechatinc.inappchat

import android.os.Bundle

/**
 * Builder gathers optional values for build(); asBundle() puts each non-null one into a Bundle
 * under the companion keys, which ChatWindowActivity reads back to display.
 */
class ChatWindowConfiguration(
  val licenceNumber: String?,
  val groupId: String?,
  val visitorName: String?,
  val visitorEmail: String?,
  val customParams: HashMap<String, String>?
) {
  /** Every value that was set, under the keys below. */
  fun asBundle(): Bundle = Bundle().apply {
    licenceNumber?.let { putString(KEY_LICENCE_NUMBER, it) }
    groupId?.let { putString(KEY_GROUP_ID, it) }
    visitorName?.let { putString(KEY_VISITOR_NAME, it) }
    visitorEmail?.let { putString(KEY_VISITOR_EMAIL, it) }
    customParams?.let { putSerializable(KEY_CUSTOM_PARAMS, it) }
  }

  class Builder {
    private var licenceNumber: String? = null
    private var groupId: String? = null
    private var visitorName: String? = null
    private var visitorEmail: String? = null
    private var customParams: HashMap<String, String>? = null

    fun setLicenceNumber(licenceNumber: String) = apply { this.licenceNumber = licenceNumber }

    fun setGroupId(groupId: String) = apply { this.groupId = groupId }

    fun setVisitorName(visitorName: String) = apply { this.visitorName = visitorName }

    fun setVisitorEmail(visitorEmail: String) = apply { this.visitorEmail = visitorEmail }

    fun setCustomParams(customParams: HashMap<String, String>) = apply { this.customParams = customParams }

    fun build() = ChatWindowConfiguration(licenceNumber, groupId, visitorName, visitorEmail, customParams)
  }

  companion object {
    const val KEY_LICENCE_NUMBER = "KEY_LICENCE_NUMBER"
    const val KEY_GROUP_ID = "KEY_GROUP_ID"
    const val KEY_VISITOR_NAME = "KEY_VISITOR_NAME"
    const val KEY_VISITOR_EMAIL = "KEY_VISITOR_EMAIL"
    const val KEY_CUSTOM_PARAMS = "KEY_CUSTOM_PARAMS"
  }
}
