/*
 * Scans one barcode with a camera preview and passes its text to the host activity through
 * ScanCallback. onResume resumes the preview and asks for a single decode; onPause pauses it and
 * waits for the camera to stop. The cancel button pops the fragment back stack when it has
 * entries.
 */
package net.selrezo.evocall.fragments.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.util.List;

import net.selrezo.evocall.R;

public class ScanFragment extends Fragment {

    private static final String TAG = ScanFragment.class.getSimpleName();

    private ScanCallback mCallback;

    @BindView(R.id.barcode)
    BarcodeView preview;

    public ScanFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_scan, container, false);
        ButterKnife.bind(this, root);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The decode request is made again on every resume, so returning to the screen allows
        // another scan.
        preview.resume();
        preview.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Only the decoded text is forwarded; the activity decides what to do with it.
                mCallback.onQrCodeScanned(result.getResult().getText());
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Blocks until the preview has paused, so the camera is released before the fragment
        // leaves the foreground.
        preview.pauseAndWait();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (ScanCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ScanCallback");
        }
    }

    @OnClick(R.id.bt_cancel)
    public void cancel() {
        // With an empty back stack the cancel button does nothing.
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * callback interface to fire result of scan.
     */
    public interface ScanCallback {
        void onQrCodeScanned(String result);
    }
}
