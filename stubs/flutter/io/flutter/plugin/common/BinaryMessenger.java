// Stand-in for Flutter's Android embedding, which no registry here serves: only what MainActivity
// and the Dart-side stand-in (stubs/host) call. See README.md.
package io.flutter.plugin.common;

/**
 * Carries messages between the channels and the Dart side. With no codec and no Dart VM here, it
 * keeps each channel's handler by name, and the Dart side calls that handler directly.
 */
public interface BinaryMessenger {

    /** handler is a MethodChannel.MethodCallHandler or an EventChannel.StreamHandler. */
    void setMessageHandler(String channel, Object handler);

    /** The handler kept under channel, or null if none is set. */
    Object getMessageHandler(String channel);
}
