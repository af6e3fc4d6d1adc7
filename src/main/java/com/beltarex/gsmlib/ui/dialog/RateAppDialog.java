/*
 * Decides when to suggest rating the app, and shows a dialog with rate, later and never choices.
 * shouldShowRateDialog checks stored preferences (the opt-out flag, the launch count and the last
 * suggestion time) and whether the store link can be opened. newInstance records the display time,
 * so the check and the dialog work as a pair through that shared timestamp. Rate and Never both
 * clear the allowed flag, which stops later suggestions; Cancel leaves the flag set, so the prompt
 * can return after the 23-hour gap.
 */
package com.beltarex.gsmlib.ui.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltarex.gsmlib.DistributionFlavor;
import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.util.AdUnits;
import com.beltarex.gsmlib.util.Analytics;
import com.beltarex.gsmlib.util.NullLogger;
import com.beltarex.gsmsignalmonitoringpro.R;

public class RateAppDialog extends BaseDialog {

    /**
     * Returns true only when all of these hold: suggestions are allowed, there have been at least
     * 25 launches, 23 hours have passed since the last suggestion, and the flavor has a store URL
     * that some activity can open. For example, with 30 launches and a suggestion 10 hours ago,
     * 36,000,000 ms is under the limit, so the result is false.
     */
    public static boolean shouldShowRateDialog() {
        if (!MonitoringApplication.getPreferences().isRatingSuggestionAllowed() ||
                MonitoringApplication.getPreferences().getLaunchCounter() < 25) {
            return false;
        }

        {
            long lastShowTime = MonitoringApplication.getPreferences().getRatingSuggestionTime();
            // 23 hours
            if (System.currentTimeMillis() - lastShowTime < 82800000L) {
                NullLogger.logEvent("RateAppDialogFragment", "Rate dialog was shown recently");
                return false;
            }
        }

        {
            // A null URL, for a flavor with no store link, means the dialog is not offered.
            String marketUrl = AdUnits.getMarketUrl(DistributionFlavor.flavor, MonitoringApplication.getInstance().getPackageName());
            if (marketUrl != null) {
                Intent intent = createStoreIntent(marketUrl);
                if (intent.resolveActivity(MonitoringApplication.getInstance().getPackageManager()) != null) {
                    NullLogger.logEvent("RateAppDialogFragment", "Rate app dialog should be shown");
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this intent be started from a context that is not an activity.
     */
    public static Intent createStoreIntent(String marketUrl) {
        Uri uri = Uri.parse(marketUrl);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return goToMarket;
    }

    public static RateAppDialog newInstance() {

        // Stamping the time here, at creation, makes shouldShowRateDialog return false for the
        // next 23 hours, whether or not a button is pressed.
        MonitoringApplication.getPreferences().setRatingSuggestionTime(System.currentTimeMillis());
        Analytics.sendEvent("Events", "Dialogs", "RateAppDialogDisplayed");

        RateAppDialog fragment = new RateAppDialog();

        fragment.setStyle(STYLE_NO_TITLE, 0);
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_rate_app, container, false);

        bindOkButton(view);
        bindCancelButton(view);
        bindDoNotAskButton(view);

        return view;
    }

    private void bindOkButton(View view) {

        View okButton = view.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismissDelayed(v);

                Intent intent = createStoreIntent(AdUnits.getMarketUrl(DistributionFlavor.flavor,
                        MonitoringApplication.getInstance().getPackageName()));

                // The flag is cleared before the store opens, so the suggestion stops even if the
                // user leaves the store without rating.
                MonitoringApplication.getPreferences().setRatingSuggestionAllowed(false);

                getActivity().startActivity(intent);

                Analytics.sendEvent("Clicks", "RateAppDialogResult", "OK");
            }
        });
    }

    private void bindCancelButton(View view) {

        View cancelButton = view.findViewById(R.id.dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismissDelayed(v);

                // Only logs the click; the allowed flag stays set, so the dialog can be offered
                // again after the time gap.
                Analytics.sendEvent("Clicks", "RateAppDialogResult", "No");
            }
        });
    }

    private void bindDoNotAskButton(View view) {

        View doNotAskButton = view.findViewById(R.id.dialog_do_not_ask);
        doNotAskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismissDelayed(v);

                MonitoringApplication.getPreferences().setRatingSuggestionAllowed(false);

                Analytics.sendEvent("Clicks", "RateAppDialogResult", "Never");
            }
        });
    }
}
