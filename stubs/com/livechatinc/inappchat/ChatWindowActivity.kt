// Replaces LiveChat's Android SDK: the chat window. The LiveChat service can't be reached from
// here, so it shows the configuration that its intent carries.
package com.livechatinc.inappchat

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class ChatWindowActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val extras = intent.extras ?: Bundle()
    val lines = listOf(
      "Licence" to ChatWindowConfiguration.KEY_LICENCE_NUMBER,
      "Group" to ChatWindowConfiguration.KEY_GROUP_ID,
      "Visitor" to ChatWindowConfiguration.KEY_VISITOR_NAME,
      "Email" to ChatWindowConfiguration.KEY_VISITOR_EMAIL
    ).mapNotNull { (label, key) -> extras.getString(key)?.let { "$label: $it" } }
    @Suppress("DEPRECATION")
    val customParams = extras.getSerializable(ChatWindowConfiguration.KEY_CUSTOM_PARAMS) as? Map<*, *>
    val params = customParams.orEmpty().map { (key, value) -> "$key: $value" }
    setContentView(TextView(this).apply { text = (lines + params).joinToString("\n") })
  }
}
