/*
 * Hosts the app's two-page pager (a tag notifier page and a browser page) with a toolbar, search
 * box and menu. It keeps app-wide state in public static fields that the fragments and adapter
 * read directly: the domain, update settings, tag and blacklist lists, the SharedPreferences
 * handle and refresh flags. onCreate loads settings and builds the pager. onResume cancels the
 * background alarm, turns intent extras into refresh or sort requests and clears notifications,
 * and onStop schedules a repeating broadcast to JacklAlarmReceiver, so the alarm only runs while
 * the activity is stopped. A search submitted from the toolbar sets BrowserFragment's static
 * search term and refreshes that page.
 */
package com.android.kalahari.jackl;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    // values to be saved to and loaded from preferences
    public static String domain;
    public static boolean wifiOnly;
    public static boolean disableUpdates;

    /**
     * Shared, process-wide lists: onCreate starts them empty, and NotifierFragment replaces
     * tagList and blList with the copies stored as JSON in preferences when its view is created.
     */
    public static List<NotifierObject> tagList;
    public static List<String> blList;
    public static List<String> notifyList;
    public static SharedPreferences preferences;
    /**
     * Set by onResume when the intent carries the refresh extra; NotifierFragment clears
     * refreshNotification after it resets its image addresses.
     */
    public static boolean refreshBrowser;
    public static boolean refreshNotification;
    /**
     * Read from the package info and sent in the user agent of page fetches; it stays null if the
     * package lookup throws.
     */
    public static String versionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs on every launch; on API 26 and later, registering an existing channel id again does
        // not create a second channel.
        createNotificationChannel();

        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Code that runs before NotifierFragment loads saved data finds empty lists here rather
        // than null.
        tagList = new ArrayList<>();
        blList = new ArrayList<>();
        notifyList = new ArrayList<>();

        // Assigned before the pager is built because NotifierFragment reads
        // MainActivity.preferences when it creates its view; domain and update settings fall back
        // to the given defaults when the keys are absent.
        preferences = getSharedPreferences("jacklPrefs", MODE_PRIVATE);
        domain = preferences.getString("pref_domain", "e926.net");
        wifiOnly = preferences.getBoolean("pref_use_only_wifi", false);
        disableUpdates = preferences.getBoolean("pref_disable_updates", false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //ViewPager and its adapters use support library
        //fragments, so use getSupportFragmentManager.
        pager = findViewById(R.id.pager);
        // The activity itself is the Context that PagerAdapter uses to instantiate its fragments.
        pagerAdapter = new PagerAdapter(getSupportFragmentManager(), MainActivity.this);
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Objects.requireNonNull(getSupportActionBar()).hide();
        } else {
            Objects.requireNonNull(getSupportActionBar()).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // set IME action for keyboard
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // task to run when pressing search
        final AutoCompleteTextView queryTextView =
                searchView.findViewById(R.id.search_src_text);
        // Only the keyboard's search action is handled; returning false for any other action
        // leaves it to the default handling.
        queryTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view,
                                          int actionId, KeyEvent keyEvent) {

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // instantiateItem returns the browser fragment the pager already holds, or
                    // creates it if absent, so the search reaches the page shown at position 1.
                    BrowserFragment b = (BrowserFragment) pagerAdapter
                            .instantiateItem(pager, 1);

                    // The query reaches the browser through BrowserFragment's static searchTerm
                    // field rather than an argument, and is set before onRefresh runs.
                    BrowserFragment.searchTerm = queryTextView.getText().toString();
                    b.onRefresh();

                    // hide keyboard
                    InputMethodManager imm = (InputMethodManager)
                            getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(queryTextView.getWindowToken(), 0);
                    }
                    // Turning focusability off drops focus from the query box, and re-enabling
                    // touch-mode focus lets a later tap focus it again; with the keyboard hidden,
                    // the box stays idle until touched.
                    queryTextView.setFocusable(false);
                    queryTextView.setFocusableInTouchMode(true);

                    return true;
                }
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.search:
                // The search icon only switches pages: from the notifier page (0) it animates to
                // the browser page (1); on page 1 nothing changes.
                if (pager.getCurrentItem() == 0) {
                    pager.setCurrentItem(1, true);
                }
                return true;
            case R.id.add_tag:
                Intent i = new Intent(this, TagActivity.class);
                startActivity(i);
                return true;
            case R.id.settings:
                i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fixed two-page adapter: position 0 is the notifier, 1 the browser; NUM_FRAGMENTS, the titles
     * array and the getItem cases must stay in step, since getPageTitle indexes the array
     * directly.
     */
    public static class PagerAdapter extends FragmentPagerAdapter {
        private static int NUM_FRAGMENTS = 2;
        private final String[] fragmentTitles = {"Notifier", "Browser"};
        private Context context;

        PagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position,
            // creating it by class name; any position other than 0 or 1 returns null.
            switch (position) {
                case 0:
                    return NotifierFragment.instantiate(context,
                            NotifierFragment.class.getName());

                case 1:
                    return BrowserFragment.instantiate(context,
                            BrowserFragment.class.getName());

                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return NUM_FRAGMENTS;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The background alarm is cancelled while the activity is in front; onStop schedules it
        // again.
        cancelAlarm();

        Intent i = getIntent();

        // Extras are removed after use so a later resume with the same intent does not repeat the
        // request; refresh takes precedence, so alphabetize is only checked when refresh is
        // absent, and it sets a flag on the pager's notifier fragment whose onResume does the
        // sort.
        if (i.getBooleanExtra("refresh", false)) {
            getIntent().removeExtra("refresh");
            refreshNotification = true;
            refreshBrowser = true;
        } else if (i.getBooleanExtra("alphabetize", false)) {
            ((NotifierFragment)
                    pagerAdapter.instantiateItem(pager, 0))
                    .alphabetize = true;
            getIntent().removeExtra("alphabetize");
        }

        // Posted notifications are cleared once the app is opened.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    @Override
    protected void onStop() {
        // An alarm is scheduled only when there are tags to check and updates are not disabled;
        // scheduleAlarm rereads that setting itself as well.
        if (!MainActivity.tagList.isEmpty() && !disableUpdates) {
            scheduleAlarm();
        }
        super.onStop();
    }

    private void createNotificationChannel() {
        // Notification channels exist only on API 26 and later; this channel is silent because its
        // sound is set to null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // construct notification channel for Jackl
            String id = "JACKL_CHANNEL_ID";
            CharSequence name = "JACKL_CHANNEL";
            String description = "Jackl notification channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel =
                    new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            channel.setSound(null, null);

            // register the channel
            NotificationManager notificationManager =
                    Objects.requireNonNull(getSystemService(NotificationManager.class));
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void cancelAlarm() {

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent(this, JacklAlarmReceiver.class);

        // Built the same way as in scheduleAlarm, with the same receiver and request code, so it
        // matches the scheduled alarm and cancel removes it.
        PendingIntent pendingJobListenerIntent = PendingIntent.getBroadcast(this,
                JacklAlarmReceiver.REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);

        if (alarmManager != null) {
            alarmManager.cancel(pendingJobListenerIntent);
        }
    }

    public void scheduleAlarm() {

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent(this, JacklAlarmReceiver.class);
        PendingIntent pendingJobListenerIntent = PendingIntent.getBroadcast(this,
                JacklAlarmReceiver.REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);
        boolean disableUpdates = preferences.getBoolean("pref_disable_updates",
                false);
        // The interval is stored as a string of milliseconds; the default 1800000 is 30 minutes,
        // so the first broadcast comes at now + 1800000 and then roughly every 30 minutes, waking
        // the device.
        String frequency = preferences.getString("pref_check_interval",
                "1800000");
        Long freq = Long.parseLong(frequency);

        if (alarmManager != null && !disableUpdates) {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + freq, freq,
                    pendingJobListenerIntent);
        }
    }
}
