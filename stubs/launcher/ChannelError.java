/* Stand-in for the URL-launcher plugin's channel error (the Flutter plugin is not available here): an error with a code for Dart. */
package launcher;

public final class ChannelError extends RuntimeException {
    public final String code;
    public final String errorMessage;

    public ChannelError(String code, String errorMessage) {
        super(errorMessage);
        this.code = code;
        this.errorMessage = errorMessage;
    }
}
