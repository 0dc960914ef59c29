/*
 * Shows a list, through DialogNewSourceRecyclerAdapter, and returns the keys of selectedCats that
 * map to true. They are passed to a CompletionBlock when the positive button is pressed.
 * onCreateDialog builds a fresh selection map shared with the adapter. The adapter enables or
 * disables the positive button through onEnabled. Cancel logs an analytics event and dismisses.
 * Buttons are styled in onStart, once the dialog exists.
 */
package com.dalvivia.appkiosk.controller.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.adapters.DialogNewSourceRecyclerAdapter;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.CompletionBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddNewSourceDialogFragment extends BaseDialogFragment {

    public static final String DIALOG = "dialog";

    /**
     * Maps each key to whether it is selected. It is recreated on every onCreateDialog, so
     * selections do not survive the dialog being rebuilt.
     */
    private HashMap<String, Boolean> selectedCats;
    private CompletionBlock<List<String>> completionBlock;


    public static AddNewSourceDialogFragment newInstance() {
        return new AddNewSourceDialogFragment();
    }

    /**
     * The callback is kept only in a field set here or by setCompletionBlock. A dialog the system
     * recreates has none until its host sets it again; without one its result is dropped.
     */
    public void show(FragmentManager manager, CompletionBlock<List<String>> cb) {
        completionBlock = cb;
        // The fixed "dialog" tag is what the FragmentManager registers this fragment under.
        show(manager, DIALOG);
    }

    public void setCompletionBlock(CompletionBlock<List<String>> cb) {
        completionBlock = cb;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.fragment_dialog_add_source, null);
        selectedCats = new HashMap<>();
        RecyclerView recycler = (RecyclerView) dialogView.findViewById(R.id.recycler_view_dialog_new_source);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets the same map instance the positive handler reads, and onEnabled as its
        // enable callback.
        recycler.setAdapter(new DialogNewSourceRecyclerAdapter(getActivity(), selectedCats, this::onEnabled));
        builder.setView(dialogView).setPositiveButton(R.string.ready_dialog, (dialog, which) -> {
            List<String> cats = new ArrayList<>();
            // Keys mapped to false are left out. The result follows HashMap iteration order, not
            // the order shown in the list.
            for (String element : selectedCats.keySet()) {
                if (selectedCats.get(element)) {
                    cats.add(element);
                }
            }
            if (completionBlock != null) {
                completionBlock.onComplete(cats);
            }
        }).setNegativeButton(R.string.cencel_dialog, (dialog, which) -> {
            // Only the cancel path sends an analytics event; confirming sends none.
            Analytics.getInstance().sendEvent("main_screen", "OTHER_SITE_CANCEL");
            dismiss();
        });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // initBtn runs after super.onStart because the AlertDialog is shown there. Its buttons can
        // only be fetched once it is shown.
        initBtn();
    }

    /**
     * Turning the positive button off stops the selection from being submitted until the adapter
     * reports enabled again.
     */
    private void onEnabled(Boolean enabled) {
        ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(enabled);
    }
}
