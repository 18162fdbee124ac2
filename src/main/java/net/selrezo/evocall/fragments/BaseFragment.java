package net.selrezo.evocall.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.selrezo.evocall.prefs.CustomisationManager;

/**
 * Base of the app's fragments: applies the mandant's colours once the view is created.
 */
public abstract class BaseFragment extends Fragment {

    protected CustomisationManager mCustomisationManager;

    /**
     * Applies the colours of CustomisationManager to the fragment's views. Runs after
     * onCreateView, before the first list rows are drawn.
     */
    public abstract void setColors();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCustomisationManager = CustomisationManager.getInstance(getContext());
        setColors();
    }
}
