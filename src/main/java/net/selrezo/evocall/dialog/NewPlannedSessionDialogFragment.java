/*
 * Shows a dialog that asks for a message and a role, then sends a planned-session request about
 * one user to the hosting activity. newInstance turns the User into JSON in the argument bundle.
 * onCreateDialog parses it back, inflates and binds the layout, and fills in the label. Pressing
 * the send button passes the user's id, the typed message and the chosen role to the callback.
 * onAttach runs before onCreateDialog in the fragment lifecycle, so mCallback is set before any
 * click can happen.
 */
package net.selrezo.evocall.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import net.selrezo.evocall.R;
import net.selrezo.evocall.model.User;

public class NewPlannedSessionDialogFragment extends DialogFragment {

    private static final String TAG = "NewPlannedSessionDialogFragment";

    /**
     * Bundle key that newInstance writes the user's JSON under and onCreateDialog reads back.
     */
    private static final String PARAM_USER = "user_param";

    /**
     * Contract the hosting activity must fulfil; type is one of the two literals built in the
     * positive-button handler.
     */
    public interface NewPlannedSessionCallback {
        void onSendPlannedSession(String uid, String message, String type);
    }

    /**
     * Assigned in onAttach from the hosting activity, not passed in through arguments.
     */
    private NewPlannedSessionCallback mCallback;

    @BindView(R.id.tv_role)
    TextView tvRole;

    @BindView(R.id.rb_expert)
    RadioButton rbExpert;

    @BindView(R.id.rb_field_client)
    RadioButton rbFieldClient;

    @BindView(R.id.et_message)
    EditText etMessage;

    /**
     * Rebuilt from the argument bundle on each onCreateDialog call, so it is restored when the
     * dialog is recreated.
     */
    private User mUser;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The parent is null because AlertDialog attaches the view itself through setView.
        View view = inflater.inflate(R.layout.dialog_new_planned_session, null, false);
        // Fills the four @BindView fields from view; it must run before tvRole is used below.
        ButterKnife.bind(this, view);

        Gson gson = new Gson();
        // Gson round trip: the User arrives as the JSON string that newInstance stored, not as a
        // shared object.
        mUser = gson.fromJson(getArguments().getString(PARAM_USER), User.class);

        // The label resource is a format string whose placeholder receives the user's display
        // name.
        String title = String.format(getString(R.string.lbl_new_planned_session), mUser.getDisplayName());
        tvRole.setText(title);

        builder.setView(view);
        builder.setTitle(R.string.title_new_planned_session);
        builder.setPositiveButton(R.string.bt_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The role is "expert" only when rbExpert is checked; any other state, including
                // neither button checked, sends "fieldclient".
                mCallback.onSendPlannedSession(mUser.getId(), etMessage.getText().toString(),
                        rbExpert.isChecked() ? "expert" : "fieldclient");
            }
        });
        // A null listener means cancel just dismisses the dialog without calling back.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (NewPlannedSessionCallback) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message that names the activity, so the error points to the host
            // lacking the interface.
            throw new ClassCastException(activity.toString() + " must implement NewPlannedSessionCallback");
        }
    }

    /**
     * Factory to use instead of the constructor, so the user survives recreation inside the
     * arguments.
     */
    public static NewPlannedSessionDialogFragment newInstance(User user) {
        NewPlannedSessionDialogFragment fragmentDialog = new NewPlannedSessionDialogFragment();
        Bundle bundle = new Bundle();
        Gson gson = new Gson();
        bundle.putString(PARAM_USER, gson.toJson(user));
        fragmentDialog.setArguments(bundle);
        return fragmentDialog;
    }
}
