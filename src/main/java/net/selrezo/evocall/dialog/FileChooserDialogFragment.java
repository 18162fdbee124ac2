/*
 * Shows one directory per dialog. The list starts with '..' when the parent is readable, followed
 * by the readable entries sorted by path, with folders marked by a trailing slash. Tapping a
 * folder opens a fresh chooser for it with the same callback, so navigation is a chain of dialogs.
 * Tapping a file hands it to the callback passed to newInstance or, when none was passed, to the
 * host activity.
 */
package net.selrezo.evocall.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.selrezo.evocall.R;
import net.selrezo.evocall.fragments.call.InCallChatFragment;

/**
 * Lets the user pick a readable file from the device storage, folder by folder. The chosen file
 * goes to the callback given to newInstance, or else to the host activity's FileChooserCallback.
 */
public class FileChooserDialogFragment extends DialogFragment {

    private InCallChatFragment.FileChooserCallback mChatCallback;
    /**
     * Browsing starts at the external storage root; onEntryClicked points a new instance at a
     * subfolder before showing it.
     */
    private File mDirectory = Environment.getExternalStorageDirectory();

    /**
     * When no callback was passed, the host activity must implement this nested interface, not
     * InCallChatFragment's.
     */
    public interface FileChooserCallback {
        void onFileSelected(File file);
    }

    public static FileChooserDialogFragment newInstance() {
        return new FileChooserDialogFragment();
    }

    public static FileChooserDialogFragment newInstance(InCallChatFragment.FileChooserCallback callback) {
        FileChooserDialogFragment fragment = new FileChooserDialogFragment();
        fragment.mChatCallback = callback;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // entries and names stay index-aligned, so the clicked position selects the matching File
        // directly.
        final List<File> entries = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        if (mDirectory.getParentFile() != null && mDirectory.getParentFile().canRead()) {
            entries.add(mDirectory.getParentFile());
            names.add("..");
        }
        // listFiles returns null for an unreadable folder or an I/O error, which leaves only the
        // '..' row.
        File[] files = mDirectory.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.canRead()) {
                    entries.add(file);
                    names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
            }
        }
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(mDirectory.getAbsolutePath())
                .setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onEntryClicked(entries.get(which));
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void onEntryClicked(File entry) {
        if (entry.isDirectory()) {
            // the same chooser again, one folder further
            FileChooserDialogFragment next = newInstance(mChatCallback);
            next.mDirectory = entry;
            // AlertDialog closes on a list tap, so the new dialog replaces this one under the same
            // tag.
            next.show(getActivity().getSupportFragmentManager(), getTag());
        } else if (mChatCallback != null) {
            mChatCallback.onFileSelected(entry);
        } else {
            ((FileChooserCallback) getActivity()).onFileSelected(entry);
        }
    }
}
