/* Stand-in for Flutter's KeyEventChannel (the Flutter engine is not available here): only the framework-response callback type. */
package io.flutter.embedding.engine.systemchannels;

public final class KeyEventChannel {
    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }
}
