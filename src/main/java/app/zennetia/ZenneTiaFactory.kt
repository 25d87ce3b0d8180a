/*
 * Creates one ZenneTia for each platform-view id and passes it the shared messenger. The creation
 * args are not passed on.
 */
package app.zennetia

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ZenneTiaFactory(private val messenger: BinaryMessenger) :
        PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        return ZenneTia(context, messenger, id)
    }
}
