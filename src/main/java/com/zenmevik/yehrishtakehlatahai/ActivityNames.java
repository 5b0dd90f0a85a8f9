package com.zenmevik.yehrishtakehlatahai;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, in the order of the activity_000_classes array
 */
public class ActivityNames {
    /**
     * Returns the title of an activity: its label in the manifest
     * @param context Context used to read the resources
     * @param activityIndex Index of the activity in activity_000_classes, -1 if unknown
     * @return The activity's label, or the app's label for an unknown index
     */
    public static String getTitle(Context context, int activityIndex) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index of -1, or one past the end of the array, skips the lookup and falls through to
        // the app's label.
        if (activityIndex >= 0 && activityIndex < classNames.length) {
            // Entries are class names relative to the package
            ComponentName component = new ComponentName(context,
                context.getPackageName() + "." + classNames[activityIndex]);
            try {
                // loadLabel uses the application's label when the activity declares no label of
                // its own.
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared, use the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
