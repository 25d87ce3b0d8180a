// Stand-in for Flutter's PlatformViewsController: keeps the registered view factories and, when the
// Dart program asks on the "flutter/platform_views" channel ("create" with id and viewType, or
// "dispose" with the id), creates or disposes a view through its factory.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();

    public PlatformViewsController(Context context, BinaryMessenger messenger) {
        new MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler((call, result) -> {
            Map<?, ?> args = (Map<?, ?>) call.arguments;
            int id = ((Number) args.get("id")).intValue();
            if ("create".equals(call.method)) {
                PlatformViewFactory factory = factories.get((String) args.get("viewType"));
                if (factory == null) {
                    result.error("error", "unregistered view type: " + args.get("viewType"), null);
                    return;
                }
                // Params go to the factory undecoded and a view already under this id is replaced,
                // while Flutter decodes params with the factory's codec and rejects an id in use.
                views.put(id, factory.create(context, id, args.get("params")));
                result.success(id);
            } else if ("dispose".equals(call.method)) {
                PlatformView view = views.remove(id);
                if (view != null) {
                    view.dispose();
                }
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public PlatformViewRegistry getRegistry() {
        return (viewTypeId, factory) -> {
            if (factories.containsKey(viewTypeId)) {
                return false;
            }
            factories.put(viewTypeId, factory);
            return true;
        };
    }

    public java.util.Set<String> getViewTypes() {
        return factories.keySet();
    }

    public PlatformView getPlatformViewById(int id) {
        return views.get(id);
    }
}
