// Stand-in for the registrant that the Flutter tool generates from the Dart package's plugin list.
// The Dart package is not part of this tree, so it registers no plugin.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
