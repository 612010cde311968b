// Stand-in for Flutter's Android embedding, which no registry here serves: only what MainActivity
// and the Dart-side stand-in (stubs/host) call. See README.md.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

/** Runs no Dart: the Dart side is stubs/host, which reaches the channels through the executor. */
public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * Ignores context, which Flutter's real engine uses to initialize.
     */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
