// Stand-in for Flutter's Android embedding, which no registry here serves: only what MainActivity
// and the Dart-side stand-in (stubs/host) call. See README.md.
package io.flutter.plugin.common;

/** A call from the Dart side: the method's name and its decoded arguments. */
public final class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * Flutter's also has argument(key) and hasArgument, absent here.
     */
    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }
}
