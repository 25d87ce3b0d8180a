/*
 * Starts the stub server before TopPageActivity, so the top page's requests made during start go
 * to it. Then it prints the resource names behind the two main buttons, the maido bar and social
 * texts, and the visible side-menu entries. Nothing is asserted. The server is stopped whatever
 * happens.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.talvitia.sushipass.R;
import com.talvitia.sushipass.activity.TopPageActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;
import stubserver.Ticketing;
import testsupport.TicketingApp;

/**
 * Starts the native ticketing app (TopPageActivity) under Robolectric against the stub server on
 * 127.0.0.1 and prints what the top page shows. Run: mvn -q test -Dtest=TicketingStart
 */
@RunWith(RobolectricTestRunner.class)
public class TicketingStart {

    @Test
    public void start() throws Exception {
        StubServer stub = TicketingApp.startServer();
        // try/finally stops the stub server even when the start or a view lookup throws, so the
        // server does not outlive the test.
        try {
            TopPageActivity top = TicketingApp.start(TopPageActivity.class);
            System.out.println("ticketing server: " + stub.url(Ticketing.BASE));
            System.out.println("store button: " + imageName(top, R.id.mainpage_store_btn));
            System.out.println("ticket button: " + imageName(top, R.id.mainpage_ticket_btn));
            System.out.println("maido bar: " + text(top, R.id.maido_bar_text_left));
            System.out.println("social: " + text(top, R.id.fb_tw_text_area) + " [" + text(top, R.id.fb_banner) + "] ["
                    + text(top, R.id.ig_banner) + "]");
            List<String> menu = new ArrayList<>();
            // The side menu's scroll view holds one container whose children are the entries. Only
            // visible children are listed, and each is cast to TextView, so a visible child of
            // another type throws ClassCastException.
            ViewGroup items = (ViewGroup) ((ViewGroup) top.findViewById(R.id.sideMenu_scroll)).getChildAt(0);
            for (int i = 0; i < items.getChildCount(); i++) {
                if (items.getChildAt(i).getVisibility() == View.VISIBLE) {
                    menu.add(((TextView) items.getChildAt(i)).getText().toString());
                }
            }
            System.out.println("side menu: " + String.join(", ", menu));
        } finally {
            stub.stop();
        }
    }

    private static String imageName(TopPageActivity top, int id) {
        // The Robolectric shadow gives the resource id the drawable was created from, which is
        // then turned into its entry name for printing.
        int res = shadowOf(((ImageView) top.findViewById(id)).getDrawable()).getCreatedFromResId();
        return top.getResources().getResourceEntryName(res);
    }

    private static String text(TopPageActivity top, int id) {
        return ((TextView) top.findViewById(id)).getText().toString();
    }
}
