/*
 * A yes/no dialog: each button first logs its analytics event, then yes finishes the hosting
 * activity and no dismisses the dialog.
 */
package com.dalvivia.appkiosk.controller.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.model.utils.Analytics;

/**
 * Asks whether to leave the app; yes finishes the hosting activity.
 */
public class ExitDialogFragment extends BaseDialogFragment {

    public static ExitDialogFragment create() {
        return new ExitDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage("Close the app?")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    Analytics.getInstance().sendEvent(Analytics.Screens.MAIN_SCREEN, Analytics.Action.PRESSED_DIALOG_EXIT_OK);
                    // By the time yes is pressed the fragment may no longer be attached;
                    // getActivity is then null and only the event is logged.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                    Analytics.getInstance().sendEvent(Analytics.Screens.MAIN_SCREEN, Analytics.Action.PRESSED_DIALOG_EXIT_CANCEL);
                    dismiss();
                })
                .create();
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, so it has to run before initBtn.
        super.onStart();
        // The buttons exist only once the dialog is shown.
        initBtn();
    }
}
