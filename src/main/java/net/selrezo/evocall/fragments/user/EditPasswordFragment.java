/*
 * Lets the user change the account password through three text fields for the old, new and
 * repeated password. Each field has an eye icon that toggles whether its text is masked. Tapping
 * save passes all three strings to ChangePasswordService. Its callback either stores the new
 * password in LoginManager and shows a confirmation dialog, or shows the error message it returns.
 * The save button and the OK button of each dialog take the main color from CustomisationManager.
 */
package net.selrezo.evocall.fragments.user;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.selrezo.evocall.R;
import net.selrezo.evocall.fragments.BaseFragment;
import net.selrezo.evocall.prefs.CustomisationManager;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.services.ChangePasswordService;

public class EditPasswordFragment extends BaseFragment {

    private static final String TAG = EditPasswordFragment.class.getSimpleName();

    @BindView(R.id.iv_old_password)
    ImageView ivOldPassword;
    @BindView(R.id.iv_new_password)
    ImageView ivNewPassword;
    @BindView(R.id.iv_repeat_password)
    ImageView ivRepeatPassword;
    @BindView(R.id.et_old_password)
    EditText etOldPassword;
    @BindView(R.id.et_new_password)
    EditText etNewPassword;
    @BindView(R.id.et_repeat_password)
    EditText etRepeatPassword;
    @BindView((R.id.bt_save))
    Button btSave;

    /**
     * One flag per field, each starting false, tracks whether that field's text is currently
     * shown; each toggle flips its flag and then sets the icon and input type to match.
     */
    private boolean mShowOldPassword = false;
    private boolean mShowNewPassword = false;
    private boolean mShowRepeatPassword = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_password, container, false);
        ButterKnife.bind(this, rootView);
        // Colored here rather than in setColors, which is empty in this class.
        btSave.setTextColor(Color.parseColor(CustomisationManager.getInstance(getContext()).getMainColor()));
        return rootView;
    }

    @Override
    public void setColors() {

    }

    @OnClick(R.id.iv_old_password)
    public void toggleOldPasswordVisibility() {
        mShowOldPassword = !mShowOldPassword;
        ivOldPassword.setImageResource(mShowOldPassword ? R.drawable.ic_visibility_on : R.drawable.ic_visibility_off);
        // TYPE_CLASS_TEXT alone shows the characters; adding TYPE_TEXT_VARIATION_PASSWORD makes
        // the field mask them again.
        if (mShowOldPassword) {
            etOldPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            etOldPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }
    }

    @OnClick(R.id.iv_new_password)
    public void toggleNewPasswordVisibility() {
        // Same toggle as for the old-password field, applied to the new-password field and its
        // icon.
        mShowNewPassword = !mShowNewPassword;
        ivNewPassword.setImageResource(mShowNewPassword ? R.drawable.ic_visibility_on : R.drawable.ic_visibility_off);
        if (mShowNewPassword) {
            etNewPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            etNewPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }
    }

    @OnClick(R.id.iv_repeat_password)
    public void toggleRepeatPasswordVisibility() {
        // Same toggle again, for the repeat-password field.
        mShowRepeatPassword = !mShowRepeatPassword;
        ivRepeatPassword.setImageResource(mShowRepeatPassword ? R.drawable.ic_visibility_on : R.drawable.ic_visibility_off);
        if (mShowRepeatPassword) {
            etRepeatPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            etRepeatPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }
    }

    @OnClick(R.id.bt_save)
    public void changePassword() {

        // A new service object is made on each tap. The three strings are read at tap time and
        // passed unchanged, and this method itself never compares the new and repeated passwords.
        ChangePasswordService service = new ChangePasswordService(getActivity());
        final String newPassword = etNewPassword.getText().toString();
        service.changePassword(
                etOldPassword.getText().toString(),
                newPassword,
                etRepeatPassword.getText().toString(),
                new ChangePasswordService.ChangePasswordCallback() {
                    @Override
                    public void onPasswordChanged(String msg) {
                        // The password stored is the one sent when save was tapped.
                        LoginManager.getInstance(getActivity()).setPassword(newPassword);
                        // The OK button has no listener, so tapping it only dismisses the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                        builder.setTitle(R.string.title_attention);
                        builder.setMessage(R.string.lbl_password_changed);
                        builder.setPositiveButton(android.R.string.ok, null);
                        AlertDialog dialog = builder.show();

                        // getButton only returns the button once the dialog has been shown, which
                        // is why the color is set after show().
                        Button buttonbackground = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        buttonbackground.setTextColor(Color.parseColor(CustomisationManager.getInstance(getContext()).getMainColor()));
                    }

                    @Override
                    public void onPasswordError(String msg) {
                        // Shows the service's message under a warning title, with the same OK
                        // button coloring as the success dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                        builder.setTitle(R.string.lbl_warning);
                        builder.setMessage(msg);
                        builder.setPositiveButton(android.R.string.ok, null);
                        AlertDialog dialog = builder.show();

                        Button buttonbackground = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        buttonbackground.setTextColor(Color.parseColor(CustomisationManager.getInstance(getContext()).getMainColor()));
                    }
                });
    }

    public static EditPasswordFragment newInstance() {
        return new EditPasswordFragment();
    }
}
