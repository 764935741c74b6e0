/*
 * Bridges Flutter message-channel calls and one activity result to work chosen by the integer kind
 * given at construction, with target cast to whatever that kind expects. Kind 1 writes a boolean
 * into the plugin's SharedPreferences and replies with a one-element list holding the commit
 * result. Any other kind decodes four positional arguments, opens a URL through LaunchApi, and
 * replies with either a one-element result list or a three-element error list. Activity results go
 * to MainActivity whatever the kind, so target must be a MainActivity when this is registered as a
 * result callback.
 */
package com.mivonia.proxy

import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.sharedpreferences.Messages
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import io.flutter.plugins.urllauncher.BrowserOptions
import io.flutter.plugins.urllauncher.WebViewOptions
import launcher.ChannelError
import launcher.LaunchApi

class PluginMessageHandler(val kind: Int, val target: Any) : ActivityResultCallback<ActivityResult>, BasicMessageChannel.MessageHandler<Any?> {

    override fun onActivityResult(result: ActivityResult) {
        // The cast throws ClassCastException unless target is a MainActivity, because kind is not
        // consulted on this path.
        MainActivity.handleVpnPermissionResult(target as MainActivity, result)
    }

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {

        when (kind) {

            // Shared preferences: store a boolean value.
            1 -> {
                val holder = target as Messages.SharedPreferencesApi

                var list: ArrayList<Any?>

                // Index 0 is the key and index 1 the boolean; these reads sit outside the try, so
                // a malformed message throws out of onMessage instead of producing an error reply.
                val data = message as ArrayList<*>
                val key = data[0] as String?
                val value = data[1] as Boolean?

                try {
                    val prefs = (holder as SharedPreferencesPlugin).preferences
                    // commit() writes synchronously and returns whether it succeeded; a null value
                    // makes value!! throw, and the catch turns that into an error list through
                    // Messages.wrapError.
                    val success = prefs.edit().putBoolean(key, value!!).commit()
                    list = ArrayList()
                    list.add(0, success)
                } catch (error: Throwable) {
                    list = Messages.wrapError(error)
                }

                reply.reply(list)
            }

            // URL launcher: open a URL inside the app.
            else -> {
                val api = target as LaunchApi

                // Arguments arrive in fixed order: url, custom-tab flag, web-view options, browser
                // options; as in the preferences branch, decoding happens outside the try.
                val args = message as List<Any?>
                val url = args[0] as String
                val allowCustomTab = args[1] as Boolean
                val webViewOptions = args[2] as WebViewOptions
                val browserOptions = args[3] as BrowserOptions

                val result: List<Any?> = try {
                    // A success reply is a one-element list, which keeps it distinct from the
                    // three-element error lists below.
                    listOf(api.openUrl(url, allowCustomTab, webViewOptions, browserOptions))
                } catch (error: Throwable) {
                    // Either way the reply is a three-element error list: ChannelError gives its code
                    // and errorMessage plus null, and any other error gives class name, text, and
                    // cause with stack trace.
                    if (error is ChannelError) {
                        listOf(error.code, error.errorMessage, null)
                    } else {
                        listOf(
                            error.javaClass.simpleName,
                            error.toString(),
                            "Cause: " + error.cause + ", Stacktrace: " + Log.getStackTraceString(error),
                        )
                    }
                }

                reply.reply(result)
            }
        }
    }
}
