/*
 * Asserts nothing and only prints, so the test passes whenever the survey screen starts, and its
 * output shows what the Information extra produced. The extra is a single object holding the
 * survey address, the media, user and token values, and the profile fields.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import androidx.appcompat.view.menu.MenuBuilder;
import com.brinorel.tagjsandroidsdk.view.WebActivity;
import hk.co.akindo_quarotia.sushiroapp.R;
import model.Information;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the survey screen (WebActivity) with an "information" extra under Robolectric and prints
 * its title, its menu and the survey page it loads.
 * Run: mvn -q test -Dtest=SurveyStart
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyStart {

    @Test
    public void start() {
        Information information = new Information("https://survey.example", "media-1", "user-42",
                "token-abc", "female", "hanako@example.com", "1990-04-01", "東京都");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("information", information);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // A standalone MenuBuilder is handed to onCreateOptionsMenu so that the items the activity
        // adds can be searched for bt_close.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("title: " + activity.getTitle());
        System.out.println("menu: " + menu.findItem(R.id.bt_close).getTitle());
        // The page is read from the last loadData call, so what prints is markup the activity
        // built, not an address it loaded.
        System.out.println("page:\n" + shadowOf(webView).getLastLoadData().data);
    }
}
