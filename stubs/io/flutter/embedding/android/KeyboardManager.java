/* Stand-in for Flutter's KeyboardManager (the Flutter engine is not available here): only the key-event callback type. */
package io.flutter.embedding.android;

public final class KeyboardManager {
    public interface Responder {
        interface OnKeyEventHandledCallback {
            void onKeyEventHandled(boolean canHandleEvent);
        }
    }
}
