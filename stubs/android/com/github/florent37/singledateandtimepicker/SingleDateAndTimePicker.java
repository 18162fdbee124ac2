/*
 * Stand-in for the SingleDateAndTimePicker library, for running where the library is not served.
 * Written from the app's callers (NewInvitationActivity); only what they use. It is built from
 * plain android NumberPickers and reads no custom XML attributes.
 */
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Three wheels side by side: day, hour (0-23) and minute (in steps of setStepMinutes). The day
 * wheel spans a year before and a year after the default date's day, which sits in its middle.
 * getDate() returns the picked day, hour and minute, with seconds and milliseconds at zero.
 */
public class SingleDateAndTimePicker extends LinearLayout {

    private static final int DAYS_EACH_WAY = 365;

    private final NumberPicker dayPicker;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;

    /**
     * Midnight of the day in the middle of the day wheel.
     */
    private final Calendar middleDay = Calendar.getInstance();
    private int stepMinutes = 1;

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        dayPicker = addWheel(context, 2f);
        hourPicker = addWheel(context, 1f);
        minutePicker = addWheel(context, 1f);

        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(2 * DAYS_EACH_WAY);
        // Wrapping would jump from a year ahead straight to a year back.
        dayPicker.setWrapSelectorWheel(false);

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setDisplayedValues(twoDigitLabels(24, 1));

        showMinuteSteps();
        setDefaultDate(new Date());
    }

    /**
     * Shows the given date as the picked one. Minutes between steps are rounded down.
     */
    public void setDefaultDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        middleDay.setTime(date);
        middleDay.set(Calendar.HOUR_OF_DAY, 0);
        middleDay.set(Calendar.MINUTE, 0);
        middleDay.set(Calendar.SECOND, 0);
        middleDay.set(Calendar.MILLISECOND, 0);

        dayPicker.setDisplayedValues(dayLabels());
        dayPicker.setValue(DAYS_EACH_WAY);
        hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        minutePicker.setValue(calendar.get(Calendar.MINUTE) / stepMinutes);
    }

    /**
     * Sets the minute wheel's step (1 to 59). The picked minute is rounded down to the new step.
     */
    public void setStepMinutes(int minutesStep) {
        if (minutesStep < 1 || minutesStep > 59) {
            throw new IllegalArgumentException("minutesStep must be between 1 and 59: " + minutesStep);
        }
        int minute = minutePicker.getValue() * stepMinutes;
        stepMinutes = minutesStep;
        showMinuteSteps();
        minutePicker.setValue(minute / stepMinutes);
    }

    /**
     * The date picked on the wheels.
     */
    public Date getDate() {
        Calendar calendar = (Calendar) middleDay.clone();
        calendar.add(Calendar.DAY_OF_MONTH, dayPicker.getValue() - DAYS_EACH_WAY);
        calendar.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        calendar.set(Calendar.MINUTE, minutePicker.getValue() * stepMinutes);
        return calendar.getTime();
    }

    private NumberPicker addWheel(Context context, float weight) {
        NumberPicker wheel = new NumberPicker(context);
        addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return wheel;
    }

    private void showMinuteSteps() {
        int count = (59 / stepMinutes) + 1;
        // The labels go first: a range wider than the current labels would index past them.
        minutePicker.setDisplayedValues(null);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(count - 1);
        minutePicker.setDisplayedValues(twoDigitLabels(count, stepMinutes));
    }

    private String[] dayLabels() {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        String[] labels = new String[2 * DAYS_EACH_WAY + 1];
        Calendar day = (Calendar) middleDay.clone();
        day.add(Calendar.DAY_OF_MONTH, -DAYS_EACH_WAY);
        for (int i = 0; i < labels.length; i++) {
            labels[i] = format.format(day.getTime());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return labels;
    }

    private static String[] twoDigitLabels(int count, int step) {
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = String.format(Locale.US, "%02d", i * step);
        }
        return labels;
    }
}
