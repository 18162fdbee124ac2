/*
 * Fills the user screen from the stored login data and from an asynchronous mandant lookup, and
 * turns taps on a fixed list of actions into fragment transactions or a logout through the host.
 * ButterKnife.bind sets the @BindView fields from the inflated layout, so those fields can only be
 * used after that call in onCreateView. The rows come from the string array user_actions, and the
 * click handler maps them by position: rows 0, 1 and 2 each open a fragment in the content frame,
 * and any other row logs out.
 */
package net.selrezo.evocall.fragments.user;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.selrezo.evocall.R;
import net.selrezo.evocall.fragments.BaseFragment;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.services.GetMandantService;

/**
 * The user's screen: profile picture, name and mandant, and the actions edit profile, change
 * password, show the login QR code and log out.
 */
public class UserFragment extends BaseFragment {

    @BindView(R.id.iv_profile)
    ImageView ivProfile;

    @BindView(R.id.tv_name)
    TextView tvName;

    @BindView(R.id.tv_mandant)
    TextView tvMandant;

    @BindView(R.id.listview)
    ListView listView;

    /**
     * This is the host activity, cast in onAttach; it handles logout.
     */
    private UserCallback mCallback;

    public static UserFragment newInstance() {
        return new UserFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user, container, false);
        ButterKnife.bind(this, view);

        LoginManager loginManager = LoginManager.getInstance(getActivity());
        tvName.setText(loginManager.getDisplayName());
        // The stored image path is joined to the login host with a slash between them; with no
        // stored path, the layout's own image stays.
        if (!TextUtils.isEmpty(loginManager.getProfileImageUrl())) {
            Picasso.get().load(loginManager.getHost() + "/" + loginManager.getProfileImageUrl()).into(ivProfile);
        }
        // Only the mandant name is used. The other callbacks do nothing, so on an error tvMandant
        // keeps its layout text.
        new GetMandantService(getActivity()).getMandant(new GetMandantService.GetMandantCallback() {
            @Override
            public void onMandantInfo(String mandantName) {
                tvMandant.setText(mandantName);
            }

            @Override
            public void onMandantLanguage(String lang) {
            }

            @Override
            public void onMandantError(String error) {
            }

            @Override
            public void onMandantCustomisation(String mainClr, String lightClr, String logoUrl) {
            }

            @Override
            public void onNoMandantCustomization() {
            }
        });

        // The order of the entries in user_actions must match the position cases of the click
        // handler below.
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.user_actions)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Every position from 3 up logs out, so adding a row to the array before the
                // logout row changes which row logs out.
                switch (position) {
                    case 0:
                        show(EditProfileFragment.newInstance());
                        break;
                    case 1:
                        show(EditPasswordFragment.newInstance());
                        break;
                    case 2:
                        show(BarcodeFragment.newInstance());
                        break;
                    default:
                        mCallback.onLogout();
                        break;
                }
            }
        });
        return view;
    }

    @Override
    public void setColors() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (UserCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement UserCallback");
        }
    }

    /**
     * The simple class name serves as both the tag and the back-stack name; Back returns to this
     * screen.
     */
    private void show(Fragment fragment) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    /**
     * Implemented by the host activity.
     */
    public interface UserCallback {
        void onLogout();
    }
}
