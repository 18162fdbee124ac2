package net.selrezo.evocall.colourpicker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Locale;

import net.selrezo.evocall.R;

/**
 * A grid of colour swatches to pick from. Tapping a swatch selects it (tapping it again deselects
 * it); once as many colours as allowed are selected, a new tap replaces the earliest selection,
 * so with one allowed colour a tap simply moves the selection. OK hands the selection, in the
 * order it was made, to onDonePressed and is only enabled while something is selected; leaving
 * the dialog any other way (Cancel, back, outside tap) calls onDismiss.
 *
 * The dialog is built in code and needs no layout or drawable resources.
 */
public class ColorPickerDialog extends DialogFragment {

    private static final String PARAM_SELECTION_COUNT = "selection_count_param";
    private static final String PARAM_COLORS = "colors_param";
    private static final String PARAM_COLUMNS = "columns_param";
    private static final String PARAM_SIZE = "size_param";
    private static final String STATE_SELECTED = "selected_colors_state";

    /** The swatch sizes of newInstance's size argument: 1 large, anything else small. */
    private static final int SIZE_LARGE = 1;
    private static final int SWATCH_LARGE_DP = 64;
    private static final int SWATCH_SMALL_DP = 48;
    private static final int SWATCH_MARGIN_DP = 6;
    private static final int SELECTION_RING_DP = 2;
    private static final int SELECTION_GAP_DP = 2;
    private static final int SELECTION_RING_COLOR = 0xFF424242;
    private static final int SWATCH_BORDER_COLOR = 0x42000000;

    private OnDialogButtonListener mListener;
    private final ArrayList<Integer> mSelectedColors = new ArrayList<>();
    private final ArrayList<View> mSwatches = new ArrayList<>();
    private ArrayList<Integer> mColors;
    private boolean mDonePressed;

    public interface OnDialogButtonListener {
        void onDonePressed(ArrayList<Integer> selectedColors);
        void onDismiss();
    }

    /**
     * @param selectionCount how many colours may be selected at most (1: a single choice)
     * @param colors         the colours (ARGB) to choose from, in grid order
     * @param columns        the number of swatches per row
     * @param size           the swatch size: 1 large, 2 small
     */
    public static ColorPickerDialog newInstance(int selectionCount, ArrayList<Integer> colors, int columns, int size) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt(PARAM_SELECTION_COUNT, selectionCount);
        args.putIntegerArrayList(PARAM_COLORS, colors != null ? new ArrayList<>(colors) : new ArrayList<Integer>());
        args.putInt(PARAM_COLUMNS, columns);
        args.putInt(PARAM_SIZE, size);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * May be set after show(): it is only read when a button is pressed or the dialog goes away.
     */
    public void setOnDialogButtonListener(OnDialogButtonListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mColors = args.getIntegerArrayList(PARAM_COLORS);
        if (mColors == null) {
            mColors = new ArrayList<>();
        }
        int columns = Math.max(1, args.getInt(PARAM_COLUMNS, 1));
        int swatchSize = dpToPx(args.getInt(PARAM_SIZE) == SIZE_LARGE ? SWATCH_LARGE_DP : SWATCH_SMALL_DP);
        int margin = dpToPx(SWATCH_MARGIN_DP);

        mSelectedColors.clear();
        if (savedInstanceState != null && savedInstanceState.getIntegerArrayList(STATE_SELECTED) != null) {
            mSelectedColors.addAll(savedInstanceState.getIntegerArrayList(STATE_SELECTED));
        }
        mDonePressed = false;

        LinearLayout grid = new LinearLayout(getActivity());
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = dpToPx(16);
        grid.setPadding(padding, padding, padding, padding);

        mSwatches.clear();
        LinearLayout row = null;
        for (int i = 0; i < mColors.size(); i++) {
            if (i % columns == 0) {
                row = new LinearLayout(getActivity());
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            final int color = mColors.get(i);
            View swatch = new View(getActivity());
            swatch.setClickable(true);
            swatch.setFocusable(true);
            swatch.setContentDescription(String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF));
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(color);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
            mSwatches.add(swatch);
        }
        updateSwatches();

        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(grid);

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mSelectedColors.isEmpty()) {
                            return;
                        }
                        mDonePressed = true;
                        if (mListener != null) {
                            mListener.onDonePressed(new ArrayList<>(mSelectedColors));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                updateDoneButton();
            }
        });
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList(STATE_SELECTED, new ArrayList<>(mSelectedColors));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        boolean recreated = getActivity() != null && getActivity().isChangingConfigurations();
        if (!mDonePressed && !recreated && mListener != null) {
            mListener.onDismiss();
        }
    }

    private void toggle(int color) {
        int index = mSelectedColors.indexOf(color);
        if (index >= 0) {
            mSelectedColors.remove(index);
        } else {
            int maximum = Math.max(1, getArguments() != null ? getArguments().getInt(PARAM_SELECTION_COUNT, 1) : 1);
            while (mSelectedColors.size() >= maximum) {
                mSelectedColors.remove(0);
            }
            mSelectedColors.add(color);
        }
        updateSwatches();
        updateDoneButton();
    }

    private void updateSwatches() {
        for (int i = 0; i < mSwatches.size(); i++) {
            int color = mColors.get(i);
            boolean selected = mSelectedColors.contains(color);
            mSwatches.get(i).setBackground(createSwatchDrawable(color, selected));
            mSwatches.get(i).setSelected(selected);
        }
    }

    private void updateDoneButton() {
        if (getDialog() instanceof AlertDialog) {
            Button done = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
            if (done != null) {
                done.setEnabled(!mSelectedColors.isEmpty());
            }
        }
    }

    /**
     * A round swatch with a faint border (so white shows on white); a selected one gets a dark
     * ring around it, set off by a white gap so that it also shows around dark colours.
     */
    private LayerDrawable createSwatchDrawable(int color, boolean selected) {
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(selected ? SELECTION_RING_COLOR : Color.TRANSPARENT);

        GradientDrawable gap = new GradientDrawable();
        gap.setShape(GradientDrawable.OVAL);
        gap.setColor(selected ? Color.WHITE : Color.TRANSPARENT);

        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.OVAL);
        swatch.setColor(color);
        swatch.setStroke(Math.max(1, dpToPx(1)), SWATCH_BORDER_COLOR);

        LayerDrawable drawable = new LayerDrawable(new Drawable[]{ring, gap, swatch});
        int ringInset = dpToPx(SELECTION_RING_DP);
        int swatchInset = ringInset + dpToPx(SELECTION_GAP_DP);
        drawable.setLayerInset(1, ringInset, ringInset, ringInset, ringInset);
        drawable.setLayerInset(2, swatchInset, swatchInset, swatchInset, swatchInset);
        return drawable;
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
