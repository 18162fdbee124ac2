/*
 * Shows the chat of an ongoing call as a list and sends text messages and file attachments to a
 * single participant. Messages enter the list only through the public showChatMessage, which the
 * send callbacks here also call. A ChatAdapter renders each message as one of four row types,
 * chosen by sender and by attachment, and starts fetching file names, thumbnails and local copies
 * as rows are bound. The hosting activity must implement ChatCallback, which supplies the user
 * list, the file chooser and the preview hooks. Sending needs a session id from setSessionId
 * first. Tapping a file row opens a preview or an external viewer on the downloaded copy.
 */
package net.selrezo.evocall.fragments.call;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.selrezo.evocall.ImagePreviewActivity;
import net.selrezo.evocall.PDFPreviewActivity;
import net.selrezo.evocall.R;
import net.selrezo.evocall.VideoPlaybackActivity;
import net.selrezo.evocall.fragments.BaseFragment;
import net.selrezo.evocall.fragments.start.ContactFragment;
import net.selrezo.evocall.model.Chat;
import net.selrezo.evocall.model.FileInfo;
import net.selrezo.evocall.model.User;
import net.selrezo.evocall.prefs.CustomisationManager;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.services.EvoRestClient;
import net.selrezo.evocall.services.GetFileInfoService;
import net.selrezo.evocall.services.SendChatFileService;
import net.selrezo.evocall.services.SendChatMessageService;
import net.selrezo.evocall.services.UploadFileService;
import net.selrezo.evocall.utils.FileSizeUtils;

/**
 * The views are bound in onCreateView, so every method that touches them must run after it.
 */
public class InCallChatFragment extends BaseFragment {
    /**
     * Arguments key under which newInstance stores the participant ids as one JSON string.
     */
    private static final String PARAM_PARTICIPANTS = "participants_param";
    private static final String TAG = InCallChatFragment.class.getSimpleName();
    /**
     * One mebibyte, 1024 × 1024 = 1,048,576 bytes; addImage caps uploads at 10 of these.
     */
    private static final long MB = 1024L * 1024;
    /**
     * 24-hour time shown on each row; a quarter past two in the afternoon prints as 14:15.
     */
    private final SimpleDateFormat DATE_FORMAT_TIME = new SimpleDateFormat("HH:mm");
    /**
     * Day key for rows: two messages share a day separator exactly when this format gives the same
     * string for both.
     */
    private final SimpleDateFormat DATE_FORMAT_DAY = new SimpleDateFormat("dd.MM.yyyy");
    @BindView(R.id.et_message)
    EditText etMessage;
    @BindView(R.id.bt_send)
    ImageButton btSend;
    @BindView(R.id.listview)
    ListView listView;
    @BindView(R.id.tv_no_chat_messages)
    TextView tvNoChatMessages;
    @BindView(R.id.swiperefresh)
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Messages in display order, read by the adapter by position; it stays null until the first
     * showChatMessage.
     */
    private List<Chat.ChatMessage> mChatMessages;
    private ChatAdapter mAdapter;
    private ContactFragment.ContactCallback mCallback;
    private ChatCallback mChatCallback;
    /**
     * Starts in attach mode to match the empty input field; onMessageEntered switches it as text
     * is typed and removed.
     */
    private BUTTON_STATE buttonState = BUTTON_STATE.ADD_ATTACHMENT;
    /**
     * Participant ids decoded from the arguments in onCreateView; sending only ever uses the first
     * one.
     */
    private List<String> mParticipants;
    /**
     * Null until setSessionId is called; sendChatMessage refuses to send without it.
     */
    private String mSessionId;
    /**
     * Reloaded from the activity on every resume and searched by findUserWithId to name senders.
     */
    private List<User> mUsers;

    /**
     * Stays 0 until setColors runs; it tints the send button, the file-type icons and the image of
     * each new file holder.
     */
    private int mainColor;
    private Drawable backgroundSendButton;

