/*
 * Provides the annotation screen of a call. An expert draws shapes and text over a received image,
 * and a field client only views it in a zoomable image. The role is stored in the arguments by
 * newInstance and read again in onCreateView and setFeedbackReceived to choose which of the two
 * image views is shown. Each tool button first resets every toolbar icon and label to black, then
 * highlights its own pair in the customised main colour and usually passes a mode number to the
 * AnnotationView. Sending renders the view into a bitmap, writes it as a PNG to the cache, uploads
 * it, records the returned URL on the support session, and then hands the bitmap to the host
 * activity through FeedbackCallback.
 */
package net.selrezo.evocall.fragments.call;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jsibbold.zoomage.ZoomageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.selrezo.evocall.R;
import net.selrezo.evocall.colourpicker.ColorPickerDialog;
import net.selrezo.evocall.dialog.FileSaveDialogFragment;
import net.selrezo.evocall.fragments.BaseFragment;
import net.selrezo.evocall.prefs.CustomisationManager;
import net.selrezo.evocall.services.SessionPropertyService;
import net.selrezo.evocall.services.UploadFileService;
import net.selrezo.evocall.views.AnnotationView;

/**
 * The host activity must implement FeedbackCallback, and the instance must be built through
 * newInstance so that getArguments() is non-null where the role is read.
 */
public class FeedbackFragment extends BaseFragment {

    /**
     * Bundle key for the role flag; it is read both when the view is created and whenever a new
     * image arrives.
     */
    private static final String PARAM_ROLE_EXPERT = "role_expert_param";

    @BindView(R.id.iv_send)
    AppCompatImageView ivSend;
    @BindView(R.id.iv_cancel)
    AppCompatImageView ivCancel;
    @BindView(R.id.iv_upload)
    AppCompatImageView ivUpload;
    @BindView(R.id.iv_download)
    AppCompatImageView ivDownload;
    @BindView(R.id.iv_freehand)
    AppCompatImageView ivFreehand;
    @BindView(R.id.iv_rectangle)
    AppCompatImageView ivRectangle;
    @BindView(R.id.iv_ellipse)
    AppCompatImageView ivEllipse;
    @BindView(R.id.iv_arrow)
    AppCompatImageView ivArrow;
    @BindView(R.id.iv_text)
    AppCompatImageView ivText;
    @BindView(R.id.iv_move)
    AppCompatImageView ivMove;
    @BindView(R.id.iv_remove)
    AppCompatImageView ivRemove;
    @BindView(R.id.iv_remove_all)
    AppCompatImageView ivRemoveAll;
    @BindView(R.id.iv_palette)
    AppCompatImageView ivPalette;
    @BindView(R.id.iv_width)
    AppCompatImageView ivWidth;

    @BindView(R.id.tv_send)
    TextView tvSend;
    @BindView(R.id.tv_cancel)
    TextView tvCancel;
    @BindView(R.id.tv_upload)
    TextView tvUpload;
    @BindView(R.id.tv_download)
    TextView tvDownload;
    @BindView(R.id.tv_freehand)
    TextView tvFreehand;
    @BindView(R.id.tv_rectangle)
    TextView tvRectangle;
    @BindView(R.id.tv_ellipse)
    TextView tvEllipse;
    @BindView(R.id.tv_arrow)
    TextView tvArrow;
    @BindView(R.id.tv_text)
    TextView tvText;
    @BindView(R.id.tv_move)
    TextView tvMove;
    @BindView(R.id.tv_remove)
    TextView tvRemove;
    @BindView(R.id.tv_remove_all)
    TextView tvRemoveAll;
    @BindView(R.id.tv_palette)
    TextView tvPalette;
    @BindView(R.id.tv_width)
    TextView tvWidth;

    @BindView(R.id.iv_feedback_field_client)
    ZoomageView ivFeedbackFieldClient;
    @BindView(R.id.iv_feedback)
    AnnotationView ivFeedback;
    @BindView(R.id.tv_feedback)
    TextView tvFeedback;
    @BindView(R.id.scrollView)
    HorizontalScrollView scrollView;

    /**
     * Filled in onCreateView only after ButterKnife has bound the views, so setImageColor and
     * setTextColor must not run before then. Together with mTexts it holds all fourteen toolbar
     * entries.
     */
    private AppCompatImageView[] mImages;
    private TextView[] mTexts;

    /**
     * Assigned in onAttach, so every callback call made from click handlers or upload results
     * relies on the fragment having been attached first.
     */
    private FeedbackCallback mCallback;

    private static final String TAG = "FeedbackFragment";

