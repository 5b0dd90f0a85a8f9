package com.zenmevik.yehrishtakehlatahai;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base class of the app's activities. It sets up the layout and the toolbar used as the action
 * bar, and navigates up to a parent activity.
 */
public abstract class AndromoActivity extends Activity {
    /**
     * Finds the parent activities an activity can navigate up to
     */
    public static class NavHelper {
        /**
         * Returns true if the activity has a parent activity it can navigate up to
         * @param activity The activity, an AndromoActivity
         * @param style Navigation style; only "material" navigates up with the toolbar's up arrow
         * @return True if the style is "material" and a parent activity is declared
         */
        public boolean isParentReachable(Activity activity, String style) {
            // The style is checked first, so a non-material style returns false without casting;
            // any other style needs an AndromoActivity or the cast throws.
            return "material".equals(style) && findParent((AndromoActivity) activity) != null;
        }

        /**
         * Returns the first activity of getParentClassNamesArray() that the package declares and
         * that is not the activity itself
         * @param activity The activity
         * @return The parent activity, null if there is none
         */
        static ComponentName findParent(AndromoActivity activity) {
            // A null array means no parents. Entries are tried in order and the first declared one
            // wins.
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames != null) {
                for (String className : classNames) {
                    // Entries are class names relative to the package
                    String name = activity.getPackageName() + "." + className;
                    // Skips an entry naming this activity's own runtime class, so up never leads
                    // back to the same activity.
                    if (!name.equals(activity.getClass().getName())) {
                        ComponentName parent = new ComponentName(activity, name);
                        try {
                            // Only checks that the manifest declares the activity; the returned
                            // info is not used.
                            activity.getPackageManager().getActivityInfo(parent, 0);
                            return parent;
                        } catch (PackageManager.NameNotFoundException e) {
                            // Not declared, try the next one
                        }
                    }
                }
            }
            // Also returned when every entry is this activity or undeclared.
            return null;
        }
    }

    /** The toolbar used as the action bar, null if there is none */
    protected Toolbar toolbar;

    /**
     * Sets up the layout and the toolbar
     * @param savedInstanceState State data saved from before a configuration change
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the layout so the subclass can look up its views
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                // Set before getActionBar() so that the action bar returned is the one backed by
                // the toolbar.
                setActionBar(toolbar);
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    // The up arrow leads to the parent activity
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Sets the title shown in the toolbar
     * @param stringResId The title's string resource
     */
    protected void setToolbarTitle(int stringResId) {
        // Falls back to the window title when the toolbar is disabled or the layout has none.
        if (toolbar != null) {
            toolbar.setTitle(stringResId);
        } else {
            setTitle(stringResId);
        }
    }

    /**
     * Finishes creating the options menu
     * @param inflater Inflater of the menu
     * @param menu The options menu
     * @param addItems True to add the base class's own items; it has none
     * @return True for the menu to be displayed
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        // The platform default shows the menu as it is.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Navigates up to the parent activity when the toolbar's up arrow is selected
     * @param item The menu item selected
     * @return True if the selection was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The subclass's answer is checked again here, so a subclass that reports no parent leaves
        // the home item to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            ComponentName parent = NavHelper.findParent(this);
            // Null when no listed parent is declared; the selection then goes to the default
            // handling.
            if (parent != null) {
                // Return to the parent's instance if it is in the task
                Intent intent = new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Finished in either case, so this activity is not left on the back stack.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands the object of onRetainCustomNonConfigurationInstance() to the next instance
     * @return The object to keep across the configuration change
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform hook forwards to the overridable method; the next instance reads the value
        // with getLastNonConfigurationInstance().
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returns data to keep for the instance that replaces this one after a configuration change
     * @return The data to keep, null for none
     */
    public Object onRetainCustomNonConfigurationInstance() {
        // By default nothing is kept across the change.
        return null;
    }

    /**
     * Called when a delayed ad load is requested
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called when the toolbar colors are known
     * @param primaryColor The toolbar's background color, -1 if none
     * @param textColor The color for text and icons on it
     */
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    }

    /**
     * Sets the activity's layout; called from onCreate() before the subclass looks up its views
     */
    protected abstract void setContentView();

    /**
     * Returns the title of the activity for the purpose of analytics
     * @return The activity title for the purpose of analytics
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Returns the type of activity for analytics tracking
     * @return Type of activity for analytics tracking
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Indicates whether this activity takes care of its own window color
     * @return True if the activity sets its own window color
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Returns the class names, relative to the package, of the activities this one can navigate up to
     * @return The class names of the parent activities
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Indicates if this activity shows the details of one item of a list
     * @return True for a detail activity
     */
    protected abstract boolean isDetailActivity();

    /**
     * Indicates if this activity can navigate up to a parent activity
     * @return True if a parent activity can be reached
     */
    protected abstract boolean isParentReachable();

    /**
     * Indicates if this activity shows a toolbar
     * @return True to use the layout's toolbar as the action bar
     */
    protected abstract boolean isToolbarEnabled();
}
