/*
 * Routes callbacks to whatever object `target` holds. Three overrides forward a single call.
 * `onMessage` answers a channel message by asking the package manager whether any activity can
 * open a URL. Once past its casts, `onMessage` replies with either a one-element Boolean list or a
 * three-element error list.
 */
package com.mivonia.proxy.singbox

import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.util.Log

import com.yandex.div.core.view2.divs.widgets.DivPagerView
import com.yandex.div.internal.widget.indicator.PagerIndicatorView
import com.yandex.div.internal.widget.tabs.HeightCalculatorFactory

import io.flutter.embedding.android.KeyboardManager
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.BasicMessageChannel
import io.nekohasekai.libbox.Func

import launcher.ChannelError
import launcher.LaunchApi
import launcher.Launcher

/**
 * Single callback object for several interfaces; each callback casts [target]
 * to the type it works on.
 */
class HandlerAdapter(val target: Any?) : Func, DivPagerView.OnItemsUpdatedCallback,
    HeightCalculatorFactory.MeasureTabHeightFn, KeyEventChannel.EventResponseHandler,
    BasicMessageChannel.MessageHandler<Any?> {

    override fun a() {
        PagerIndicatorView.a(target as PagerIndicatorView)
    }

    override fun invoke() {
        (target as CancellationSignal).cancel()
    }

    override fun onFrameworkResponse(handled: Boolean) {
        val responder = target as KeyboardManager.Responder.OnKeyEventHandledCallback
        responder.onKeyEventHandled(handled)
    }

    /**
     * The message must be a list whose first element is the URL string. These casts run before the
     * try, so a malformed message throws here instead of producing an error reply.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        val api = target as LaunchApi
        val args = message as List<Any?>
        val url = args[0] as String
        val result: List<Any?> = try {
            // Because this cast sits inside the try, a `LaunchApi` that is not a `Launcher` comes
            // back to the caller as a `ClassCastException` error list.
            val launcher = api as Launcher
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            // A null result (no activity matches) yields false, and so does a match that is only
            // the fallback component.
            val name = intent.resolveActivity(launcher.contextProvider.context.packageManager)
            val shortName = name?.toShortString()
            // The fallback component means no real activity can handle the URL.
            listOf(if (shortName != null) "{com.android.fallback/com.android.fallback.Fallback}" != shortName else false)
        } catch (e: Throwable) {
            // Both error shapes have three elements (code, message, details); `ChannelError`
            // leaves details null.
            if (e is ChannelError) {
                listOf(e.code, e.errorMessage, null)
            } else {
                listOf(
                    e.javaClass.simpleName,
                    e.toString(),
                    "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e),
                )
            }
        }
        reply.reply(result)
    }
}