    /**
     * Host contract: the fragment asks it to pick a file, hands it each finished bitmap to send,
     * and gets from it the session id used for the history property.
     */
    public interface FeedbackCallback {
        void onChooseFile();
        void onStartSendBitmap(Bitmap bitmap);
        String getSupportSessionID();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.fragment_feedback, container, false);
        // Binding has to happen before the arrays below are built; otherwise they would capture
        // unbound (null) fields.
        ButterKnife.bind(this, view);
        mCustomisationManager = CustomisationManager.getInstance(getContext());

        mImages = new AppCompatImageView[]{
                ivSend, ivCancel, ivUpload, ivDownload, ivFreehand, ivRectangle, ivEllipse, ivArrow, ivText, ivPalette, ivWidth, ivMove, ivRemove, ivRemoveAll
        };
        mTexts = new TextView[]{
                tvSend, tvCancel, tvUpload, tvDownload, tvFreehand, tvRectangle, tvEllipse, tvArrow, tvText, tvPalette, tvWidth, tvMove, tvRemove, tvRemoveAll
        };

        // Every tool starts unhighlighted; no tool is selected until the user taps one.
        setImageColor(android.R.color.black);
        setTextColor(android.R.color.black);

        // The expert gets the editable AnnotationView, and the field client gets the read-only
        // ZoomageView.
        if (getArguments().getBoolean(PARAM_ROLE_EXPERT)) {
            //Expert
            ivFeedbackFieldClient.setVisibility(View.GONE);
            ivFeedback.setVisibility(View.VISIBLE);
        } else {
            //Field Client
            ivFeedbackFieldClient.setVisibility(View.VISIBLE);
            ivFeedback.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void setColors() {
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // The cast fails fast at attach time, so a host without the interface is reported
            // immediately instead of on the first button press.
            mCallback = (FeedbackCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FeedbackCallback");
        }
    }


    /**
     * Creating the fragment only through this factory guarantees that the role argument exists.
     */
    public static FeedbackFragment newInstance(boolean isExpert) {
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle args = new Bundle();
        args.putBoolean(PARAM_ROLE_EXPERT, isExpert);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Clears the drawing just as removeAll does, including highlighting the remove-all button
     * rather than cancel. The current mode is left unchanged.
     */
    @OnClick(R.id.iv_cancel)
    public void cancel() {
        setImageColor(android.R.color.black);
        setTextColor(android.R.color.black);
        // Color.parseColor throws IllegalArgumentException if the configured main colour string is
        // not a format it recognises.
        ivRemoveAll.setColorFilter(Color.parseColor(mCustomisationManager.getMainColor()), PorterDuff.Mode.SRC_IN);
        tvRemoveAll.setTextColor(Color.parseColor(mCustomisationManager.getMainColor()));

        ivFeedback.removeAllAnnotations();
    }

    @OnClick(R.id.iv_send)
    public void send() {
        setImageColor(android.R.color.black);
        setTextColor(android.R.color.black);
        ivSend.setColorFilter(Color.parseColor(mCustomisationManager.getMainColor()), PorterDuff.Mode.SRC_IN);
        tvSend.setTextColor(Color.parseColor(mCustomisationManager.getMainColor()));

        // The bitmap matches the view's current pixel size, so the view must already be laid out.
        // Bitmap.createBitmap throws if the width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(ivFeedback.getWidth(), ivFeedback.getHeight(), Bitmap.Config.ARGB_8888);
        ivFeedback.drawOnBitmap(bitmap);
        // Starts the upload → session property → callback chain. The bitmap reaches the host even
        // if an intermediate step fails.
        uploadFeedbackImage(bitmap);
    }

    @OnClick(R.id.iv_freehand)
    public void freehand() {
        setImageColor(android.R.color.black);
        setTextColor(android.R.color.black);
        ivFreehand.setColorFilter(Color.parseColor(mCustomisationManager.getMainColor()), PorterDuff.Mode.SRC_IN);
        tvFreehand.setTextColor(Color.parseColor(mCustomisationManager.getMainColor()));

        // Each tool handler passes a distinct integer from 1 to 8 to setCurrentMode; this one
        // passes 1, and the AnnotationView interprets it.
        ivFeedback.setCurrentMode(1);
    }

    @OnClick(R.id.iv_rectangle)
    public void rectangle() {
        setImageColor(android.R.color.black);
        setTextColor(android.R.color.black);
        ivRectangle.setColorFilter(Color.parseColor(mCustomisationManager.getMainColor()), PorterDuff.Mode.SRC_IN);
        tvRectangle.setTextColor(Color.parseColor(mCustomisationManager.getMainColor()));

        ivFeedback.setCurrentMode(2);
    }

    @OnClick(R.id.iv_ellipse)
    public void ellipse() {
        setImageColor(android.R.color.black);
        setTextColor(android.R.color.black);
        ivEllipse.setColorFilter(Color.parseColor(mCustomisationManager.getMainColor()), PorterDuff.Mode.SRC_IN);
        tvEllipse.setTextColor(Color.parseColor(mCustomisationManager.getMainColor()));

        ivFeedback.setCurrentMode(3);
    }

    @OnClick(R.id.iv_arrow)
    public void arrow() {
        setImageColor(android.R.color.black);
        setTextColor(android.R.color.black);
        ivArrow.setColorFilter(Color.parseColor(mCustomisationManager.getMainColor()), PorterDuff.Mode.SRC_IN);
        tvArrow.setTextColor(Color.parseColor(mCustomisationManager.getMainColor()));

        ivFeedback.setCurrentMode(4);
    }

    @OnClick(R.id.iv_text)
    public void text() {
        setImageColor(android.R.color.black);
        setTextColor(android.R.color.black);
        ivText.setColorFilter(Color.parseColor(mCustomisationManager.getMainColor()), PorterDuff.Mode.SRC_IN);
        tvText.setTextColor(Color.parseColor(mCustomisationManager.getMainColor()));

        ivFeedback.setCurrentMode(5);
    }

    @OnClick(R.id.iv_move)
    public void move() {
        setImageColor(android.R.color.black);
        setTextColor(android.R.color.black);
        ivMove.setColorFilter(Color.parseColor(mCustomisationManager.getMainColor()), PorterDuff.Mode.SRC_IN);
        tvMove.setTextColor(Color.parseColor(mCustomisationManager.getMainColor()));

        ivFeedback.setCurrentMode(6);
    }

    @OnClick(R.id.iv_remove)
    public void remove() {
        setImageColor(android.R.color.black);
        setTextColor(android.R.color.black);
        ivRemove.setColorFilter(Color.parseColor(mCustomisationManager.getMainColor()), PorterDuff.Mode.SRC_IN);
        tvRemove.setTextColor(Color.parseColor(mCustomisationManager.getMainColor()));

        ivFeedback.setCurrentMode(7);
    }

    @OnClick(R.id.iv_remove_all)
    public void removeAll() {
        setImageColor(android.R.color.black);
        setTextColor(android.R.color.black);
        ivRemoveAll.setColorFilter(Color.parseColor(mCustomisationManager.getMainColor()), PorterDuff.Mode.SRC_IN);
        tvRemoveAll.setTextColor(Color.parseColor(mCustomisationManager.getMainColor()));

        ivFeedback.removeAllAnnotations();
    }

    /**
     * Unlike the other tools, this handler leaves the highlight and the mode unchanged and only
     * changes the stroke colour for later drawing.
     */
    @OnClick(R.id.iv_palette)
    public void palette() {
        // The colour resource array is copied into a boxed list because the dialog factory takes
        // an ArrayList<Integer>.
        int[] resources = getResources().getIntArray(R.array.default_color_choice_values);
        ArrayList<Integer> colors = new ArrayList<Integer>();
        for (int c : resources) {
            colors.add(c);
        }
        final ColorPickerDialog dialog = ColorPickerDialog.newInstance(
                1,
                colors,
                3,
                2);
        dialog.show(getActivity().getFragmentManager(), "some_tag");
        // The listener is attached after show(). It is still in place in time, because the user's
        // choice can only arrive once this call has returned.
        dialog.setOnDialogButtonListener(new ColorPickerDialog.OnDialogButtonListener() {
            @Override
            public void onDonePressed(ArrayList<Integer> selectedColors) {
                // Only the first entry of the selection is applied.
                ivFeedback.setColor(selectedColors.get(0));
            }

            @Override
            public void onDismiss() {

            }
        });
    }

    @OnClick(R.id.iv_width)
    public void width() {
        setImageColor(android.R.color.black);
        setTextColor(android.R.color.black);
        ivWidth.setColorFilter(Color.parseColor(mCustomisationManager.getMainColor()), PorterDuff.Mode.SRC_IN);
        tvWidth.setTextColor(Color.parseColor(mCustomisationManager.getMainColor()));

        // Mode 8 is set like the drawing tools, so the width control is handled inside the
        // AnnotationView.
        ivFeedback.setCurrentMode(8);
    }

    @OnClick(R.id.iv_upload)
    public void upload() {
        // File selection is left entirely to the host. Whatever image it obtains is expected to
        // come back through setFeedbackReceived.
        mCallback.onChooseFile();
    }

    @OnClick(R.id.iv_download)
    public void download() {
        // Renders exactly as send does, but hands the bitmap to a save dialog instead of uploading
        // it. This dialog uses the support fragment manager, while the palette dialog uses the
        // framework one.
        Bitmap bitmap = Bitmap.createBitmap(ivFeedback.getWidth(), ivFeedback.getHeight(), Bitmap.Config.ARGB_8888);
        ivFeedback.drawOnBitmap(bitmap);

        FileSaveDialogFragment download = FileSaveDialogFragment.newInstance(bitmap);
        download.show(getActivity().getSupportFragmentManager(), "show");
    }

    /**
     * Hides the placeholder text and wipes any existing annotations before showing the new image,
     * so strokes from a previous image never carry over.
     */
    public void setFeedbackReceived(Bitmap bitmap) {
        tvFeedback.setVisibility(View.GONE);
        ivFeedback.removeAllAnnotations();

        if (getArguments().getBoolean(PARAM_ROLE_EXPERT)) {
            // Only the expert sees the tool strip.
            scrollView.setVisibility(View.VISIBLE);

            // The bitmap returned by setSourceBitmap, not the argument, sizes the view, so the
            // view matches whatever the AnnotationView keeps as its source.
            bitmap = ivFeedback.setSourceBitmap(bitmap);

            //Expert
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) ivFeedback.getLayoutParams();
            layout.height = bitmap.getHeight();
            layout.width = bitmap.getWidth();
            ivFeedback.setLayoutParams(layout);
        } else {
            //Field Client
            ivFeedbackFieldClient.setImageBitmap(bitmap);
        }
    }

    /**
     * Resolves the colour resource on every iteration through the fragment's context, so the
     * fragment must be attached.
     */
    private void setImageColor(@ColorRes int color) {
        for (AppCompatImageView image : mImages) {
            image.setColorFilter(ContextCompat.getColor(getContext(), color), PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTextColor(@ColorRes int color) {
        for (TextView textView : mTexts) {
            textView.setTextColor(ContextCompat.getColor(getContext(), color));
        }
    }

    /**
     * convertBitmapToFile returns null when writing fails, and that null is passed to the upload
     * service as is.
     */
    private void uploadFeedbackImage(final Bitmap bitmap) {
        // Add the file to the server
        File localFile = convertBitmapToFile(bitmap);
        UploadFileService uploadService = new UploadFileService(getActivity());
        uploadService.uploadFile(localFile, new UploadFileService.UploadFileCallback() {
            @Override
            public void onFileUploaded(String downloadUrl) {
                updateSessionHistory(downloadUrl, bitmap);
            }

            @Override
            public void onFileError() {
                Log.e(TAG, "Error uploading file to session history");

                // Even when the upload fails, the bitmap still goes to the host; only the
                // session-history entry is skipped. Annotations stay on screen in this case.
                mCallback.onStartSendBitmap(bitmap);

                setImageColor(android.R.color.black);
                setTextColor(android.R.color.black);
            }
        });
    }

    /**
     * Records the uploaded file's URL under the session property "file.add" for the session id
     * supplied by the host.
     */
    private void updateSessionHistory(String downloadUrl, final Bitmap bitmap) {
        String id = mCallback.getSupportSessionID();
        SessionPropertyService setPropService = new SessionPropertyService(getActivity());
        setPropService.setProperty(id, "file.add", downloadUrl, false, new SessionPropertyService.SessionPropertyCallback() {
            @Override
            public void onPropertySet() {
                // Success path: the host receives the bitmap first, and then the view is reset.
                mCallback.onStartSendBitmap(bitmap);

                setImageColor(android.R.color.black);
                setTextColor(android.R.color.black);

                // Clearing the annotations and then setting the rendered bitmap as the new source
                // flattens the sent drawing into the image, so further edits start from what was
                // sent.
                ivFeedback.removeAllAnnotations();
                ivFeedback.setSourceBitmap(bitmap);
            }

            @Override
            public void onPropertyError() {
                Log.e(TAG, "Error updating session history");

                // As with an upload error, the host still receives the bitmap, but the drawing is
                // not flattened.
                mCallback.onStartSendBitmap(bitmap);

                setImageColor(android.R.color.black);
                setTextColor(android.R.color.black);
            }
        });
    }

    /**
     * Writes the bitmap as a PNG into the app cache directory and returns the file, or null if an
     * IOException occurs. The file name is "IMG_" followed by the current epoch milliseconds.
     */
    private File convertBitmapToFile(Bitmap bitmap) {
        FileOutputStream outStream = null;
        File file = null;
        try {
            file = new File(getContext().getCacheDir(), "IMG_" + Long.toString(System.currentTimeMillis()) + ".png");
            outStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "exception occurred", e);
            file = null;
        } finally {
            // The stream is closed in finally on both the success and the error path. A failure
            // while closing is only logged and does not change the returned file.
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error closing output stream ", e);
            }
        }

        return file;
    }


}
