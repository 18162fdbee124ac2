package net.selrezo.evocall;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.selrezo.evocall.fragments.call.InCallChatFragment;

/**
 * Base of the file previews (image, PDF, video). A call screen hands its chat callback over
 * before it starts a preview, so that a hangup can close the preview.
 */
public abstract class PreviewActivity extends AppCompatActivity {

    private static InCallChatFragment.ChatCallback sChatCallback;

    /**
     * Used by the next preview that opens, and cleared when it closes.
     */
    public static void setChatCallback(InCallChatFragment.ChatCallback callback) {
        sChatCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sChatCallback != null) {
            sChatCallback.sendActivityInstance(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (sChatCallback != null) {
            sChatCallback.setChatMessagePreviewCall(false);
            sChatCallback = null;
        }
        super.onDestroy();
    }
}
