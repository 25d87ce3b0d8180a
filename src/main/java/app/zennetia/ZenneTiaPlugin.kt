/*
 * When attached to an engine, registers ZenneTiaFactory under CHANNEL_NAME as a platform-view
 * type. The Dart side must request views with this type string, and each view then opens its own
 * channel with an id suffix. Detaching does nothing.
 */
package app.zennetia

import io.flutter.embedding.engine.plugins.FlutterPlugin

class ZenneTiaPlugin : FlutterPlugin {

    companion object {
        private const val CHANNEL_NAME = "plugins.quarotia.views/zennetia"
        private const val TAG = "ZenneTiaPlugin"
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val registry = flutterPluginBinding.platformViewRegistry
        registry.registerViewFactory(
                CHANNEL_NAME,
                ZenneTiaFactory(
                        flutterPluginBinding.binaryMessenger
                )
        )
    }
}
