/*
 * Stand-in for Flutter's BinaryMessenger (the Flutter engine is not available here): messages
 * between the platform side and Dart, addressed by channel name. Messages are passed as objects,
 * without a codec.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /** Registers the platform-side handler of a channel; null removes it. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** Sends a message from the platform to Dart on a channel. */
    void send(String channel, Object message, BinaryReply callback);
}
