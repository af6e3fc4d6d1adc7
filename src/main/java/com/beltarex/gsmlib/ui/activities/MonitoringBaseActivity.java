/*
 * Base screen for the monitoring app: a navigation drawer whose positions 0–5 swap a content
 * fragment into the content frame, while positions 6 and 7 open the preferences screen and the
 * system mobile network settings. A custom action bar view carries the title and a toggle that
 * starts or stops MonitoringService, asking for phone and coarse location permissions first.
 * onCreate runs setupActionBar before setupDrawer, and both before selectSection, because each
 * step uses fields the previous one sets. Horizontal flings, seen through dispatchTouchEvent, move
 * between neighbouring sections, and the section index and title survive recreation through the
 * saved state.
 */
package com.beltarex.gsmlib.ui.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.service.MonitoringService;
import com.beltarex.gsmlib.ui.chart.ConnectionInfoFragment;
import com.beltarex.gsmlib.ui.chart.DbManagerFragment;
import com.beltarex.gsmlib.ui.chart.ScreenTrackingFragment;
import com.beltarex.gsmlib.ui.chart.SimLogFragment;
import com.beltarex.gsmlib.ui.chart.SpeedChartFragment;
import com.beltarex.gsmlib.ui.chart.StatsFragment;
import com.beltarex.gsmlib.ui.chart.StrengthChartFragment;
import com.beltarex.gsmlib.ui.dialog.RateAppDialog;
import com.beltarex.gsmlib.util.Analytics;
import com.beltarex.gsmlib.util.NullLogger;
import com.beltarex.gsmlib.util.SimManager;
import com.beltarex.gsmlib.util.TypefaceCache;
import com.beltarex.gsmlib.util.ZeroChecker;
import com.beltarex.gsmsignalmonitoringpro.R;

import java.util.ArrayList;
import java.util.List;

public class MonitoringBaseActivity extends AppCompatActivity {
    private static final String TAG = MonitoringBaseActivity.class.getSimpleName();

