/*
 * Builds every screen in order inside onCreate: the base layout is inflated and bound, the toolbar
 * stub is inflated when isToolbarEnabled(), the drawer is filled or locked, and only then does the
 * subclass's setContentView() hook run. Subclasses steer this by overriding the protected boolean
 * hooks, which onCreate reads before the screen's own views exist, so those hooks cannot depend on
 * them. drawerLayout and contentFrame are set once in onCreate and shared by setUpDrawer, the
 * drawer's click handler and setContentView(int).
 */
package com.mivorio.dev476632.app481810;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import android.databinding.ViewStubProxy;

import com.mivorio.dev476632.app481810.databinding.ActivityMainBinding;
import com.mivorio.dev476632.app481810.databinding.ActivityMainBindingLand;

import java.util.Arrays;

/**
 * Base of every screen. The base layout activity_main (its layout-land variant in landscape)
 * holds a toolbar stub, a content frame the screen's own layout goes into, and a drawer that
 * lists the top screens. A screen puts its layout in with setContentView(int) from its
 * setContentView() hook, which onCreate calls.
 */
public class MivorioActivity extends AppCompatActivity {

    /**
     * Taken from whichever binding matches the inflated variant; null before onCreate.
     */
    private DrawerLayout drawerLayout;
    /**
     * Where setContentView(int) puts the screen's layout. It is null until onCreate has run, so
     * setContentView(int) works only from then on.
     */
    private ViewGroup contentFrame;

    /**
     * Tells whether a screen is a top screen, reachable from the drawer: its class is one of its
     * getParentClassNamesArray(). The drawer is the "material" navigation style, the only one
     * the base layout has.
     */
    public static class ParentChecker {
        /**
         * Any style other than material is never reachable. For material, the screen's own
         * getClass().getName() must be listed, so a subclass of a listed screen is reachable only
         * if it is listed itself.
         */
        public boolean isReachable(MivorioActivity activity, String navigationStyle) {
            if (!"material".equals(navigationStyle)) {
                return false;
            }
            String[] parents = activity.getParentClassNamesArray();
            return parents != null && Arrays.asList(parents).contains(activity.getClass().getName());
        }
    }

    /**
     * The same check under the name some screens use.
     */
    public static class ParentHelper extends ParentChecker {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding clears the root's tag, so the variant is told from the tag first.
        View root = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        ViewStubProxy appBarStub;
        // The land variant's root carries the tag layout-land/activity_main_0; any other tag, or
        // none, takes the default binding.
        if ("layout-land/activity_main_0".equals(root.getTag())) {
            ActivityMainBindingLand binding = new ActivityMainBindingLand(null, root);
            drawerLayout = binding.drawerLayout;
            appBarStub = binding.appBarStub;
        } else {
            ActivityMainBinding binding = new ActivityMainBinding(null, root);
            drawerLayout = binding.drawerLayout;
            appBarStub = binding.appBarStub;
        }
        // Looked up on the root rather than taken from a binding, so it is found the same way in
        // both variants.
        contentFrame = root.findViewById(R.id.content_frame);
        super.setContentView(root);

        if (isToolbarEnabled()) {
            // The stub's inflated view is cast straight to Toolbar, so the stub's layout must have
            // a Toolbar at its root. getSupportActionBar() returns non-null only after
            // setSupportActionBar.
            Toolbar toolbar = (Toolbar) appBarStub.getViewStub().inflate();
            setSupportActionBar(toolbar);
            // A detail screen gets an Up arrow back to the screen that opened it.
            if (isDetailActivity()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        setUpDrawer();

        setContentView();
    }

    /**
     * Lists the top screens by their labels; a tap starts the screen, bringing back an instance
     * already in the task. Screens that are not top screens get the drawer locked shut.
     */
    private void setUpDrawer() {
        // Locking closed also stops the edge swipe from opening the drawer, and the list is left
        // empty.
        if (!isParentReachable()) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        final String[] classNames = getParentClassNamesArray();
        String[] labels = new String[classNames.length];
        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < classNames.length; i++) {
            try {
                // The label comes from the activity's manifest entry; a class that is not declared
                // shows its class name instead.
                labels[i] = packageManager.getActivityInfo(new ComponentName(this, classNames[i]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                labels[i] = classNames[i];
            }
        }
        ListView drawerList = drawerLayout.findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // Tapping the screen already shown only closes the drawer. Another screen is
                // started with CLEAR_TOP, so if it is already in the task, the activities above it
                // are finished and it comes to the front.
                if (!classNames[position].equals(MivorioActivity.this.getClass().getName())) {
                    Intent intent = new Intent();
                    intent.setClassName(MivorioActivity.this, classNames[position]);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Puts the screen's layout into the base layout's content frame.
     */
    @Override
    public void setContentView(int layout) {
        // Clearing first lets a screen swap its layout by calling this again. With attachToRoot
        // true, the inflated views go straight into the frame.
        contentFrame.removeAllViews();
        LayoutInflater.from(this).inflate(layout, contentFrame, true);
    }

    /**
     * Called from onCreate once the base layout is in place; the screen calls
     * setContentView(int) here with its own layout.
     */
    protected void setContentView() {
    }

    /**
     * Uses the action bar when the toolbar was set up. With isToolbarEnabled() false there is no
     * action bar, so the activity title is set instead.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Inflates nothing itself; the screen has already inflated its menu. show is returned as
     * whether the menu is to be shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Runs the activity's one-argument onCreateOptionsMenu and ignores its return value in
        // favour of show.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen only on detail screens, going back to whatever opened it. On
        // other screens, home falls through to the default handling.
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The class names of the top screens the drawer lists.
     */
    public String[] getParentClassNamesArray() {
        // The same resource array feeds both the drawer list and ParentChecker, so a name listed
        // there is both shown in the drawer and accepted as reachable.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True for a top screen, which gets the drawer.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True for a screen opened from another one, which gets an Up arrow.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the screen colours the window itself; the base layout leaves it to the theme.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The screen's title and type as an analytics service would record them; this build has no
     * such service.
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Hook for loading ads that were put off; the ad service stand-in never puts one off.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Hook for the toolbar colours taken from the background image; the base layout sets no
     * background image, so it is not called.
     */
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
    }
}
