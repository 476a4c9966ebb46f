package com.cyvotro.adelaide_zoo.helpers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Builds custom intent choosers that only show a filtered set of apps,
 * either from a white list or by excluding a black list of packages.
 */
public class CustomChooserIntent {

    /**
     * Creates an Intent Chooser containing only the apps whose package is in the white list.
     *
     * @param packageManager Package manager option. (Class @PackageManager)
     * @param sendIntent     (Intent) we need to recreate and sort out here.
     * @param title          (String) Title of the popup window to display for the user.
     * @param whiteList      Package names that may be shown.
     * @return (intent) Our custom Intent for sharing items to other apps or services
     */
    @SuppressWarnings("unchecked")
    public static Intent createWithWhitelist(PackageManager packageManager,
                                             Intent sendIntent,
                                             String title,
                                             List<String> whiteList) {
        String className;
        String packageName;
        Intent newIntent;

        // Only the action and MIME type are used to find candidate apps; the extras, data and
        // categories of sendIntent play no part in the lookup.
        Intent intentToResolve = new Intent(sendIntent.getAction());
        intentToResolve.setType(sendIntent.getType());
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intentToResolve, 0);
        List<HashMap<String, String>> pkgAppsList = new ArrayList<>();

        for (ResolveInfo resolveInfo : resInfo) {
            // Entries without an activityInfo are skipped. A package with several matching
            // activities gives one entry per activity.
            if (resolveInfo.activityInfo == null || !whiteList.contains(resolveInfo.activityInfo.packageName))
                continue;

            HashMap<String, String> info = new HashMap<>();
            info.put("packageName", resolveInfo.activityInfo.packageName);
            info.put("className", resolveInfo.activityInfo.name);
            // The label is stored as a String so the list can be sorted by the name the user sees.
            info.put("simpleName", String.valueOf(resolveInfo.activityInfo.loadLabel(packageManager)));
            pkgAppsList.add(info);
        }

        // If no app matches, return a chooser for a non-existing activity.
        // Use a cloned intent to not lose the original Intent.
        if (pkgAppsList.isEmpty()) {
            // Setting both package and class ties the chooser to one named target, so it does not
            // fall back to every app that handles the action.
            packageName = "com.cyvotro.museum_app";
            className = "NonExistingActivity";
            newIntent = (Intent) sendIntent.clone();
            newIntent.setPackage(packageName);
            newIntent.setClassName(packageName, className);
            return Intent.createChooser(newIntent, title);
        }

        // Put them in order
        Collections.sort(pkgAppsList, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                // This is case-sensitive String order, so upper-case labels sort before lower-case
                // ones.
                return lhs.get("simpleName").compareTo(rhs.get("simpleName"));
            }
        });

        // Create our Intent array list
        List<Intent> shareList = new ArrayList<>();
        for (HashMap<String, String> next : pkgAppsList) {
            // Each target gets its own clone, so setting package and class changes neither
            // sendIntent nor the other targets.
            newIntent = (Intent) sendIntent.clone();
            newIntent.setPackage(next.get("packageName"));
            newIntent.setClassName(next.get("packageName"), next.get("className"));
            shareList.add(newIntent);
        }

        // Use Intent chooser for the first intent. Create the intent from first Item
        Intent chooserIntent = Intent.createChooser(shareList.get(0), title);

        // now add the remaining options to the chooser
        shareList.remove(0);

        // The first target was removed above so it is not listed twice. With a single match this
        // puts an empty array here.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareList.toArray(new Parcelable[shareList.size()]));

        return chooserIntent;
    }

    /**
     * Creates an Intent Chooser containing all apps except those whose package is in the black list.
     *
     * @param packageManager Package manager option. (Class @PackageManager)
     * @param sendIntent     (Intent) we need to recreate and sort out here.
     * @param title          (String) Title of the popup window to display for the user.
     * @param blackList      Package names that must not be shown.
     * @return (intent) Our custom Intent for sharing items to other apps or services
     */
    @SuppressWarnings("unchecked")
    public static Intent createWithBlacklist(PackageManager packageManager,
                                             Intent sendIntent,
                                             String title,
                                             List<String> blackList) {
        // Same steps as createWithWhitelist, except that packages in blackList are dropped instead
        // of kept. An empty blackList keeps every resolved activity.
        String className;
        String packageName;
        List<HashMap<String, String>> pkgAppsList;
        Intent newIntent;

        Intent intentToResolve = new Intent(sendIntent.getAction());
        intentToResolve.setType(sendIntent.getType());
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intentToResolve, 0);
        pkgAppsList = new ArrayList<>();

        for (ResolveInfo resolveInfo : resInfo) {
            // contains matches whole package names only.
            if (resolveInfo.activityInfo == null || blackList.contains(resolveInfo.activityInfo.packageName))
                continue;

            HashMap<String, String> info = new HashMap<>();
            info.put("packageName", resolveInfo.activityInfo.packageName);
            info.put("className", resolveInfo.activityInfo.name);
            info.put("simpleName", String.valueOf(resolveInfo.activityInfo.loadLabel(packageManager)));
            pkgAppsList.add(info);
        }

        // if no app matches, return a chooser for a non-existing activity.
        // use a cloned intent to not lose the original Intent.
        if (pkgAppsList.isEmpty()) {
            // Same empty-result target as in the white-list version.
            packageName = "com.cyvotro.museum_app";
            className = "NonExistingActivity";
            newIntent = (Intent) sendIntent.clone();
            newIntent.setPackage(packageName);
            newIntent.setClassName(packageName, className);
            return Intent.createChooser(newIntent, title);
        }

        // put them in order
        Collections.sort(pkgAppsList, new Comparator<HashMap<String, String>>() {
            public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                return lhs.get("simpleName").compareTo(rhs.get("simpleName"));
            }
        });

        // create our Intent array list
        List<Intent> shareList = new ArrayList<>();
        for (HashMap<String, String> next : pkgAppsList) {
            newIntent = (Intent) sendIntent.clone();
            newIntent.setPackage(next.get("packageName"));
            newIntent.setClassName(next.get("packageName"), next.get("className"));
            shareList.add(newIntent);
        }

        // use Intent chooser for the first intent
        // create the intent from first Item
        Intent chooserIntent = Intent.createChooser(shareList.get(0), title);

        // now add the remaining options to the chooser
        shareList.remove(0);

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareList.toArray(new Parcelable[shareList.size()]));

        return chooserIntent;
    }

}
