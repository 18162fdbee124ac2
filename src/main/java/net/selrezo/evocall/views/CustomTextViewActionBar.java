package net.selrezo.evocall.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text action of the toolbar (a menu item's action view): its title in the mandant's colour.
 */
public class CustomTextViewActionBar extends AppCompatTextView {

    public CustomTextViewActionBar(Context context) {
        this(context, null);
    }

    public CustomTextViewActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(padding, 0, padding, 0);
        setClickable(true);
    }
}
