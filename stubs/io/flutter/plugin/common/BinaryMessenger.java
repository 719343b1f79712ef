// Stand-in for Flutter's embedding (not served as a jar). In-process messenger: a channel name
// maps to its handler; Dart→native calls are dispatched to it, and native→Dart calls and stream
// events go to the Dart side that the host sets.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class BinaryMessenger {
    /** What the Dart side sees: native→Dart method calls and events. */
    public interface DartSide {
        void onInvoke(String channel, MethodCall call, MethodChannel.Result callback);

        void onEvent(String channel, String kind, Object event);
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final DartSide dart;

    public BinaryMessenger(DartSide dart) {
        this.dart = dart;
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    void invokeFromNative(String channel, MethodCall call, MethodChannel.Result callback) {
        dart.onInvoke(channel, call, callback);
    }

    /** Dart calls a method; returns false when no handler is set on the channel. */
    public boolean call(String channel, String method, Object arguments, final MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            private final AtomicBoolean replied = new AtomicBoolean();

            /** A call is answered once; a second answer throws, as in Flutter. */
            private void reply() {
                if (replied.getAndSet(true)) {
                    throw new IllegalStateException("Reply already submitted");
                }
            }

            @Override
            public void success(Object value) {
                reply();
                result.success(value);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply();
                result.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                reply();
                result.notImplemented();
            }
        });
        return true;
    }

    /** Dart listens to an event channel; returns false when no stream handler is set. */
    public boolean listen(final String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                dart.onEvent(channel, "success", event);
            }
        });
        return true;
    }
}
