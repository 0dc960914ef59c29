/*
 * Gives dialogs a shared button style: positive text in colorPrimary and negative text in
 * alpha_select_title. initBtn casts getDialog() to AlertDialog, so subclasses must build an
 * AlertDialog. They must also call it only after the dialog is shown, such as after super.onStart.
 */
package com.dalvivia.appkiosk.controller.dialog;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.dalvivia.appkiosk.R;

public class BaseDialogFragment extends DialogFragment {

    public void initBtn() {
        int blue = ContextCompat.getColor(getActivity(), R.color.colorPrimary);
        int gray = ContextCompat.getColor(getActivity(), R.color.alpha_select_title);
        Button positive = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE);
        Button negative = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEGATIVE);
        positive.setTextColor(blue);
        negative.setTextColor(gray);
    }
}
