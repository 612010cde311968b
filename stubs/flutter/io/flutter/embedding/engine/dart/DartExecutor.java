// Stand-in for Flutter's Android embedding, which no registry here serves: only what MainActivity
// and the Dart-side stand-in (stubs/host) call. See README.md.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

/** Keeps each channel's platform handler under the channel's name. */
public class DartExecutor implements BinaryMessenger {

    private final Map<String, Object> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    /**
     * Flutter's BinaryMessenger has no such getter; only this stub hands handlers back.
     */
    @Override
    public Object getMessageHandler(String channel) {
        return handlers.get(channel);
    }
}
