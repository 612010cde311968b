// Stand-in for Flutter's Android embedding, which no registry here serves: only what MainActivity
// and the Dart-side stand-in (stubs/host) call. See README.md.
package io.flutter.plugin.common;

/** A named stream of events from the platform side to the Dart side. */
public class EventChannel {

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** onListen runs when the Dart side starts listening, with the sink its events go to. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Flutter's EventSink also has error and endOfStream; this one only has success.
     */
    public interface EventSink {
        void success(Object event);
    }
}
