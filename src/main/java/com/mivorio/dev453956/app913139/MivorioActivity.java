package com.mivorio.dev453956.app913139;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's layout, installs its toolbar, shows Up when the
 * screen has a parent, and gives every top-level screen one options-menu entry for each of the
 * other screens listed in activity_000_classes.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Group of the options-menu entries that lead to the other top-level screens. */
    private static final int NAVIGATION_GROUP = 1000;

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, which searches the layout set here.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Up is shown only when the screen has a parent other than itself.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Without a colour palette for the toolbar, the screens hear that its colours are unknown (-1). */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Always reports -1 once per creation, after onCreate has finished.
        onToolbarSwatchReady(-1, -1);
    }

    /** Tells a screen the toolbar's background and text colours; -1 means unknown. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLifecycle.onActivityStop(this);
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (getActionBar() != null) {
            getActionBar().setTitle(resId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addNavigationItems(menu);
        return true;
    }

    /** The podcast screens call this after inflating their own menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addNavigation) {
        if (addNavigation) {
            addNavigationItems(menu);
        }
        return true;
    }

    private void addNavigationItems(Menu menu) {
        // Detail screens get no navigation entries.
        if (isDetailActivity()) {
            return;
        }
        String[] classNames = getParentClassNamesArray();
        // The item id is the index into this array, which onOptionsItemSelected reads back, so the
        // array must be the same when an item is picked.
        for (int i = 0; i < classNames.length; i++) {
            // A screen gets no entry for itself.
            if (!classNames[i].equals(getClass().getSimpleName())) {
                menu.add(NAVIGATION_GROUP, i, Menu.NONE,
                        getResources().getIdentifier(classNames[i] + "_activity_title", "string", getPackageName()));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == NAVIGATION_GROUP) {
            // The item id was set to this array index when the menu was built.
            startActivity(screenIntent(getParentClassNamesArray()[item.getItemId()]));
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP with SINGLE_TOP brings back a running parent instead of stacking a new
            // one, and finish() removes this screen.
            startActivity(screenIntent(getParentClassName())
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Intent screenIntent(String simpleClassName) {
        return new Intent().setClassName(this, getPackageName() + "." + simpleClassName);
    }

    /**
     * A detail screen's parent is the listed screen its class name starts with
     * (Podcast35598_Episode goes up to Podcast35598). Every other screen goes up to entry 0.
     */
    private String getParentClassName() {
        String[] classNames = getParentClassNamesArray();
        // With no list there is no parent, so the screen counts as unreachable.
        if (classNames == null || classNames.length == 0) {
            return null;
        }
        if (!isDetailActivity()) {
            return classNames[0];
        }
        // Text before the first "_"; a name with no "_" is used whole.
        String owner = getClass().getSimpleName().split("_")[0];
        for (String className : classNames) {
            if (className.equals(owner)) {
                return className;
            }
        }
        return null;
    }

    /** Tells whether a screen has a parent to go up to, other than itself. */
    public static class ParentNavigationChecker {
        public boolean isReachable(MivorioActivity activity, String navigationStyle) {
            String parent = activity.getParentClassName();
            // Entry 0 going up to itself counts as unreachable.
            return parent != null && !parent.equals(activity.getClass().getSimpleName());
        }
    }
}
