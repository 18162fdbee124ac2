/*
 * Shows a QR code whose text is a JSON object holding a fixed type plus the token and host kept by
 * LoginManager. The code is rebuilt on every onResume, so a token or host changed elsewhere
 * appears when the fragment returns to the foreground.
 */
package net.selrezo.evocall.fragments.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.selrezo.evocall.R;
import net.selrezo.evocall.fragments.BaseFragment;
import net.selrezo.evocall.prefs.LoginManager;
import net.glxn.qrgen.android.QRCode;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeFragment extends BaseFragment {

    private static final String TAG = BarcodeFragment.class.getSimpleName();

    @BindView(R.id.iv_qrcode)
    ImageView ivQrcode;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_barcode, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void setColors() {

    }

    @Override
    public void onResume() {
        super.onResume();

        initQrCode();
    }

    private void initQrCode() {
        JSONObject data = new JSONObject();
        // A null token or host makes put drop that key rather than store a null, so the JSON then
        // carries fewer fields. An exception here is only logged, and any keys already put are
        // still encoded below.
        try {
            data.put("type", "SIMPLE_TOKEN");
            data.put("token", LoginManager.getInstance(getActivity()).getTokenID());
            data.put("host", LoginManager.getInstance(getActivity()).getHost());
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }

        Bitmap qrCode = QRCode.from(data.toString()).bitmap();
        ivQrcode.setImageBitmap(qrCode);
    }

    public static BarcodeFragment newInstance(){
        return new BarcodeFragment();
    }

}
