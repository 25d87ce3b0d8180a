/*
 * Drives MainActivity's Flutter engine from a Dart-side helper. It first sends a create call on
 * flutter/platform_views with id 7 and the zennetia view type, then makes calls on the channel
 * named after that id. The per-view channel only makes sense after creation, so the order is
 * fixed. setUrl must load into the WebView registered under id 7, and goBack must be reported as
 * not implemented.
 */
package app.zennetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import java.util.HashMap;
import java.util.Map;
import jp.co.quarotia.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testsupport.DartSide;

@RunWith(RobolectricTestRunner.class)
public class ZenneTiaTest {

    @Test
    public void viewLoadsTheUrlDartSetsOnItsOwnChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity);
        Map<String, Object> create = new HashMap<>();
        create.put("id", 7);
        create.put("viewType", "plugins.quarotia.views/zennetia");
        // The create reply carries the id back as 7, the same number that ends the per-view
        // channel name used below.
        assertEquals(7, dart.call("flutter/platform_views", "create", create).value);

        DartSide.Reply set = dart.call("plugins.quarotia.views/zennetia_7", "setUrl", "https://www.example.com/news");
        assertTrue(set.answered);
        WebView webView = (WebView) activity.getFlutterEngine().getPlatformViewsController()
                .getPlatformViewById(7).getView();
        assertEquals("https://www.example.com/news", shadowOf(webView).getLastLoadedUrl());
        assertTrue(dart.call("plugins.quarotia.views/zennetia_7", "goBack", null).notImplemented);
    }
}
