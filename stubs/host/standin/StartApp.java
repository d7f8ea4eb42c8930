package standin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.android.kalahari.jackl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device that hosts the app: starts the site stand-in (port -Dport, default
 * 8443, data stubs/posts.txt), launches the manifest's MAIN/LAUNCHER activity under Robolectric,
 * types the stand-in's address into the first-launch domain field, presses Done, opens the
 * activity that starts, and prints what its Notifier and Browser tabs show.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        int port = Integer.parseInt(System.getProperty("port", "8443"));
        SiteStandIn.start(port, Paths.get("stubs/posts.txt"), Paths.get("stubs/localhost.p12"));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + splash.getClass().getSimpleName());

        EditText domain = splash.findViewById(R.id.set_domain);
        domain.setText("localhost:" + port);
        splash.findViewById(R.id.done).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> nextClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(nextClass, next).setup().visible().get();
        System.out.println("Started " + main.getClass().getSimpleName() + " on domain localhost:" + port);

        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        RecyclerView browser = null;
        // On a device the main looper runs by itself; here it runs only when idled, so this loop
        // idles it every 50 milliseconds and stops when the Browser tab's adapter holds more than
        // one item or 20 seconds pass, without failing.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            browser = pager.getChildAt(1) == null ? null : pager.getChildAt(1).findViewById(R.id.recycler_view);
            if (browser != null && browser.getAdapter() != null && browser.getAdapter().getItemCount() > 1) {
                break;
            }
        }
        System.out.println("Browser tab: " + (browser == null || browser.getAdapter() == null ? 0
                : browser.getAdapter().getItemCount()) + " posts");
        for (int i = 0; browser != null && i < browser.getChildCount() && i < 6; i++) {
            android.widget.TextView rating = browser.getChildAt(i).findViewById(R.id.imageText);
            System.out.println("  post " + i + ": rating " + (rating == null ? "-" : rating.getText()));
        }
    }
}