    /**
     * Needs btSend bound and mCustomisationManager set, and onCreateView does both, so this must
     * run after onCreateView.
     */
    @Override
    public void setColors() {
        mainColor = Color.parseColor(mCustomisationManager.getMainColor());
        backgroundSendButton = getResources().getDrawable(R.drawable.roundcorner_imagebutton);
        backgroundSendButton.setTint(mainColor);

        btSend.setBackground(backgroundSendButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each resume so that sender names follow the activity's current list;
        // mChatCallback was set in onAttach.
        mUsers = mChatCallback.getUserList();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        // Binds the annotated view fields and the click and text-change handlers to this view.
        ButterKnife.bind(this, view);
        setHasOptionsMenu(true);
        // Set here because setColors and the image placeholders in getView both read it.
        mCustomisationManager = CustomisationManager.getInstance(getContext());
        swipeRefreshLayout.setRefreshing(false);
        // Swipe-to-refresh stays off; its layout is only shown and hidden together with the list.
        swipeRefreshLayout.setEnabled(false);

        // Reverses the JSON encoding from newInstance; it expects the arguments that newInstance
        // sets.
        mParticipants = new Gson().fromJson(getArguments().getString(PARAM_PARTICIPANTS), new TypeToken<List<String>>() {
        }.getType());

        //Hide the listview as default until chat message received
        listView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        // Only showChatMessage reverses these three, so the empty-state text stays up until the
        // first message arrives.
        tvNoChatMessages.setVisibility(View.VISIBLE);

        // The adapter is created now but is attached to the list later, in showChatMessage.
        mAdapter = new ChatAdapter();


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only file rows react to a tap.
                int viewType = mAdapter.getItemViewType(position);
                // position indexes mChatMessages directly, the same index the adapter uses for
                // getItem and getItemId.
                if (viewType == ChatAdapter.ITEM_TYPE_FILE_EXTERNAL || viewType == ChatAdapter.ITEM_TYPE_FILE_USER) {
                    mChatCallback.setChatMessagePreviewCall(true);
                    Chat.ChatMessage msg = mChatMessages.get(position);
                    // Images load straight from the server URL. Pdf and video open the local copy
                    // that getView starts downloading when the row is bound.
                    if ("image".equals(msg.getFile().getType())) {
                        String url = LoginManager.getInstance(getActivity()).getHost() + "/api/native/files/" + msg.getFile().getId() + "/content";
                        // Preview activities receive the callback through a static setter before
                        // they are started.
                        ImagePreviewActivity.setChatCallback(mChatCallback);
                        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
                        intent.putExtra("image_url_param", url);
                        startActivity(intent);
                    } else if ("pdf".equals(msg.getFile().getType())) {
                        // getCachedFile returns null for an id that resolves outside the files
                        // directory, and the tap is then ignored.
                        File file = getCachedFile(msg.getFile().getId());
                        if (file == null) {
                            return;
                        }

                        PDFPreviewActivity.setChatCallback(mChatCallback);
                        Intent intent = new Intent(getActivity(), PDFPreviewActivity.class);
                        intent.putExtra("pdf_file_param", file.getAbsolutePath());
                        startActivity(intent);
                    } else if ("video".equals(msg.getFile().getType())) {
                        File file = getCachedFile(msg.getFile().getId());
                        if (file == null) {
                            return;
                        }

                        VideoPlaybackActivity.setChatCallback(mChatCallback);
                        Intent intent = new Intent(getActivity(), VideoPlaybackActivity.class);
                        intent.putExtra("video_url_param", file.getAbsolutePath());
                        startActivity(intent);
                    } else {
                        // Every other type, including the empty type, is downloaded first and then
                        // handed to an external viewer.
                        downloadFile(msg, true);
                    }
                }
            }
        });

        return view;
    }

    /**
     * Contract the host activity must fulfil; onAttach casts the activity to it and fails if it
     * does not implement it.
     */
    public interface ChatCallback {
        /**
         * Lets the user pick a file and reports the choice back through the given callback;
         * addImage relies on it.
         */
        void onChooseFile(FileChooserCallback callback);

        void setChatMessagePreviewCall(boolean call);

        List<User> getUserList();

        void sendActivityInstance(Activity activity);
    }

    /**
     * Single-method callback that addImage passes to onChooseFile; it receives the picked file.
     */
    public interface FileChooserCallback {
        void onFileSelected(File file);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast, with a ClassCastException naming the activity, because onResume and the
        // click handlers use mChatCallback without checking it.
        try {
            mChatCallback = (ChatCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ChatCallback");
        }
    }

    /**
     * Empty constructor for the framework to recreate the fragment; newInstance is how
     * participants are supplied.
     */
    public InCallChatFragment() {
    }

    public static Fragment newInstance(List<String> participants) {
        InCallChatFragment fragment = new InCallChatFragment();
        Bundle args = new Bundle();
        // The participant list is stored as one JSON string; onCreateView decodes it back with a
        // TypeToken for List<String>.
        args.putString(PARAM_PARTICIPANTS, new Gson().toJson(participants));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Maps a file id to a file directly under the app's files directory. Both paths are made
     * canonical, and the file is returned only if its path starts with the base path plus a
     * separator. An id such as abc gives filesDir/abc. An id containing ../ resolves outside the
     * directory and yields null, and so does an IOException.
     */
    private File getCachedFile(String fileId) {
        File baseDir = getActivity().getFilesDir();
        File file = new File(baseDir, fileId);
        try {
            // The trailing separator keeps a sibling such as /data/files2/x from matching a base
            // of /data/files.
            String basePath = baseDir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(basePath)) {
                return file;
            }
        } catch (IOException e) {
            Log.e(TAG, "exception occurred", e);
        }
        return null;
    }

    /**
     * Linear search of mUsers by id. It returns null when the list has not been loaded or no user
     * matches; id must not be null.
     */
    private User findUserWithId(String id) {
        if (mUsers != null) {
            for (User u : mUsers) {
                if (id.equals(u.getId()))
                    return u;
            }
        }
        return null;
    }

    /**
     * The size check happens after the user picks a file. Anything over 10 * MB = 10,485,760 bytes
     * is refused with a toast, while a file of exactly that size is still uploaded.
     */
    public void addImage() {
        mChatCallback.onChooseFile(new FileChooserCallback() {
            @Override
            public void onFileSelected(File file) {
                if (file.length() > 10 * MB) {
                    Toast.makeText(getActivity(), R.string.msg_error_file_size_exceeded, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.msg_uploading_file, Toast.LENGTH_SHORT).show();
                    uploadFile(file);
                }
            }
        });
    }

    /**
     * Keeps buttonState and the button icon in step with the input: any text makes the button
     * send, an empty field makes it attach.
     */
    @OnTextChanged(R.id.et_message)
    public void onMessageEntered(Editable text) {
        if (text.length() > 0) {
            this.buttonState = BUTTON_STATE.SEND;
            btSend.setImageResource(R.drawable.ic_send);
        } else {
            this.buttonState = BUTTON_STATE.ADD_ATTACHMENT;
            btSend.setImageResource(R.drawable.ic_attach_file);
        }

    }

    /**
     * Reads buttonState as set by onMessageEntered. Text is only sent when there is at most one
     * participant; with more, the send branch does nothing.
     */
    @OnClick(R.id.bt_send)
    public void handleButtonClick() {
        if (buttonState == BUTTON_STATE.SEND) {
            if (TextUtils.isEmpty(etMessage.getText().toString())) {
                return;
            }

            if (mParticipants.size() <= 1) {
                sendChatMessage(mParticipants.get(0), etMessage.getText().toString());
            }
        } else if (buttonState == BUTTON_STATE.ADD_ATTACHMENT) {
            addImage();
        }
    }

    /**
     * Posts the text through SendChatMessageService. The message the service hands back is the one
     * appended to the list, so its sender and timestamp come from there.
     */
    private void sendChatMessage(String dstID, String text) {
        if (mSessionId != null) {
            new SendChatMessageService(getActivity()).sendMessage(dstID, text, mSessionId, new SendChatMessageService.SendChatMesssageCallbackJson() {
                @Override
                public void onMessageSent(Chat.ChatMessage message, String resultText) {
                    // Clearing the field also fires onMessageEntered, which turns the button back
                    // into the attach button.
                    etMessage.setText("");
                    showChatMessage(message);
                }

                @Override
                public void onMessageError() {
                    Log.e(TAG, "onMessageError");
                }
            });
        } else {
            // Without a session id nothing is sent and the typed text stays in the field.
            Toast.makeText(getContext(), getString(R.string.msg_error_call_not_started), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads first, then announces the uploaded file's id in the chat through sendChatFile. On an
     * upload error only a toast appears and nothing is added to the list.
     */
    public void uploadFile(File file) {
        new UploadFileService(getActivity()).uploadFile(file, new UploadFileService.UploadFileCallback() {
            @Override
            public void onFileUploaded(String id) {
                if (mParticipants.size() <= 1) {
                    sendChatFile(mParticipants.get(0), id, file);
                }
            }

            @Override
            public void onFileError() {
                Toast.makeText(getActivity(), R.string.msg_error_upload_file, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Send real time chat message to a single user
     * (Multiparty room not yet supported)
     *
     * @param dstID the target userID/roomID
     * @param fileID attached file ID
     * @param file attached file
     */
    private void sendChatFile(String dstID, String fileID, File file) {
        // find content type on file ending
        int dotIndex = file.getAbsolutePath().lastIndexOf(".");
        // The ending runs from the last dot of the whole absolute path and keeps the dot; each
        // test lowercases it. /x/Photo.JPG gives .JPG, which matches .jpg and becomes image. A
        // path with no dot gives an empty ending. A dot only in a folder name, as in /a.b/file,
        // gives .b/file, which matches nothing.
        String ending = dotIndex >= 0 ? file.getAbsolutePath().substring(dotIndex) : "";
        String type;
        if (ending.toLowerCase().equals(".jpeg") || ending.toLowerCase().equals(".jpg") ||
                ending.toLowerCase().equals(".png") || ending.toLowerCase().equals(".gif")) {
            // image file
            type = "image";
        } else if (ending.toLowerCase().equals(".mpeg") || ending.toLowerCase().equals(".mpg") || ending.toLowerCase().equals(".mp4")) {
            // video file
            type = "video";
        } else if (ending.toLowerCase().equals(".pdf")) {
            // Document + PDF file
            type = "pdf";
        } else if (ending.toLowerCase().equals(".apk")) {
            // Android Appllication file
            type = "apk";
        } else if (ending.toLowerCase().equals(".txt") || ending.toLowerCase().equals(".csv")) {
            // Text file (simple, formatted)
            type = "text";
        } else if (ending.toLowerCase().equals(".doc") || ending.toLowerCase().equals(".docx")) {
            // Document file (any format)
            type = "document";
        } else if (ending.toLowerCase().equals(".xls") || ending.toLowerCase().equals(".xlsx")) {
            // Spreadsheet file (any format)
            type = "spreadsheet";
        } else if (ending.toLowerCase().equals(".ppt") || ending.toLowerCase().equals(".pptx")) {
            // Powerpoint file (any format)
            type = "presentation";
        } else if (ending.toLowerCase().equals(".zip")) {
            // Archieve file (any format)
            type = "archive";
        } else {
            type = "";
        }

        // type is captured by the callback, so the local copy of the message shows the same type
        // that was sent.
        new SendChatFileService(getActivity()).sendFile(dstID, fileID, type, mSessionId, new SendChatFileService.SendChatFileCallback() {
            @Override
            public void onFileSent() {
                // The service reports no message back, so a local one is built with the logged-in
                // user as sender; getItemViewType then classifies it as the user's own file row.
                Date created = new Date();
                created.setTime(System.currentTimeMillis());
                Chat.ChatMessage msg = new Chat.ChatMessage();
                msg.setFrom(LoginManager.getInstance(getContext()).getUserID());
                msg.setCreated(created);

                Chat.ChatMessage.FileItem item = new Chat.ChatMessage.FileItem();
                item.setId(fileID);
                item.setType(type);

                msg.setFile(item);

                showChatMessage(msg);
            }

            @Override
            public void onFileError() {
                Log.e(TAG, "onFileError: ");
                Toast.makeText(getActivity(), R.string.msg_error_upload_file, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Appends one message and scrolls to it. The first call creates the list and swaps the
     * empty-state text for the list view.
     */
    public void showChatMessage(Chat.ChatMessage message) {
        tvNoChatMessages.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);

        if (mChatMessages == null) {
            mChatMessages = new ArrayList<>();
        }
        mChatMessages.add(message);

        // The adapter is attached only here, after mChatMessages exists, because its getCount
        // reads that list.
        listView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        scrollListViewToBottom();
    }

    /**
     * Retrieves the info of the attached file and shows its name and size in the view.
     *
     * @param viewHolder view holder of this view
     */
    private void downloadFileInfo(Chat.ChatMessage msg, ViewHolderFile viewHolder) {
        // Asynchronous. Name and size appear once the server answers, if the holder still shows
        // this file.
        new GetFileInfoService(getActivity()).getFileInfo(msg.getFile().getId(), new GetFileInfoService.GetFileInfoCallback() {
            @Override
            public void onFileInfoRetrieved(FileInfo fileInfo) {
                // The holder's fileId is compared when the answer arrives, so an answer for a row
                // since rebound to another file is dropped.
                if (msg.getFile().getId().equals(viewHolder.fileId)) {
                    viewHolder.tvFileName.setText(fileInfo.getFilename());
                    viewHolder.tvFileSize.setText(FileSizeUtils.convertToStringRepresentation(fileInfo.getSize()));
                }
            }

            // On error the name and size fields keep their current text, which is blank for a
            // freshly bound file.
            @Override
            public void onFileInfoError() {

            }
        });
    }

    /**
     * Downloads the file's content to its cache path and sends the login token in the X-Auth
     * header. With showForExternalViewer set, a successful download opens the external viewer. A
     * null cache path stops the method before any request is made.
     */
    private void downloadFile(Chat.ChatMessage msg, boolean showForExternalViewer) {
        String host = LoginManager.getInstance(getActivity()).getHost();
        String url = host + "/api/native/files/" + msg.getFile().getId() + "/content";

        // local file the content is downloaded to
        File cachedFile = getCachedFile(msg.getFile().getId());
        if (cachedFile == null) {
            return;
        }

        String tokenId = LoginManager.getInstance(getActivity()).getTokenID();
        Header[] headers = new Header[]{new BasicHeader("X-Auth", tokenId)};
        EvoRestClient.get(getActivity(), url, headers, null, new FileAsyncHttpResponseHandler(cachedFile, false) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // A failed download is only logged, so the tap then has no visible effect.
                Log.e(TAG, "failed to download", throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if (showForExternalViewer) {
                    launchExternalViewer(msg);
                }
            }
        });

    }

    /**
     * launches an appropriate viewer for the locally cached file
     *
     * @param msg message containing (cached) file info
     */
    private void launchExternalViewer(Chat.ChatMessage msg) {
        // Resolves the cache path again from the id, which gives the same location the download
        // wrote to.
        File cachedFile = getCachedFile(msg.getFile().getId());
        if (cachedFile == null) {
            return;
        }

        Uri uri;
        // Before Android N a file URI is used. From N on, file URIs cannot be passed to other
        // apps, so a content URI from the FileProvider with the app's authority is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(cachedFile);
        } else {
            // manually get the FileProvider uri for android N
            uri = FileProvider.getUriForFile(getActivity(), "net.selrezo.evocall.provider", cachedFile);
        }


        Intent intent = new Intent(Intent.ACTION_VIEW);
        if ("presentation".equals(msg.getFile().getType())) {
            intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
        } else if ("document".equals(msg.getFile().getType())) {
            intent.setDataAndType(uri, "application/msword");
        } else if ("archive".equals(msg.getFile().getType())) {
            intent.setDataAndType(uri, "application/zip");
        } else if ("spreadsheet".equals(msg.getFile().getType()))
            intent.setDataAndType(uri, "application/vnd.ms-excel");
        else if ("text".equals(msg.getFile().getType())) {
            intent.setDataAndType(uri, "text/plain");
        } else if ("apk".equals(msg.getFile().getType())) {
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(uri, "*/*");
        }

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        // The read grant lets the chosen app open the content URI; the file URIs used before N
        // need no grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // The chooser lists the apps that can view this MIME type; ActivityNotFoundException
            // is caught and shown as a toast.
            startActivity(Intent.createChooser(intent, "Open file"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "No Application available to view the file", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Posting delays the jump until the list has processed the data change, so the new last row
     * exists. With 5 messages the selection becomes index 4.
     */
    private void scrollListViewToBottom() {
        final ListView lw = listView;

        lw.post(new Runnable() {
            public void run() {
                lw.setSelection(mAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Returns the message input field typed as a plain View.
     */
    public View getEditText() {
        return etMessage;
    }

    //region: Member classes

    private class ChatAdapter extends BaseAdapter {
        /**
         * Row types used for ListView recycling. The values 0 to 3 must stay below
         * getViewTypeCount, because the list keeps one recycle pool per type.
         */
        private final static int ITEM_TYPE_MESSAGE_EXTERNAL = 0;
        private final static int ITEM_TYPE_FILE_EXTERNAL = 1;
        private final static int ITEM_TYPE_MESSAGE_USER = 2;
        private final static int ITEM_TYPE_FILE_USER = 3;

        /**
         * The day of the message before position, or null for the first message. A row's
         * separator is hidden when its day equals that value.
         */
        private String dayBefore(int position) {
            // Position 0, or a predecessor without a date, yields null, so that row always shows
            // its separator.
            Date created = position > 0 ? mChatMessages.get(position - 1).getCreatedDate() : null;
            return created != null ? DATE_FORMAT_DAY.format(created) : null;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the four ITEM_TYPE constants. A recycled view is only handed back to rows of
            // its own type, so the getTag casts in getView hold.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            Chat.ChatMessage msg = mChatMessages.get(position);
            // Own rows are those whose sender equals the logged-in user id, and getFrom must not
            // be null. Whether an attachment is present then separates text rows from file rows.
            if (msg.getFrom().equals(LoginManager.getInstance(getActivity()).getUserID())) {
                if (msg.getFile() != null) {
                    // This is a file message from the user
                    return ITEM_TYPE_FILE_USER;
                }
                // This message is from the user
                return ITEM_TYPE_MESSAGE_USER;
            }

            if (msg.getFile() != null) {
                // This is a file message
                return ITEM_TYPE_FILE_EXTERNAL;
            }

            // This message is a chat message
            return ITEM_TYPE_MESSAGE_EXTERNAL;
        }

        @Override
        public int getCount() {
            // Only called after the adapter is attached, which happens once mChatMessages has been
            // created.
            return mChatMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return mChatMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Text rows and file rows take separate branches, and each inflates the external or
            // the user layout when no view is recycled.
            int type = getItemViewType(position);
            Chat.ChatMessage msg = mChatMessages.get(position);
            if (type == ITEM_TYPE_MESSAGE_EXTERNAL || type == ITEM_TYPE_MESSAGE_USER) {
                ViewHolderMessage holder;
                if (convertView == null) {
                    if (type == ITEM_TYPE_MESSAGE_EXTERNAL) {
                        convertView = getLayoutInflater().inflate(R.layout.item_chat_message_external, parent, false);
                    } else {
                        convertView = getLayoutInflater().inflate(R.layout.item_chat_message_user, parent, false);
                    }
                    holder = new ViewHolderMessage(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolderMessage) convertView.getTag();
                }

                // Only rows from others set a name; on the user's own message layout tvName may be
                // null, so it is left alone.
                if (type == ITEM_TYPE_MESSAGE_EXTERNAL) {
                    // find the msg sender in the user list
                    User user = findUserWithId(msg.getFrom());
                    if (user != null) {
                        holder.tvName.setText(user.getDisplayName());
                    } else {
                        // A sender missing from the user list, or a list not yet loaded, shows the
                        // unknown-user label.
                        holder.tvName.setText(R.string.lbl_unknown_user);
                    }
                }
                holder.tvMessage.setText(msg.getText());

                // and the date
                Date created = msg.getCreatedDate();
                // Two messages on the same day: the first shows the separator with the day, the
                // second hides it. A message after midnight shows it again.
                if (created != null) {
                    String day = DATE_FORMAT_DAY.format(created);
                    // The separator depends on the message before this one, whatever order the
                    // rows are bound in.
                    if (day.equals(dayBefore(position))) {
                        holder.dateSeperator.setVisibility(View.GONE);
                    } else {
                        holder.dateSeperator.setVisibility(View.VISIBLE);
                    }
                    holder.tvDay.setText(day);
                    String time = DATE_FORMAT_TIME.format(created);
                    holder.tvDate.setText(time);
                }
                return convertView;

            } else if (type == ITEM_TYPE_FILE_EXTERNAL || type == ITEM_TYPE_FILE_USER) {
                ViewHolderFile holder;
                if (convertView == null) {
                    if (type == ITEM_TYPE_FILE_EXTERNAL) {
                        convertView = getLayoutInflater().inflate(R.layout.item_chat_file_external, parent, false);
                    } else {
                        convertView = getLayoutInflater().inflate(R.layout.item_chat_file_user, parent, false);
                    }
                    holder = new ViewHolderFile(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolderFile) convertView.getTag();
                }

                // Both file layouts bind tv_name, but only rows from others receive a sender name.
                if (type == ITEM_TYPE_FILE_EXTERNAL) {
                    // find the msg sender in the user list
                    User user = findUserWithId(msg.getFrom());
                    if (user != null) {
                        holder.tvName.setText(user.getDisplayName());
                    } else {
                        holder.tvName.setText(R.string.lbl_unknown_user);
                    }
                }

                // A recycled holder drops the name and size of its last file, whose answers it no
                // longer takes.
                if (!msg.getFile().getId().equals(holder.fileId)) {
                    holder.tvFileName.setText("");
                    holder.tvFileSize.setText("");
                }
                // Set before any request so that the callbacks of downloadFileInfo and the pdf
                // render compare against this file.
                holder.fileId = msg.getFile().getId();
                // Requested on every bind, including rebinds of the same row while scrolling.
                downloadFileInfo(msg, holder);

                // load image preview for image attachments
                if ("image".equals(msg.getFile().getType())) {
                    // The placeholder is tinted with the customisation colour and is shown until
                    // the image has loaded.
                    Drawable placeholder = getResources().getDrawable(R.drawable.ic_file);
                    placeholder.setTint(Color.parseColor(mCustomisationManager.getMainColor()));
                    String host = LoginManager.getInstance(getActivity()).getHost();
                    String url = host + "/api/native/files/" + msg.getFile().getId() + "/content";
                    // resize(100, 0) scales the image to 100 px wide and keeps its aspect ratio.
                    Picasso.get().load(url).resize(100, 0).placeholder(placeholder).into(holder.ivFile);
                } else if ("pdf".equals(msg.getFile().getType())) {
                    String host = LoginManager.getInstance(getActivity()).getHost();
                    String url = host + "/api/native/files/" + msg.getFile().getId() + "/content";

                    // local file the content is downloaded to
                    File cachedFile = getCachedFile(msg.getFile().getId());

                    if (cachedFile != null) {
                        String tokenId = LoginManager.getInstance(getActivity()).getTokenID();
                        Header[] headers = new Header[]{new BasicHeader("X-Auth", tokenId)};
                        // Each bind downloads the pdf to its cache path again, then renders its
                        // first page as the row's thumbnail.
                        EvoRestClient.get(getActivity(), url, headers, null, new FileAsyncHttpResponseHandler(cachedFile) {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                Log.e(TAG, "failed to download", throwable);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, File file) {
                                Bitmap bmp = renderPDF(file);
                                // The id check drops renders meant for a row that has since been
                                // rebound; a failed render leaves the previous image.
                                if(bmp != null && msg.getFile().getId().equals(holder.fileId)) {
                                    holder.ivFile.setImageBitmap(bmp);
                                }
                            }
                        });
                    }

                } else if ("video".equals(msg.getFile().getType())) {
                    String host = LoginManager.getInstance(getActivity()).getHost();
                    String url = host + "/api/native/files/" + msg.getFile().getId() + "/content";

                    // local file the content is downloaded to
                    File cachedFile = getCachedFile(msg.getFile().getId());

                    if (cachedFile != null) {
                        String tokenId = LoginManager.getInstance(getActivity()).getTokenID();
                        Header[] headers = new Header[]{new BasicHeader("X-Auth", tokenId)};

                        // The video is only fetched into the cache here, so that a tap can play
                        // the local file; the row image is left unchanged.
                        EvoRestClient.get(getActivity(), url, headers, null, new FileAsyncHttpResponseHandler(cachedFile) {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                Log.e(TAG, "failed to download", throwable);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, File file) {
                            }
                        });
                    }
                } else if ("presentation".equals(msg.getFile().getType())) {
                    // Types without a preview map to a fixed icon: presentation; document or text;
                    // spreadsheet; archive or apk. Anything else gets the unknown icon.
                    Drawable placeholder = getResources().getDrawable(R.drawable.ic_file_powerpoint);
                    placeholder.setTint(mainColor);
                    holder.ivFile.setImageDrawable(placeholder);
                } else if ("document".equals(msg.getFile().getType()) || "text".equals(msg.getFile().getType())) {
                    Drawable placeholder = getResources().getDrawable(R.drawable.ic_file_document);
                    placeholder.setTint(mainColor);
                    holder.ivFile.setImageDrawable(placeholder);
                } else if ("spreadsheet".equals(msg.getFile().getType())) {
                    Drawable placeholder = getResources().getDrawable(R.drawable.ic_file_table);
                    placeholder.setTint(mainColor);
                    holder.ivFile.setImageDrawable(placeholder);
                } else if ("archive".equals(msg.getFile().getType()) || "apk".equals(msg.getFile().getType())) {
                    Drawable placeholder = getResources().getDrawable(R.drawable.ic_file_zip);
                    placeholder.setTint(mainColor);
                    holder.ivFile.setImageDrawable(placeholder);
                } else {
                    Drawable placeholder = getResources().getDrawable(R.drawable.ic_file_unknown);
                    placeholder.setTint(mainColor);
                    holder.ivFile.setImageDrawable(placeholder);
                }

                Date created = msg.getCreatedDate();
                if (created != null) {
                    String day = DATE_FORMAT_DAY.format(created);
                    // Same day rule as for text rows: the separator is hidden when the previous
                    // message falls on the same day.
                    if (day.equals(dayBefore(position))) {
                        holder.dateSeperator.setVisibility(View.GONE);
                    } else {
                        holder.dateSeperator.setVisibility(View.VISIBLE);
                    }
                    holder.tvDay.setText(day);
                    String time = DATE_FORMAT_TIME.format(created);
                    holder.tvDate.setText(time);
                }
                return convertView;
            }
            // getItemViewType yields only the four types handled above, so this line is not
            // reached.
            return null;
        }

        /**
         * Renders the first page into a fixed 200 × 300 ARGB_8888 bitmap, scaled to the bitmap's
         * size. It returns null when the file cannot be opened as a pdf, and a blank bitmap when
         * the file has no pages.
         */
        private Bitmap renderPDF(File file) {
            Bitmap bmp = Bitmap.createBitmap(200,300, Bitmap.Config.ARGB_8888);
            PdfRenderer renderer = null;
            try {
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                try {
                    renderer = new PdfRenderer(descriptor);
                } finally {
                    // A renderer closes the descriptor; if none was made, it is closed here.
                    if(renderer == null) {
                        descriptor.close();
                    }
                }
            } catch(IOException e) {
                // An unreadable or malformed file ends up here, and the method then returns null.
                Log.e(TAG, "exception occurred", e);
            }

            if(renderer == null) {
                return null;
            }

            // render the first page
            if(renderer.getPageCount() > 0) {
                PdfRenderer.Page page = renderer.openPage(0);
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // A page must be closed before another is opened or the renderer itself is closed.
                page.close();
            }

            renderer.close();
            return bmp;
        }
    }

    public class ViewHolderMessage {
        @BindView(R.id.date_seperator_line)
        LinearLayout dateSeperator;
        @BindView(R.id.tv_day)
        TextView tvDay;
        @BindView(R.id.tv_message)
        TextView tvMessage;
        @BindView(R.id.tv_name)
        @Nullable
        TextView tvName;
        @BindView(R.id.tv_date)
        TextView tvDate;

        ViewHolderMessage(View v) {
            ButterKnife.bind(this, v);
        }

    }

    /**
     * Holder for file rows; fileId ties pending asynchronous answers to the file the row currently
     * shows.
     */
    public class ViewHolderFile {
        @BindView(R.id.date_seperator_line)
        LinearLayout dateSeperator;
        @BindView(R.id.tv_day)
        TextView tvDay;
        @BindView(R.id.iv_file)
        ImageView ivFile;
        @BindView(R.id.tv_name)
        TextView tvName;
        @BindView(R.id.tv_file_name)
        TextView tvFileName;
        @BindView(R.id.tv_file_size)
        TextView tvFileSize;
        @BindView(R.id.tv_date)
        TextView tvDate;

        /**
         * The id of the file the row shows now. Answers for other files, requested before the
         * holder was recycled, are dropped.
         */
        String fileId;

        ViewHolderFile(View v) {
            ButterKnife.bind(this, v);
            // Tints the layout's default image with mainColor. This needs iv_file to carry a
            // drawable, and setColors must have run for the colour to be set.
            ivFile.getDrawable().setTint(mainColor);
        }
    }

    /**
     * Mode of the send button, chosen by onMessageEntered and acted on by handleButtonClick.
     */
    public enum BUTTON_STATE {
        SEND, ADD_ATTACHMENT
    }

    //endregion

    public void setSessionId(String mSessionId) {
        // Must be called before sending: text messages are refused without it, and files are sent
        // with this session id.
        this.mSessionId = mSessionId;
    }
}
