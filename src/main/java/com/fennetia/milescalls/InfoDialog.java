/*
 * Builds and shows a three-tab info dialog. show inflates a new layout, sets up its TabHost, and
 * hands each tab's TextView to a fill method. Each fill method renders HTML into the view and then
 * registers the tab, so the calls in show decide the tab order. Each tab's link clicks go through
 * its own Utils.LinkHandler, which opens the track list, the options dialog, a system settings
 * screen or a YouTube video. The AlertDialog built in show is kept in a field so that its positive
 * button can dismiss it.
 */
package com.fennetia.milescalls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennetia.milescalls.activities.TrackListView;

/**
 * Builds the info/feedback dialog with three tabs; call show to inflate and display it each time.
 */
public class InfoDialog {

    private final Activity activity;
    /**
     * Reassigned on every show, so the positive button always dismisses the dialog that show
     * created last.
     */
    private AlertDialog dialog;

    public InfoDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The tag names the tab, and the content id must be a view inside the TabHost's layout. The
     * TabHost must already have had setup called.
     */
    static void addTab(TabHost tabHost, String tag, int contentResID, String label) {
        TabHost.TabSpec spec = tabHost.newTabSpec(tag);
        spec.setContent(contentResID);
        spec.setIndicator(label);
        tabHost.addTab(spec);
    }

    private void fillHashtagTab(TabHost tabHost, TextView tv) {
        // The hashtag is wrapped in bold HTML and passed as the string's format argument; line
        // breaks are <br> because the text is rendered as HTML.
        String txt = activity.getString(R.string.shareYourAppExperience, "<b>#milescalls</b>") + "<br><br>";
        txt += RatePrompt.buildEvalMessage(activity);
        txt += "<br><br>";

        String version = "";
        // Any failure to read the package info is ignored; the version then stays empty, and the
        // version line is left out.
        try {
            version = "v" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception ignore) {}

        if (!version.isEmpty()) {
            txt += "MC version " + version;
            txt += "<br>";
        }

        txt += "(c) " + Utils.makeLink("market://search?q=pub:examplesoft", "examplesoft") + " 2021";

        Utils.setHtmlText(tv, txt);

        // Tabs appear in the order addTab is called, so this tab's position depends on the order
        // in show.
        addTab(tabHost, "tagHashtag", R.id.hashtagScroll, "#milescalls");
    }

    private void fillHowtoTab(TabHost tabHost, TextView tv) {
        // Dispatches on the link text. Links that match none of the three cases do nothing.
        Utils.LinkHandler handler = new Utils.LinkHandler() {
            @Override
            public void onLink(String link) {
                if ("tracklist".equals(link)) {
                    //Open track list view
                    Intent intent = new Intent(activity, TrackListView.class);
                    activity.startActivity(intent);
                }
                else if ("options".equals(link)) {
                    //Open options view
                    OptionsDialog dlg = new OptionsDialog(activity, false);
                    dlg.show();
                }
                else if (link.startsWith("youtube:")) {
                    // Removes the 8-character "youtube:" prefix, so "youtube:abc" passes "abc" as
                    // the video id.
                    String vid = link.substring(8);
                    Utils.openYoutube(activity, vid);
                }
            }
        };

        Html.ImageGetter getter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {

                // Only the two image names below map to a drawable; any other source returns null.
                int id = 0;
                switch (source) {
                    case "tracklist.jpg":
                        id = R.drawable.ic_action_view_as_list;
                        break;
                    case "options.jpg":
                        id = R.drawable.ic_action_settings;
                        break;
                }
                if (id == 0) return null;

                Drawable d = activity.getResources().getDrawable(id);
                // Sets the bounds to the intrinsic size so the inline image is drawn at its
                // natural dimensions.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }
        };

        Utils.setHtmlTextWithLinks(tv, activity.getString(R.string.howtoUseTxt), getter, handler);

        addTab(tabHost, "tagHowto", R.id.howtoScroll, activity.getString(R.string.howtoUse));
    }

    private void fillImproveTab(TabHost tabHost, TextView tv) {
        Utils.LinkHandler handler = new Utils.LinkHandler() {
            @Override
            public void onLink(String link) {
                // In this handler any link other than gps, timedate and battery falls through to
                // the options dialog, which is opened with true here and with false in the howto
                // tab.
                if ("gps".equals(link)) {
                    //Open gps settings
                    AppPreferences.getInstance(activity).setUserChangedToGps();
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(myIntent);
                }
                else if ("timedate".equals(link)) {
                    //Open date and time settings
                    Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                    activity.startActivity(intent);
                }
                else if ("battery".equals(link)) {
                    //Open battery saving settings
                    Intent intent;
                    // The battery saver settings action is used from LOLLIPOP_MR1 (API 22) on;
                    // older devices open the general settings screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                    }
                    else {
                        intent = new Intent(Settings.ACTION_SETTINGS);
                    }
                    activity.startActivity(intent);
                }
                else {
                    //Open app settings
                    OptionsDialog dlg = new OptionsDialog(activity, true);
                    dlg.show();
                }
            }
        };

        Utils.setHtmlTextWithLinks(tv, activity.getString(R.string.howtoImproveTxt), null, handler);

        addTab(tabHost, "tagHowToImprove", R.id.howToImproveScroll, activity.getString(R.string.optimization));
    }

    public void show() {
        View view = View.inflate(activity, R.layout.info_view, null);
        TabHost tabHost = view.findViewById(R.id.tabhost);
        // setup must run before any addTab call on a TabHost obtained through findViewById.
        tabHost.setup();

        //Fill form for optimization hints
        TextView tv = view.findViewById(R.id.howToImprove);
        // The call order sets the tab order: optimization, then hashtag, then how to use.
        fillImproveTab(tabHost, tv);

        //Fill form for hashtag #milescalls
        tv = view.findViewById(R.id.hashtag);
        fillHashtagTab(tabHost, tv);

        //Fill form for howto use MC
        tv = view.findViewById(R.id.howto);
        fillHowtoTab(tabHost, tv);

        // The ContextThemeWrapper applies AppTheme to the dialog without changing the activity's
        // own theme.
        dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme))
            .setTitle(activity.getString(R.string.infoFeedback))
            .setIcon(R.drawable.ic_launcher)
            .setView(view)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Qualified with InfoDialog.this because the dialog parameter shadows the
                    // field.
                    InfoDialog.this.dialog.dismiss();
                }
            })
            .show();
    }
}
