/*
 * Fills the name and email fields from the profile held by LoginManager, selects a language in the
 * spinner, and on save sends the field values and the chosen language code through
 * EditProfileService. On success the callback stores the names and language in LoginManager,
 * applies the language through LocaleManager and shows a dialog. Dismissing that dialog finishes
 * the activity and starts MainActivity again. On failure only a warning dialog appears. The
 * spinner order 0 = de, 1 = en-gb, 2 = en-us is coded in both onCreateView and save, so the two
 * must change together.
 */
package net.selrezo.evocall.fragments.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.selrezo.evocall.MainActivity;
import net.selrezo.evocall.R;
import net.selrezo.evocall.fragments.BaseFragment;
import net.selrezo.evocall.prefs.CustomisationManager;
import net.selrezo.evocall.prefs.LocaleManager;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.services.EditProfileService;

public class EditProfileFragment extends BaseFragment {

    /**
     * Left empty: this screen applies the configured main colour itself, to the save button in
     * onCreateView and to each dialog's OK button.
     */
    @Override
    public void setColors() {
    }

    private static final String TAG = "EditProfileFragment";

    /**
     * Assigned by the generated EditProfileFragment_ViewBinding when ButterKnife.bind runs in
     * onCreateView, and set back to null by its unbind.
     */
    @BindView(R.id.et_first_name)
    EditText etFirstName;
    @BindView(R.id.et_last_name)
    EditText etLastName;
    @BindView(R.id.et_mail)
    EditText etMail;
    @BindView(R.id.spinner_language)
    Spinner spinnerLanguage;
    @BindView(R.id.bt_save)
    Button btSave;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        ButterKnife.bind(this, view);
        // Asks the window to keep the soft keyboard hidden when the screen opens, even if an edit
        // field takes focus.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        String color = CustomisationManager.getInstance(getContext()).getMainColor();
        // Color.parseColor throws IllegalArgumentException if the stored main colour is not a form
        // it accepts, such as #RRGGBB.
        btSave.setTextColor(Color.parseColor(color));
        etFirstName.setText(LoginManager.getInstance(getActivity()).getFirstName());
        etLastName.setText(LoginManager.getInstance(getActivity()).getLastName());
        etMail.setText(LoginManager.getInstance(getActivity()).getEmail());
        // A null key listener blocks keyboard input, so the address is shown read-only; its text
        // is still read and sent on save.
        etMail.setKeyListener(null);
        String language = LoginManager.getInstance(getActivity()).getLanguage();
        // Position 1 (en-gb) is the default for a null or unrecognised code: a stored "en-us"
        // gives 2, while "fr" matches no branch and keeps 1.
        int position = 1;
        if (language != null) {
            if (language.equals("de")) {
                position = 0;
            } else if (language.equals("en-gb")) {
                position = 1;
            } else if (language.equals("en-us")) {
                position = 2;
            }
        }
        spinnerLanguage.setSelection(position);
        return view;
    }

    @OnClick(R.id.bt_save)
    public void save() {

        // The selected item id is mapped with the same 0/1/2 order used for positions in
        // onCreateView; for example id 2 gives "en-us", and any id outside 0..2 leaves lang as the
        // empty string.
        long language = spinnerLanguage.getSelectedItemId();
        String lang = "";
        if (language == 0) {
            lang = "de";
        } else if (language == 1) {
            lang = "en-gb";
        } else if (language == 2) {
            lang = "en-us";
        }
        // The result arrives through the callback below; the email is sent, but unlike the names
        // and language it is not written back to LoginManager on success.
        new EditProfileService(getActivity()).saveProfile(etFirstName.getText().toString(), etLastName.getText().toString(),
                etMail.getText().toString(), lang, new EditProfileService.EditProfileCallback() {
                    @Override
                    public void onProfileEdited(String firstname, String lastname, String mail, String language) {
                        // Stores the values passed back by the service rather than re-reading the
                        // edit fields, then switches the locale before the dialog is shown.
                        LoginManager.getInstance(getActivity()).setFirstName(firstname);
                        LoginManager.getInstance(getActivity()).setLastName(lastname);
                        LoginManager.getInstance(getActivity()).setLanguage(language);
                        changeLanguage(language);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom);
                        builder.setTitle(R.string.title_alert);
                        builder.setMessage(R.string.lbl_update_successful);
                        builder.setPositiveButton(android.R.string.ok, null);
                        // However the dialog closes (OK, back or a tap outside), the activity
                        // restarts once.
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                restartMainActivity();
                            }
                        });
                        AlertDialog dialog = builder.show();

                        // AlertDialog creates its buttons during show(), so getButton only returns
                        // the OK button after show has run, which is why the colour is set here
                        // and not on the builder.
                        String color = CustomisationManager.getInstance(getContext()).getMainColor();
                        Button bt = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        bt.setTextColor(Color.parseColor(color));
                    }

                    @Override
                    public void onProfileError() {
                        // Failure only informs the user: nothing is stored, and dismissing this
                        // dialog does not restart the activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                        builder.setTitle(R.string.lbl_warning);
                        builder.setMessage(R.string.lbl_update_failed);
                        builder.setPositiveButton(android.R.string.ok, null);
                        AlertDialog dialog = builder.show();
                        String color = CustomisationManager.getInstance(getContext()).getMainColor();
                        Button bt = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        bt.setTextColor(Color.parseColor(color));
                    }
                });

    }

    /**
     * The current activity is finished before the new MainActivity starts; the extra carries this
     * class's simple name under the key "fragmentToShow".
     */
    private void restartMainActivity() {
        Intent mainIntent = new Intent(getActivity(), MainActivity.class);
        mainIntent.putExtra("fragmentToShow", EditProfileFragment.class.getSimpleName());
        getActivity().finish();
        startActivity(mainIntent);
    }

    /**
     * Takes no arguments; everything shown is read from LoginManager when the view is created.
     */
    public static EditProfileFragment newInstance() {
        return new EditProfileFragment();
    }

    /**
     * Passes the language code received in the success callback to LocaleManager together with the
     * current activity.
     */
    private void changeLanguage(String language) {
        LocaleManager.setNewLocale(getActivity(), language);
    }

}