    /**
     * Index of the section fragment on screen, within 0–5; positions that open other screens never
     * change it.
     */
    int currentSection;
    /**
     * Activity title captured at drawer setup. It is shown while the drawer is open, and
     * currentTitle is put back when the drawer closes.
     */
    CharSequence defaultTitle;
    CharSequence currentTitle;
    ToggleButton serviceToggle;
    ActionBar actionBar;
    String[] sectionTitles;
    Typeface typeface;
    /**
     * Bound to the main thread; used to post the first automatic toggle so it runs after onCreate
     * has finished.
     */
    private final Handler handler = new Handler();
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private GestureDetectorCompat gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_drawer);
        setupActionBar(savedInstanceState);
        setupDrawer();

        // A fresh start shows section 0. A restore accepts only indexes 0–5 and falls back to 0
        // otherwise.
        if (savedInstanceState == null) {
            selectSection(0, SlideDirection.NONE);
        }
        else {
            int sectionIndex = savedInstanceState.getInt("section_index", 0);
            if (sectionIndex >= 0 && sectionIndex <= 5)
                selectSection(sectionIndex, SlideDirection.NONE);
            else
                selectSection(0, SlideDirection.NONE);

            // Puts the saved title in the custom title view, after selectSection has already set
            // the section title.
            String savedTitle = savedInstanceState.getString("title");
            TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title);
            title.setText(savedTitle);
        }

        keepScreenOnIfEnabled();

        // Counted on every creation, including recreation after a configuration change.
        MonitoringApplication.getPreferences().incrementLaunchCounter();
        if (RateAppDialog.shouldShowRateDialog()) {
            FragmentManager fm = getSupportFragmentManager();
            // On recreation the fragment manager restores a dialog that was showing, so the tag
            // check keeps a second copy from being added.
            if (fm.findFragmentByTag("RateAppDialogFragment") == null) {
                RateAppDialog rateAppDialog = RateAppDialog.newInstance();
                rateAppDialog.show(getSupportFragmentManager(), "RateAppDialogFragment");
            }
        }

        typeface = TypefaceCache.getTypeface();

        gestureDetector = new GestureDetectorCompat(this, new SwipeGestureListener());

        // Subclasses receive the ad container through onBindContent once the rest of the screen is
        // set up.
        ViewGroup adContainer = (ViewGroup) findViewById(R.id.ad_container);
        onBindContent(adContainer);
    }

    /**
     * Hook for subclasses; the base does nothing with the container.
     */
    protected void onBindContent(ViewGroup contentParent) {
        // no implementation
    }

    private void setupActionBar(Bundle savedInstanceState) {
        // Set custom action bar view
        actionBar = getSupportActionBar();

        if (actionBar == null) {
            Crashlytics.logException(new Exception("Action bar is null"));
        }

        // Only the custom view is shown, so title text lives in action_bar_title rather than in
        // the built-in title.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        View actionBarView = LayoutInflater.from(actionBar.getThemedContext()).inflate(R.layout.action_bar_custom, null);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.MATCH_PARENT,
                Toolbar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(actionBarView, layoutParams);
        // The custom view's parent is the Toolbar; zeroing its insets and padding lets the view
        // span the full width of the bar.
        Toolbar parent = (Toolbar) actionBarView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        parent.setPadding(0, 0, 0, 0);

        TextView textView = (TextView) actionBarView.findViewById(R.id.action_bar_title);
        textView.setTypeface(TypefaceCache.getTypeface());

        serviceToggle = (ToggleButton) actionBarView.findViewById(R.id.action_bar_service_toggle_button);
        serviceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on needs both permissions. Without them the toggle is turned back off,
                // which runs this listener again with false, so ServiceOff is also sent and the
                // service stopped. The missing permissions are then requested, and
                // onRequestPermissionsResult can check the toggle again.
                if (isChecked) {
                    Analytics.sendEvent("Clicks", "ServiceToggleButton", "ServiceOn");
                    if (hasPhonePermissions()) {
                        startMonitoringService();
                        startToggleAnimation(buttonView);
                    } else {
                        serviceToggle.setChecked(false);
                        requestPhonePermissions();
                    }
                } else {
                    Analytics.sendEvent("Clicks", "ServiceToggleButton", "ServiceOff");
                    stopMonitoringService();
                }
            }
        });
        // Only a fresh start posts the automatic switch-on; a recreated screen posts nothing here.
        if (savedInstanceState == null) {
            // Switch the service on after the view is set up
            handler.post(new Runnable() {
                @Override
                public void run() {
                    serviceToggle.setChecked(true);
                }
            });
        }
    }

    /**
     * The toggle background must be a StateListDrawable. The drawable for its current state is
     * started only when it is an AnimationDrawable.
     */
    private void startToggleAnimation(CompoundButton buttonView) {
        Drawable drawable = ((StateListDrawable) buttonView.getBackground()).getCurrent();
        if (drawable instanceof AnimationDrawable)
            ((AnimationDrawable)drawable).start();
    }

    /**
     * True only when both READ_PHONE_STATE and ACCESS_COARSE_LOCATION are granted.
     */
    boolean hasPhonePermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks only for the permissions still missing, with request code 0, which
     * onRequestPermissionsResult matches. The toggle listener calls this only after
     * hasPhonePermissions failed, so the list then holds one or two entries.
     */
    void requestPhonePermissions() {
        List<String> permissionList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0 is handled here; other codes go to the superclass. The toggle is
        // checked again only when ZeroChecker.allZero accepts grantResults
        // (PackageManager.PERMISSION_GRANTED is 0). Checking it reruns the toggle listener, which
        // tests the permissions once more before starting the service.
        if (requestCode == 0) {
            if (ZeroChecker.allZero(grantResults))
                serviceToggle.setChecked(true);
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void setupDrawer() {
        // Both titles start as the activity title; setTitle later changes only currentTitle.
        currentTitle = defaultTitle = getTitle();
        sectionTitles = getResources().getStringArray(R.array.section_titles);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        drawerList.setAdapter(new DrawerAdapter());
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        // The home button opens the drawer through drawerToggle, which onOptionsItemSelected
        // consults first.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // While the drawer is open the bar shows defaultTitle, and on close it shows currentTitle
        // again; both cases rebuild the options menu.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                actionBar.setTitle(currentTitle);
                TextView textView =(TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title);
                textView.setText(currentTitle);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                actionBar.setTitle(defaultTitle);
                TextView textView =(TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title);
                textView.setText(defaultTitle);
                invalidateOptionsMenu();
            }
        };

        // Without this listener the open and close callbacks above never run.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Handles a drawer position. Positions 0–5 record currentSection and choose a fragment tag.
     * Position 6 starts the preferences screen and 7 the system network settings, both leaving tag
     * null so no fragment changes. Other positions do nothing here but still set the checked item
     * and close the drawer. direction only picks the transition animation.
     */
    void selectSection(int position, SlideDirection direction) {
        String tag = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (position) {
            case 0:
                currentSection = position;
                tag = "fragment_summary_info";
                break;
            case 1:
                currentSection = position;
                tag = "fragment_strength_chart";
                break;
            case 2:
                currentSection = position;
                tag = "fragment_speed_chart";
                break;
            case 3:
                currentSection = position;
                tag = "fragment_log";
                break;
            case 4:
                currentSection = position;
                tag = "fragment_stats";
                break;
            case 5:
                currentSection = position;
                tag = "fragment_dbmanager";
                break;
            case 6:
                Intent intent = new Intent(this, MonitoringPreferenceActivity.class);
                startActivity(intent);
                break;
            case 7: {
                // Open the system mobile network settings
                Intent selectedIntent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
                // The component differs by release: JELLY_BEAN and later use
                // MobileNetworkSettings, older releases use Settings, both in the
                // com.android.phone package.
                String componentName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                        ? "com.android.phone.MobileNetworkSettings"
                        : "com.android.phone.Settings";
                selectedIntent.setComponent(new ComponentName("com.android.phone", componentName));

                // Fall back to the older network settings screen
                if (selectedIntent.resolveActivity(getPackageManager()) == null) {
                    selectedIntent = new Intent("android.intent.action.MAIN");
                    selectedIntent.setClassName("com.android.phone", "com.android.phone.NetworkSetting");
                }

                // Starts the intent only if it resolves; otherwise its action and component are
                // logged instead. FLAG_ACTIVITY_NEW_TASK opens the settings in their own task.
                if (selectedIntent.resolveActivity(getPackageManager()) != null) {
                    selectedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(selectedIntent);
                    }
                    catch (Exception ex) {
                        // On M and later without READ_PHONE_STATE, the failure is dropped unlogged
                        // and the method returns here, before the checked item, title and drawer
                        // are updated. Otherwise the SIM slot state is added to the logged
                        // exception.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(MonitoringApplication.getInstance(),
                                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                        }
                        SimManager simManager = SimManager.getInstance();
                        StringBuilder builder = new StringBuilder();
                        builder.append("Error while opening system settings")
                                .append(" (isDualSim: ").append(simManager.hasDualSim())
                                .append("; isSim1Ready: ").append(simManager.isSlotReady(0))
                                .append("; isSim2Ready: ").append(simManager.isSlotReady(1))
                                .append(")");

                        Crashlytics.logException(new Exception(builder.toString(), ex));
                    }
                }
                else {
                    Crashlytics.logException(new RuntimeException("Cannot resolve activity for intent to open mobile network settings. " +
                            "Intent action: " + selectedIntent.getAction() + ". " +
                            "Intent component: " + selectedIntent.getComponent().toString()));
                }
                break;
            }
            default:
                break;
        }

        // A fragment the manager still holds under this tag is reused, so its state carries over;
        // a new one is made only when none is found.
        if (tag != null) {
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = createFragment(tag);
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // TO_LEFT slides the new fragment in from the right and the old one out to the left,
            // which is how a section moves forward; TO_RIGHT is the mirror image; NONE replaces
            // without animation.
            switch (direction) {
                case TO_LEFT:
                    fragmentTransaction.setCustomAnimations(R.anim.anim_translate_from_right,
                            R.anim.anim_translate_to_left);
                    break;
                case TO_RIGHT:
                    fragmentTransaction.setCustomAnimations(R.anim.anim_translate_from_left,
                            R.anim.anim_translate_to_right);
                    break;
                default:
                    break;
            }
            // replace removes whatever fragment is in content_frame, and commit applies the change
            // asynchronously after this method returns.
            fragmentTransaction.replace(R.id.content_frame, fragment, tag);
            fragmentTransaction.commit();
        }

        // Positions 6 and 7 only open other screens: the current section stays checked and keeps
        // its title.
        drawerList.setItemChecked(currentSection, true);
        // sectionTitles is indexed by drawer position, so the title array must list the sections
        // in drawer order.
        if (position < 6) {
            setTitle(sectionTitles[position]);
        }
        drawerLayout.closeDrawer(drawerList);
    }

    /**
     * Maps each of the six section tags to a new fragment; an unknown tag returns null.
     */
    private Fragment createFragment(String tag) {
        ScreenTrackingFragment fragment = null;
        switch (tag) {
            case "fragment_summary_info":
                fragment = new ConnectionInfoFragment();
                break;
            case "fragment_strength_chart":
                fragment = new StrengthChartFragment();
                break;
            case "fragment_speed_chart":
                fragment = new SpeedChartFragment();
                break;
            case "fragment_log":
                fragment = new SimLogFragment();
                break;
            case "fragment_stats":
                fragment = new StatsFragment();
                break;
            case "fragment_dbmanager":
                fragment = new DbManagerFragment();
                break;
        }
        return fragment;
    }

    /**
     * Keeps currentTitle in step with what is shown, since drawer close and onSaveInstanceState
     * both read it.
     */
    @Override
    public void setTitle(CharSequence title) {
        currentTitle = title;
        actionBar.setTitle(currentTitle);
        TextView textView = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title);
        textView.setText(currentTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the state restore so the drawer indicator matches whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle consume taps on the home button before other menu handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every touch goes to the swipe detector first. Its result is ignored, so child views still
     * receive the same events.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        NullLogger.logEvent(TAG, "dispatchTouchEvent" + ev.toString());
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only adds the flag and reads the preference once at creation, so turning the preference off
     * takes effect with the next window.
     */
    private void keepScreenOnIfEnabled() {
        if (MonitoringApplication.getPreferences().isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the two keys that onCreate reads back: title and section_index.
        super.onSaveInstanceState(outState);
        outState.putCharSequence("title", currentTitle);
        outState.putInt("section_index", currentSection);
    }

    /**
     * Both service calls send a plain intent with no extras; the toggle listener drives them.
     */
    void startMonitoringService() {
        Intent intent = new Intent(this, MonitoringService.class);
        startService(intent);
    }

    void stopMonitoringService() {
        Intent intent = new Intent(this, MonitoringService.class);
        stopService(intent);
    }

    /**
     * Lists sectionTitles in order. Each row is a bold TextView in the app typeface, with an icon
     * for positions 0–7.
     */
    class DrawerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return sectionTitles.length;
        }

        @Override
        public Object getItem(int position) {
            return sectionTitles[position];
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the title's hash, so equal titles share an id.
            return sectionTitles[position].hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Recycled rows are reused; the layout's root must be a TextView for the cast below.
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_drawer, parent, false);
            } else {
                view = convertView;
            }
            TextView tv = (TextView)view;
            tv.setTypeface(typeface, Typeface.BOLD);
            tv.setText((String) getItem(position));

            int iconId = 0;
            switch (position) {
                case 0:
                    iconId = R.drawable.ic_info;
                    break;
                case 1:
                    iconId = R.drawable.ic_line_chart;
                    break;
                case 2:
                    iconId = R.drawable.ic_bar_chart;
                    break;
                case 3:
                    iconId = R.drawable.ic_log_entries;
                    break;
                case 4:
                    iconId = R.drawable.ic_pie_chart;
                    break;
                case 5:
                    iconId = R.drawable.ic_database;
                    break;
                case 6:
                    iconId = R.drawable.ic_preferences;
                    break;
                case 7:
                    iconId = R.drawable.ic_settings;
                    break;
            }
            // Positions past 7 keep iconId 0 and are not given an icon here.
            if (iconId > 0) {
                Drawable icon = VectorDrawableCompat.create(getResources(), iconId, getTheme());
                tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            return view;
        }
    }

    /**
     * Turns horizontal flings into section changes. A fling counts only if its vertical drift is
     * at most four touch slops, it travels more than two paging slops horizontally, and its
     * horizontal speed is above the minimum fling velocity. With a scaled touch slop of 8 px, 33
     * px of vertical drift already cancels it.
     */
    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        private final ViewConfiguration viewConfig = ViewConfiguration.get(MonitoringBaseActivity.this);
        private final int pagingSlop = viewConfig.getScaledPagingTouchSlop() * 2;
        private final int touchSlop = viewConfig.getScaledTouchSlop() * 4;
        private final int minFlingVelocity = viewConfig.getScaledMinimumFlingVelocity();

        @Override
        public boolean onDown(MotionEvent ev) {
            // Return true to indicate that gesture was registered
            NullLogger.logEvent("CustomGestureListener", "onDown()");
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // e1 is the down event and e2 the last move. A positive e1.x − e2.x is a
                // right-to-left swipe, which advances to the next section up to 5; a left-to-right
                // swipe goes back, down to 0.
                if (Math.abs(e1.getY() - e2.getY()) > touchSlop) {
                    return true;    // swipe path was not straight enough
                }
                else if (e1.getX() - e2.getX() > pagingSlop && Math.abs(velocityX) > minFlingVelocity)
                {
                    if (currentSection < 5) {
                        selectSection(currentSection + 1, SlideDirection.TO_LEFT);
                    }
                }
                else if (e2.getX() - e1.getX() > pagingSlop && Math.abs(velocityX) > minFlingVelocity)
                {
                    if (currentSection > 0) {
                        selectSection(currentSection - 1, SlideDirection.TO_RIGHT);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            // Reports the fling as consumed whether or not the section changed.
            return true;
        }
    }

    /**
     * Direction the content slides: TO_LEFT for the next section, TO_RIGHT for the previous one,
     * NONE for drawer taps and restores.
     */
    enum SlideDirection {
        NONE,
        TO_LEFT,
        TO_RIGHT
    }

    /**
     * Drawer taps select by raw list position and are never animated.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectSection(position, SlideDirection.NONE);
        }
    }

}
