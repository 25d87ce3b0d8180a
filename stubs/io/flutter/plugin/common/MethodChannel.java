// Stand-in for Flutter's MethodChannel: named method calls over a BinaryMessenger, each answered
// through a Result (success, error or not implemented).
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null
                : (message, reply) -> {
                    try {
                        handler.onMethodCall((MethodCall) message, replying(reply));
                    } catch (RuntimeException e) {
                        // Flutter sends the stack trace with such an error, while here only the
                        // exception's string goes as details.
                        reply.reply(new FlutterError("error", e.getMessage(), e.toString()));
                    }
                });
    }

    private static Result replying(BinaryMessenger.BinaryReply reply) {
        return new Result() {
            @Override
            public void success(Object result) {
                reply.reply(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.reply(new FlutterError(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                reply.reply(NOT_IMPLEMENTED);
            }
        };
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        // With no handler on the other end, the reply here is null and reaches success, while
        // Flutter reports that case through notImplemented.
        messenger.send(name, new MethodCall(method, arguments), callback == null ? null : reply -> {
            if (reply == NOT_IMPLEMENTED) {
                callback.notImplemented();
            } else if (reply instanceof FlutterError) {
                FlutterError e = (FlutterError) reply;
                callback.error(e.code, e.getMessage(), e.details);
            } else {
                callback.success(reply);
            }
        });
    }

    private static final Object NOT_IMPLEMENTED = new Object();

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private static final class FlutterError extends RuntimeException {
        final String code;
        final Object details;

        FlutterError(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }
}
