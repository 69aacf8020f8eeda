// Stands in for Flutter's engine: how it hands its activity to a plugin.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
  fun onAttachedToActivity(binding: ActivityPluginBinding)

  fun onDetachedFromActivityForConfigChanges()

  fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

  fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
  fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
    // This stand-in delivers no activity results, so no listener is kept to remove.
  }
}
