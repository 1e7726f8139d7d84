/*
 * Decides when to show the rate dialog from a timestamp and an interval in days kept in
 * AppPreferences. The timestamp also holds sentinels: 0 before the first check, -1 once the store
 * link was followed and -2 after the user opted out. A shown dialog replaces the link in its HTML
 * message with a click handler that opens the store page and marks the app as rated.
 */
package com.fennetia.milescalls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Periodic rate prompt manager
 */
public class RatePrompt {
    static String buildEvalMessage(Context ctx) {
        String clickHere = ctx.getString(R.string.here);
        clickHere = Utils.makeLink("market://details?id=com.example.milescalls", clickHere);
        return ctx.getString(R.string.clickToEval, clickHere);
    }

    public static void showEvalDialog(final Activity a) {
        final AppPreferences prefs = AppPreferences.getInstance(a);

        final AlertDialog dialog;
        long now = System.currentTimeMillis();
        long lastEvalShownTs = prefs.getLastEvalShownTs();
        if (lastEvalShownTs == -1) {
            return; // already rated
        }
        if (lastEvalShownTs == -2) {
            return; // permanently hidden
        }

        // The first call only schedules: it stores now with a 2-day interval and shows nothing.
        if (lastEvalShownTs == 0) {
            // first encountered
            prefs.setEvalSchedule(now, 2);
            return;
        }

        int evalIntervalDays = prefs.getEvalIntervalDays();
        boolean more = Utils.isMoreThanDaysApart(now, lastEvalShownTs, evalIntervalDays);				
        if (!more) return;

        // Each showing triples the interval and stores it with now before the dialog appears, so
        // closing with the later button still pushes the next prompt back; starting from 2 days
        // the waits grow to 6, then 18.
        evalIntervalDays = evalIntervalDays*3;

        prefs.setEvalSchedule(now, evalIntervalDays);

        AlertDialog.Builder bld = new AlertDialog.Builder(a);
        final View v = View.inflate(a, R.layout.eval_alert_dlg, null);
        bld.setView(v);
        bld.setTitle(a.getString(R.string.evalUs))
        .setCancelable(true)
        .setPositiveButton(a.getString(R.string.later), null)
        .setNeutralButton(a.getString(R.string.dontShowThisAgain), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores the -2 sentinel, which makes every later call return early.
                prefs.setEvalSchedule(-2, 42);
            }
        });

        // The dialog is created before the spans are built because each click handler dismisses
        // it.
        dialog = bld.create();
        dialog.show();
        TextView tView = v.findViewById(R.id.evalTxt);
        CharSequence sequence = Html.fromHtml(buildEvalMessage(a));
        SpannableStringBuilder ssb = new SpannableStringBuilder(sequence);
        int len = sequence.length();
        URLSpan[] urls = ssb.getSpans(0, len, URLSpan.class);
        // Each URL span from the HTML is swapped for a ClickableSpan over the same range with the
        // same flags, so the link address written by buildEvalMessage is dropped and the click
        // target comes from the running package name.
        for (URLSpan span : urls) {
            int start = ssb.getSpanStart(span);
            int end = ssb.getSpanEnd(span);
            int flags = ssb.getSpanFlags(span);
            ClickableSpan myActivityLauncher = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String appName = a.getPackageName();
                    try {
                        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                    } catch (ActivityNotFoundException anfe) {
                        // Without an app that handles market URIs, the same listing is opened as a
                        // web page.
                        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                    }
                    prefs.setEvalSchedule(-1, 42);
                    dialog.dismiss();

                }
            };
            ssb.setSpan(myActivityLauncher, start, end, flags);
            ssb.removeSpan(span);
        }
        tView.setText(ssb);
        tView.setLinksClickable(true);
        tView.setMovementMethod(LinkMovementMethod.getInstance());
    }	

}
