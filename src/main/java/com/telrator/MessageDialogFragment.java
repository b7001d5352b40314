/*
 * A DialogFragment that shows a single message with an OK button. newInstance puts the message in
 * the fragment's arguments Bundle and onCreateDialog reads it back, so the text survives the
 * framework recreating the fragment.
 */
package com.telrator;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog that shows one message with an OK button.
 */
public class MessageDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    public static MessageDialogFragment newInstance(String message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener; pressing it only dismisses the dialog.
        return new AlertDialog.Builder(requireActivity())
                .setMessage(requireArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
