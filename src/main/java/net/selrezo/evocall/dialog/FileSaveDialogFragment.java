/*
 * Offers a time-stamped default name in an input dialog. On Save it writes the bitmap given to
 * newInstance as a PNG into the public pictures directory, then reports either the saved path or a
 * failure in a toast.
 */
package net.selrezo.evocall.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.selrezo.evocall.R;

/**
 * Asks for a file name and saves the given image as PNG in the device's pictures folder.
 */
public class FileSaveDialogFragment extends DialogFragment {

    private static final String TAG = FileSaveDialogFragment.class.getSimpleName();

    private Bitmap mBitmap;

    public static FileSaveDialogFragment newInstance(Bitmap bitmap) {
        FileSaveDialogFragment fragment = new FileSaveDialogFragment();
        fragment.mBitmap = bitmap;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText etName = new EditText(getActivity());
        // Locale.ROOT keeps the digits ASCII; the result is image_ followed by the date and the
        // time down to the second.
        etName.setText(new SimpleDateFormat("'image_'yyyyMMdd_HHmmss", Locale.ROOT).format(new Date()));
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(R.string.title_save_image)
                .setView(etName)
                .setPositiveButton(R.string.bt_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save(etName.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void save(String name) {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Adds .png unless the name already ends in it, case-sensitively: photo gives photo.png,
        // photo.PNG gives photo.PNG.png, and an empty name gives .png.
        File file = new File(directory, name.endsWith(".png") ? name : name + ".png");
        try {
            // If the folder can't be made, the stream constructor below throws and the error toast
            // is shown.
            directory.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Runs only after the stream has been closed by the inner try.
            Toast.makeText(getActivity(), getString(R.string.msg_image_saved, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e(TAG, "exception occurred", e);
            Toast.makeText(getActivity(), R.string.msg_error_save_image, Toast.LENGTH_LONG).show();
        }
    }
}
