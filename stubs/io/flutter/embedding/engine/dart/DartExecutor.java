/*
 * Stand-in for Flutter's DartExecutor (the Flutter engine is not available here). It is the
 * messenger between the platform and Dart: platform handlers receive what Dart sends
 * (handleMessageFromDart), and Dart's handlers (setDartMessageHandler) receive what the platform
 * sends. A host that plays Dart's part uses those two members.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        register(platformHandlers, channel, handler);
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        deliver(dartHandlers, channel, message, callback);
    }

    /** Dart's side: a message from Dart to the platform handler of the channel. */
    public void handleMessageFromDart(String channel, Object message, BinaryReply reply) {
        deliver(platformHandlers, channel, message, reply);
    }

    /** Dart's side: receives what the platform sends on the channel. */
    public void setDartMessageHandler(String channel, BinaryMessageHandler handler) {
        register(dartHandlers, channel, handler);
    }

    private static void register(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private static void deliver(Map<String, BinaryMessageHandler> handlers, String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        BinaryReply callback = reply != null ? reply : ignored -> { };
        if (handler == null) {
            // As in Flutter, a message to a channel without a handler is answered with null.
            callback.reply(null);
        } else {
            handler.onMessage(message, callback);
        }
    }
}
