/*
 * Shows one chat as a list of text and file rows, sends typed text or uploaded files to the single
 * listed participant, and opens tapped files. newInstance packs the chat id and participants into
 * the arguments; fetchChat reads the id on each resume, refresh, send and clear, replaces mChat
 * and attaches a new ChatAdapter over it. The adapter picks one of four row layouts by sender and
 * by whether a file is attached. Each file row requests its name and size and, for PDFs and
 * videos, its content, which is saved in getFilesDir under the file id. The host activity must
 * implement both ContactFragment.ContactCallback and ChatCallback.
 */
package net.selrezo.evocall.fragments.chat;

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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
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
import net.selrezo.evocall.services.ChatDetailService;
import net.selrezo.evocall.services.EvoRestClient;
import net.selrezo.evocall.services.GetFileInfoService;
import net.selrezo.evocall.services.SendChatFileService;
import net.selrezo.evocall.services.SendChatMessageService;
import net.selrezo.evocall.services.UploadFileService;
import net.selrezo.evocall.utils.FileSizeUtils;
import net.selrezo.evocall.views.CustomTextViewActionBar;

public class ChatFragment extends BaseFragment {

    private static final String TAG = ChatFragment.class.getSimpleName();

    /**
     * Argument keys. The participants list is stored as a JSON string and parsed back with Gson in
     * onCreateView.
     */
    private static final String PARAM_PARTICIPANTS = "participants_param";
    private static final String PARAM_CHAT_ID = "chat_id_param";

    /**
     * Bytes in a mebibyte: 1024 * 1024 = 1,048,576, so the upload limit of 10 * MB in uploadFile
     * is 10,485,760 bytes.
     */
    private static final long MB = 1024 * 1024;

    /**
     * What a tap on btSend does. onMessageEntered sets it from the text length, and
     * handleButtonClick reads it.
     */
    public enum BUTTON_STATE { SEND, ADD_ATTACHMENT }

    /**
     * These views are filled by ButterKnife.bind in onCreateView and stay null before it runs, so
     * any method that touches them needs the fragment's view to exist.
     */
    @BindView(R.id.listview)
    ListView listView;

    @BindView(R.id.et_message)
    EditText etMessage;

    @BindView(R.id.bt_send)
    ImageButton btSend;

    @BindView(R.id.tv_no_chat_messages)
    TextView tvNoMessages;

    @BindView(R.id.swiperefresh)
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Both callbacks point at the host activity and are cast in onAttach. mCallback supplies the
     * user list that rows use for sender names.
     */
    private ContactFragment.ContactCallback mCallback;
    private ChatCallback mChatCallback;

    /**
     * Parsed from the arguments in onCreateView. Sending uses only its first entry, and only when
     * it holds at most one id.
     */
    private List<String> mParticipants;
    /**
     * Taken again from mCallback on every load. It may be null, which findUserWithId handles.
     */
    private List<User> mUsers;
    /**
     * The latest loaded chat. The adapter and the item click listener both index its message list
     * by row position, so both must see the same instance.
     */
    private Chat mChat;
    private ChatAdapter mAdapter;

    private CustomisationManager mCustomisationManager;

    /**
     * Kept per instance and used only when the adapter binds rows. HH:mm gives the 24-hour time
     * shown on each row, and dd.MM.yyyy gives the day used for the separator and for comparing
     * neighbouring rows.
     */
    private final SimpleDateFormat DATE_FORMAT_TIME = new SimpleDateFormat("HH:mm");
    private final SimpleDateFormat DATE_FORMAT_DAY = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Parsed in setColors. Rows and holders tint their file icons with it, so icons drawn before
     * setColors runs do not get the main color.
     */
    private int mainColor;
    private Drawable backgroundSendButton;

    /**
     * Starts as attach, which matches the empty message field.
     */
    private BUTTON_STATE buttonState = BUTTON_STATE.ADD_ATTACHMENT;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mCustomisationManager = CustomisationManager.getInstance(getContext());

        View v = inflater.inflate(R.layout.fragment_chat, container, false);
        // Must come before swipeRefreshLayout, listView and tvNoMessages are used below, because
        // this call assigns them.
        ButterKnife.bind(this, v);

        // Lets onCreateOptionsMenu and onPrepareOptionsMenu add the chat menu.
        setHasOptionsMenu(true);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchChat();
            }
        });

        Gson gson = new Gson();
        // The TypeToken carries the List<String> element type, which generic erasure would
        // otherwise lose at runtime.
        mParticipants = gson.fromJson(getArguments().getString(PARAM_PARTICIPANTS), new TypeToken<List<String>>(){}.getType());

        tvNoMessages.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Only file rows react to taps. The position indexes mChat's message list, which
                // is also the adapter's data, so the view type and the message fetched here
                // describe the same row.
                int viewType = mAdapter.getItemViewType(position);
                if(viewType == ChatAdapter.ITEM_TYPE_FILE_EXTERNAL || viewType == ChatAdapter.ITEM_TYPE_FILE_USER) {
                    Chat.ChatMessage msg = mChat.getMessages().get(position);
                    // Images load from the server URL. PDFs and videos open from the local copy in
                    // getFilesDir named by the file id, whose download getView starts when the row
                    // is bound. Any other type is downloaded again and handed to an external app.
                    if("image".equals(msg.getFile().getType())) {
                        // The same host + /api/native/files/<id>/content URL that getView and
                        // downloadFile use.
                        String imageUrl = LoginManager.getInstance(getActivity()).getHost() + "/api/native/files/" + msg.getFile().getId() + "/content";
                        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
                        intent.putExtra("image_url_param", imageUrl);
                        startActivity(intent);
                    } else if("pdf".equals(msg.getFile().getType())) {
                        File file = new File(getActivity().getFilesDir(), msg.getFile().getId());
                        Intent intent = new Intent(getActivity(), PDFPreviewActivity.class);
                        intent.putExtra("pdf_file_param", file.getAbsolutePath());
                        startActivity(intent);
                    } else if("video".equals(msg.getFile().getType())) {
                        File file = new File(getActivity().getFilesDir(), msg.getFile().getId());
                        Intent intent = new Intent(getActivity(), VideoPlaybackActivity.class);
                        intent.putExtra("video_url_param", file.getAbsolutePath());
                        startActivity(intent);
                    } else {
                        // With true, launchExternalViewer runs once the download succeeds; a
                        // failed download is only logged.
                        downloadFile(msg, true);
                    }
                }
            }
        });

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mCustomisationManager = CustomisationManager.getInstance(getContext());
        // Clearing first drops items left from another fragment before this menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.menu_chat, menu);
        //set fragment specific actions
        menu.removeItem(R.id.menu_invite);
        menu.removeItem(R.id.menu_call);
        menu.removeItem(R.id.menu_item_new_message);

        // The items use action views, which handle their own clicks instead of going through the
        // menu, so each tap is forwarded to onOptionsItemSelected by hand.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem menuItem = menu.getItem(i);
            if (menuItem != null) {
                menuItem.getActionView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOptionsItemSelected(menuItem);
                    }
                });
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to be shown. It wires the clicks again and draws each
        // item's title in the main color on its action view.
        mCustomisationManager = CustomisationManager.getInstance(getContext());
        for (int i = 0; i < menu.size(); i++){
            final MenuItem menuItem = menu.getItem(i);
            if (menuItem != null) {
                menuItem.getActionView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOptionsItemSelected(menuItem);
                    }
                });

                // The cast requires every item in menu_chat to use a CustomTextViewActionBar as
                // its action view.
                final CustomTextViewActionBar actionView = (CustomTextViewActionBar) menuItem.getActionView();
                // Color.parseColor accepts #RRGGBB or #AARRGGBB strings and throws
                // IllegalArgumentException for anything else.
                final int mainColor = Color.parseColor(mCustomisationManager.getMainColor());
                actionView.setTextColor(mainColor);
                actionView.setText(menuItem.getTitle());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both actions are asynchronous requests. The super result is returned for every item,
        // including the two handled here.
        if (item.getItemId() == R.id.menu_item_delete_chat) {
            deleteChat();
        }else if (item.getItemId() == R.id.menu_item_clear_chat) {
            clearChatHistory();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setColors() {
        // Parses the configured main color, which icon tinting elsewhere in this class reuses, and
        // applies it to the send button background.
        mainColor = Color.parseColor(mCustomisationManager.getMainColor());
        backgroundSendButton = getResources().getDrawable(R.drawable.roundcorner_imagebutton);
        backgroundSendButton.setTint(mainColor);

        btSend.setBackground(backgroundSendButton);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the chat each time the screen returns and asks the host to hide its navigation
        // bar.
        fetchChat();

        mChatCallback.showNavigationBar(false);
    }

    @Override
    public void onAttach(Activity activity) {
        // Both casts must succeed. A host that lacks either interface fails with
        // ClassCastException at attach time.
        super.onAttach(activity);
        try {
            mCallback = (ContactFragment.ContactCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ContactCallback");
        }
        try {
            mChatCallback = (ChatCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ContactCallback");
        }
    }

    /**
     * The media server flag and the socket id are not read by this fragment itself; deleteChat
     * only passes them on to the new ChatListFragment.
     */
    public static Fragment newInstance(String chatId, List<String> contactIds, boolean isMediaServerRegistered, String socketId) {
        final Fragment fragment = new ChatFragment();
        final Bundle bundle = new Bundle();
        final Gson gson = new Gson();

        bundle.putString(PARAM_CHAT_ID, chatId);
        bundle.putString(PARAM_PARTICIPANTS, gson.toJson(contactIds));
        bundle.putBoolean("media_server_registered_param", isMediaServerRegistered);
        bundle.putString("socket_id_param", socketId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void fetchChat() {

        // The spinner stays on until the service answers, either with the chat or with an error.
        swipeRefreshLayout.setRefreshing(true);

        ChatDetailService chatDetailService = new ChatDetailService(getActivity());
        // The chat id is read from the arguments on every call, so an id stored there by
        // sendChatMessage is used by this fetch and by every later one.
        chatDetailService.loadChat(getArguments().getString(PARAM_CHAT_ID), new ChatDetailService.ChatDetailCallback() {
            @Override
            public void onChatsRetrieved(Chat chat) {
                mChat = chat;
                mUsers = mCallback.getUserList();
                // A fresh adapter is made on every load. It reads mChat directly, so mChat must be
                // assigned before setAdapter.
                mAdapter = new ChatAdapter();
                listView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                // Runs after the new adapter is set, so the posted scroll counts the freshly
                // loaded messages.
                scrollListViewToBottom();

                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onChatError() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    public void deleteChat() {
        ChatDetailService chatDetailService = new ChatDetailService(getActivity());
        // On success this fragment is replaced by a new chat list built from the original
        // arguments. commitAllowingStateLoss lets the commit go through even after the activity
        // has saved its state, in which case the change can be lost on restore.
        chatDetailService.deleteChat(getArguments().getString(PARAM_CHAT_ID), new ChatDetailService.ChatDeleteCallback() {
            @Override
            public void onChatsDeleted() {
                Fragment fragment = ChatListFragment.newInstance(
                        getArguments().getBoolean("media_server_registered_param"),
                        getArguments().getString("socket_id_param"));
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, fragment, ChatListFragment.class.getSimpleName())
                        .addToBackStack(ChatListFragment.class.getSimpleName())
                        .commitAllowingStateLoss();
            }

            @Override
            public void onChatError() {
                // On error the user stays in this chat, and only the spinner is stopped.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    public void clearChatHistory() {
        ChatDetailService chatDetailservice = new ChatDetailService(getActivity());
        chatDetailservice.clearChat(getArguments().getString(PARAM_CHAT_ID), new ChatDetailService.ChatDeleteCallback() {
            @Override
            public void onChatsDeleted() {
                // After the history is cleared on the server, reloading shows the emptied chat.
                fetchChat();
            }

            @Override
            public void onChatError() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Linear search over mUsers. It returns null when the list is not loaded or no user has this
     * id, and rows show the unknown-user label for that. id must be non-null.
     */
    private User findUserWithId(String id) {
        if(mUsers != null) {
            for(User u : mUsers) {
                if(id.equals(u.getId())) {
                    return u;
                }
            }
        }
        return null;
    }

    /**
     * Implemented by the host activity. showNavigationBar shows or hides its bar, and onChooseFile
     * starts picking a file to send.
     */
    public interface ChatCallback {
        void showNavigationBar(boolean visible);
        void onChooseFile();
    }

    public void addImage() {
        mChatCallback.onChooseFile();
    }

    @OnTextChanged(R.id.et_message)
    public void onMessageEntered(Editable s) {
        if(s.length() > 0) {
            buttonState = BUTTON_STATE.SEND;
            btSend.setImageResource(R.drawable.ic_send);
        } else {
            buttonState = BUTTON_STATE.ADD_ATTACHMENT;
            btSend.setImageResource(R.drawable.ic_attach_file);
        }
    }

    @OnClick(R.id.bt_send)
    public void handleButtonClick() {
        if(buttonState == BUTTON_STATE.SEND) {
            // Checks the field again at tap time. A text of only spaces passes this check and is
            // sent.
            if(TextUtils.isEmpty(etMessage.getText().toString())) {
                return;
            } else {
                // only single-recipient chats are handled
                if(mParticipants.size() <= 1) {
                    sendChatMessage(mParticipants.get(0), etMessage.getText().toString());
                }
            }
        } else if(buttonState == BUTTON_STATE.ADD_ATTACHMENT) {
            addImage();
        }
    }

    /**
     * Sends the text to one receiver. On success it stores the returned chat id, clears the field,
     * reloads this chat, and refreshes a chat list fragment if one exists. On error the failure is
     * only logged and the text stays in the field.
     */
    private void sendChatMessage(String receiver, String message) {
        SendChatMessageService service = new SendChatMessageService(getActivity());
        service.sendMessage(receiver, message, new SendChatMessageService.SendChatMesssageCallback() {
            @Override
            public void onMessageSent(String message, String id) {
                // Later fetchChat calls load the chat with the id the server reported for this
                // message.
                getArguments().putString(PARAM_CHAT_ID, id);
                // Clearing the field fires onMessageEntered, which switches the button back to
                // attach mode.
                etMessage.setText("");
                fetchChat();
                // The list is found by the same tag that deleteChat uses when it adds a
                // ChatListFragment.
                ChatListFragment chatListFragment = (ChatListFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ChatListFragment.class.getSimpleName());
                if(chatListFragment != null) {
                    chatListFragment.fetchChatList();
                }
            }

            @Override
            public void onMessageError() {
                Log.e(TAG, "onMessageError");
            }
        });
    }

    /**
     * Files larger than 10 * MB are refused before any request: 10,485,761 bytes is rejected, and
     * exactly 10,485,760 is uploaded. After the upload returns a file id, the file is posted to
     * the chat as a second request.
     */
    public void uploadFile(File file) {
        if(file.length() > 10 * MB) {
            Toast.makeText(getActivity(), R.string.msg_error_file_size_exceeded, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(getActivity(), R.string.msg_uploading_file, Toast.LENGTH_SHORT).show();
        UploadFileService service = new UploadFileService(getActivity());
        service.uploadFile(file, new UploadFileService.UploadFileCallback() {
            @Override
            public void onFileUploaded(String fileId) {
                // only single-recipient chats are handled
                if(mParticipants.size() <= 1) {
                    sendChatFile(mParticipants.get(0), fileId, file);
                }
            }

            @Override
            public void onFileError() {
                Toast.makeText(getActivity(), R.string.msg_error_upload_file, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendChatFile(String receiver, String fileId, File file) {
        // The suffix runs from the last dot of the full path, so /a/report.PDF gives .PDF. Every
        // comparison lowercases it, which makes the match case-insensitive.
        String suffix = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("."));
        String type = "";
        if(suffix.toLowerCase().equals(".jpeg") || suffix.toLowerCase().equals(".jpg") || suffix.toLowerCase().equals(".png") || suffix.toLowerCase().equals(".gif")) {
            type = "image";
        } else if(suffix.toLowerCase().equals(".mpeg") || suffix.toLowerCase().equals(".mpg") || suffix.toLowerCase().equals(".mp4")) {
            type = "video";
        } else if(suffix.toLowerCase().equals(".pdf")) {
            type = "pdf";
        } else if(suffix.toLowerCase().equals(".apk")) {
            type = "apk";
        } else if(suffix.toLowerCase().equals(".txt") || suffix.toLowerCase().equals(".csv")) {
            type = "text";
        } else if(suffix.toLowerCase().equals(".doc") || suffix.toLowerCase().equals(".docx")) {
            type = "document";
        } else if(suffix.toLowerCase().equals(".xls") || suffix.toLowerCase().equals(".xlsx")) {
            type = "spreadsheet";
        } else if(suffix.toLowerCase().equals(".ppt") || suffix.toLowerCase().equals(".pptx")) {
            type = "presentation";
        } else if (suffix.toLowerCase().equals(".zip")) {
            type = "archive";
        }

        SendChatFileService chatFileService = new SendChatFileService(getActivity());
        // The type sent here is the value that getView and the click listener later branch on.
        chatFileService.sendFile(receiver, fileId, type, new SendChatFileService.SendChatFileCallback() {
            @Override
            public void onFileSent() {
                fetchChat();
            }

            @Override
            public void onFileError() {
                Log.e(TAG, "onFileError: ");
                Toast.makeText(getActivity(), R.string.msg_error_upload_file, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads mChat's message list directly, without a copy. getCount and every lookup go through
     * mChat, so mChat must be set before this adapter is attached.
     */
    private class ChatAdapter extends BaseAdapter {

        /**
         * Four types numbered 0 to 3, matching getViewTypeCount as ListView requires. ListView
         * keeps one recycle pool per type, so a convertView always comes from a row of the same
         * kind.
         */
        private static final int ITEM_TYPE_MESSAGE_EXTERNAL = 0;
        private static final int ITEM_TYPE_FILE_EXTERNAL = 1;
        private static final int ITEM_TYPE_MESSAGE_USER = 2;
        private static final int ITEM_TYPE_FILE_USER = 3;

        /**
         * The day of the message before position, or null for the first message. A row's
         * separator is hidden when its day equals that value.
         */
        private String dayBefore(int position) {
            // A previous message without a date also gives null, so this row's separator is shown.
            Date date = position > 0 ? mChat.getMessages().get(position - 1).getCreatedDate() : null;
            return date != null ? DATE_FORMAT_DAY.format(date) : null;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            Chat.ChatMessage msg = mChat.getMessages().get(position);
            // The sender is compared with the logged-in user's id. A message with a file becomes a
            // file row whether or not it also has text.
            if(msg.getFrom().equals(LoginManager.getInstance(getActivity()).getUserID())) {
                if (msg.getFile() != null) {
                    return ITEM_TYPE_FILE_USER;
                } else {
                    return ITEM_TYPE_MESSAGE_USER;
                }
            } else {
                if (msg.getFile() != null) {
                    return ITEM_TYPE_FILE_EXTERNAL;
                } else {
                    return ITEM_TYPE_MESSAGE_EXTERNAL;
                }
            }
        }

        @Override
        public int getCount() {
            return mChat.getMessages().size();
        }

        @Override
        public Object getItem(int position) {
            return mChat.getMessages().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever the message list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            Chat.ChatMessage msg = mChat.getMessages().get(position);

            if (type == ITEM_TYPE_FILE_EXTERNAL || type == ITEM_TYPE_FILE_USER) {
                // A holder is inflated and attached only for a new view. A recycled view already
                // carries a holder of the matching class, because recycle pools are kept per type.
                if (convertView == null) {
                    if (type == ITEM_TYPE_FILE_EXTERNAL) {
                        convertView = getLayoutInflater().inflate(R.layout.item_chat_file_external, parent, false);
                    } else {
                        convertView = getLayoutInflater().inflate(R.layout.item_chat_file_user, parent, false);
                    }
                    convertView.setTag(new ViewHolderFile(convertView));
                }

                final ViewHolderFile viewHolder = (ViewHolderFile) convertView.getTag();
                // Only external rows get a sender name; user rows leave tvName as the layout set
                // it.
                if (type == ITEM_TYPE_FILE_EXTERNAL) {
                    User user = findUserWithId(msg.getFrom());
                    if(user != null) {
                        viewHolder.tvName.setText(user.getDisplayName());
                    } else {
                        viewHolder.tvName.setText(R.string.lbl_unknown_user);
                    }
                }

                // When the date is null, the separator, day and time are left as they were.
                Date date = msg.getCreatedDate();
                if (date != null) {
                    String dayString = DATE_FORMAT_DAY.format(date);
                    // The first row has no previous day, so its separator always shows. A later
                    // row hides its separator when its day matches the row above, so each day's
                    // label appears once above that day's first message.
                    viewHolder.dateSeperator.setVisibility(dayString.equals(dayBefore(position)) ? View.GONE : View.VISIBLE);
                    viewHolder.tvDay.setText(dayString);

                    String dateString = DATE_FORMAT_TIME.format(date);
                    viewHolder.tvDate.setText(dateString);
                }


                // File name and size are requested from the server every time the row is bound. A
                // recycled holder drops those of its last file, whose answers it no longer takes.
                if (!msg.getFile().getId().equals(viewHolder.fileId)) {
                    viewHolder.tvFileName.setText("");
                    viewHolder.tvFileSize.setText("");
                }
                // Stored before the request goes out, so downloadFileInfo and the PDF callback can
                // tell whether this holder still shows the file.
                viewHolder.fileId = msg.getFile().getId();
                // A new info request is sent on every bind, including rebinds caused by scrolling.
                downloadFileInfo(msg, viewHolder);


                if ("image".equals(msg.getFile().getType())) {
                    // The tinted file icon serves only as Glide's error image; while the image
                    // loads, ivFile keeps what it showed before.
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_file);
                    drawable.setTint(mainColor);

                    String imageUrl = LoginManager.getInstance(getActivity()).getHost() + "/api/native/files/" + msg.getFile().getId() + "/content";
                    String xAuth = LoginManager.getInstance(getActivity()).getTokenID();
                    // The login token travels as an X-Auth header, added through LazyHeaders, on
                    // the image request.
                    LazyHeaders lazyHeaders = new LazyHeaders.Builder().addHeader("X-Auth", xAuth).build();
                    GlideUrl glideUrl = new GlideUrl(imageUrl, lazyHeaders);
                    // into() cancels any earlier Glide load on the same ImageView, so a recycled
                    // row does not receive the previous file's image.
                    Glide.with(getActivity()).load(glideUrl).apply(new RequestOptions().error(drawable)).into(viewHolder.ivFile);

                } else if ("pdf".equals(msg.getFile().getType())) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_file_pdf);
                    drawable.setTint(mainColor);
                    viewHolder.ivFile.setImageDrawable(drawable);

                    String url = LoginManager.getInstance(getActivity()).getHost() + "/api/native/files/" + msg.getFile().getId() + "/content";
                    // The PDF is saved to getFilesDir under the file id, where a tap opens it in
                    // the preview. On success its first page is rendered as the thumbnail.
                    File fileTarget = new File(getActivity().getFilesDir(), msg.getFile().getId());
                    String xAuth = LoginManager.getInstance(getActivity()).getTokenID();
                    Header[] headers = new Header[1];
                    headers[0] = new BasicHeader("X-Auth", xAuth);

                    // FileAsyncHttpResponseHandler writes the response body into fileTarget and
                    // passes that file to onSuccess.
                    EvoRestClient.get(getActivity(), url, headers, null, new FileAsyncHttpResponseHandler(fileTarget) {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                            Log.e(TAG, "failed to download", throwable);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, File file) {
                            Bitmap bitmap = renderPDF(file);
                            // Checks the id again because the holder may have been rebound to
                            // another file while the download ran.
                            if (bitmap != null && msg.getFile().getId().equals(viewHolder.fileId)) {
                                viewHolder.ivFile.setImageBitmap(bitmap);
                            }
                        }
                    });

                } else if ("video".equals(msg.getFile().getType())) {
                    // Saves the video into getFilesDir without opening it, so a later tap can play
                    // the local copy.
                    downloadFile(msg, false);
                } else if ("presentation".equals(msg.getFile().getType())) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_file_powerpoint);
                    drawable.setTint(mainColor);
                    viewHolder.ivFile.setImageDrawable(drawable);
                } else if ("document".equals(msg.getFile().getType()) || "text".equals(msg.getFile().getType())) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_file_document);
                    drawable.setTint(mainColor);
                    viewHolder.ivFile.setImageDrawable(drawable);
                } else if ("spreadsheet".equals(msg.getFile().getType())) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_file_table);
                    drawable.setTint(mainColor);
                    viewHolder.ivFile.setImageDrawable(drawable);
                } else if ("archive".equals(msg.getFile().getType()) || "apk".equals(msg.getFile().getType())) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_file_zip);
                    drawable.setTint(mainColor);
                    viewHolder.ivFile.setImageDrawable(drawable);
                } else {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_file_unknown);
                    drawable.setTint(mainColor);
                    viewHolder.ivFile.setImageDrawable(drawable);
                }
            } else if (type == ITEM_TYPE_MESSAGE_EXTERNAL || type == ITEM_TYPE_MESSAGE_USER) {
                if (convertView == null) {
                    if (type == ITEM_TYPE_MESSAGE_EXTERNAL) {
                        convertView = getLayoutInflater().inflate(R.layout.item_chat_message_external, parent, false);
                    } else {
                        convertView = getLayoutInflater().inflate(R.layout.item_chat_message_user, parent, false);
                    }
                    convertView.setTag(new ViewHolderMessage(convertView));
                }

                ViewHolderMessage viewHolder = (ViewHolderMessage) convertView.getTag();
                if (type == ITEM_TYPE_MESSAGE_EXTERNAL) {
                    User user = findUserWithId(msg.getFrom());
                    if(user != null) {
                        viewHolder.tvName.setText(user.getDisplayName());
                    } else {
                        viewHolder.tvName.setText(R.string.lbl_unknown_user);
                    }
                }
                viewHolder.tvMessage.setText(msg.getText());

                Date date = msg.getCreatedDate();
                if (date != null) {
                    String dayString = DATE_FORMAT_DAY.format(date);
                    viewHolder.dateSeperator.setVisibility(dayString.equals(dayBefore(position)) ? View.GONE : View.VISIBLE);
                    viewHolder.tvDay.setText(dayString);

                    String dateString = DATE_FORMAT_TIME.format(date);
                    viewHolder.tvDate.setText(dateString);
                }
            } else {
                return null;
            }
            return convertView;
        }

        /**
         * Draws page 0 into a new 200 x 300 ARGB_8888 bitmap. With null clip and transform,
         * PdfRenderer scales the page to fill the whole bitmap. A file that cannot be opened
         * returns null, and a document with no pages returns the blank bitmap.
         */
        private Bitmap renderPDF(File file) {
            Bitmap b = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);

            PdfRenderer renderer = null;
            try {
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                try {
                    renderer = new PdfRenderer(descriptor);
                } finally {
                    // A renderer closes the descriptor; if none was made, it is closed here.
                    if (renderer == null) {
                        descriptor.close();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "exception occurred", e);
            }
            if (renderer == null) {
                return null;
            }

            // PdfRenderer allows only one open page at a time, and the page must be closed before
            // the renderer is.
            if (renderer.getPageCount() > 0) {
                PdfRenderer.Page page = renderer.openPage(0);
                page.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
            }
            renderer.close();
            return b;
        }
    }

    /**
     * Posted so it runs after the list has laid out the new adapter. Selecting the last index
     * brings the newest message into view.
     */
    private void scrollListViewToBottom() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(mAdapter.getCount() - 1);
            }
        });
    }

    private void launchExternalViewer(Chat.ChatMessage msg) {
        File file = new File(getActivity().getFilesDir(), msg.getFile().getId());

        Uri newPath;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            newPath = Uri.fromFile(file);
        } else {
            newPath = FileProvider.getUriForFile(getActivity(), "net.selrezo.evocall.provider", file);
        }
        Intent viewScreen = new Intent(Intent.ACTION_VIEW);

        if(("presentation").equals(msg.getFile().getType())) {
            viewScreen.setDataAndType(newPath, "application/vnd.ms-powerpoint");
        } else if("document".equals(msg.getFile().getType())) {
            viewScreen.setDataAndType(newPath, "application/msword");
        } else if("archive".equals(msg.getFile().getType())) {
            viewScreen.setDataAndType(newPath, "application/zip");
        } else if("spreadsheet".equals(msg.getFile().getType())) {
            viewScreen.setDataAndType(newPath, "application/vnd.ms-excel");
        } else if("text".equals(msg.getFile().getType())) {
            viewScreen.setDataAndType(newPath, "text/plain");
        } else if("apk".equals(msg.getFile().getType())) {
            viewScreen.setDataAndType(newPath, "application/vnd.android.package-archive");
        } else {
            viewScreen.setDataAndType(newPath, "*/*");
        }

        viewScreen.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK lets the viewer start as its own task.
        viewScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Read permission on the content Uri lets the chosen app open a file in this app's
            // private storage.
            viewScreen.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            startActivity(Intent.createChooser(viewScreen, "Open file"));
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getActivity(), "No Application available to view the file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The callback writes into the holder that was passed in, if it still shows this file. On
     * error, the name and size fields are left as they are.
     */
    private void downloadFileInfo(Chat.ChatMessage msg, ViewHolderFile viewHolder) {
        GetFileInfoService service = new GetFileInfoService(getActivity());
        service.getFileInfo(msg.getFile().getId(), new GetFileInfoService.GetFileInfoCallback() {
            @Override
            public void onFileInfoRetrieved(FileInfo fileInfo) {
                if (msg.getFile().getId().equals(viewHolder.fileId)) {
                    viewHolder.tvFileName.setText(fileInfo.getFilename());
                    viewHolder.tvFileSize.setText(FileSizeUtils.convertToStringRepresentation(fileInfo.getSize()));
                }
            }

            @Override
            public void onFileInfoError() {

            }
        });
    }

    /**
     * Saves the file content under getFilesDir with the file id as its name, the same path the
     * click listener and launchExternalViewer read. With append set to false, each download
     * overwrites the earlier copy.
     */
    private void downloadFile(Chat.ChatMessage msg, boolean launchViewer) {
        String url = LoginManager.getInstance(getActivity()).getHost() + "/api/native/files/" + msg.getFile().getId() + "/content";
        File fileTarget = new File(getActivity().getFilesDir(), msg.getFile().getId());
        String xAuth = LoginManager.getInstance(getActivity()).getTokenID();
        Header[] headers = new Header[1];
        headers[0] = new BasicHeader("X-Auth", xAuth);

        EvoRestClient.get(getActivity(), url, headers, null, new FileAsyncHttpResponseHandler(fileTarget, false) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                Log.e(TAG, "failed to download", throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // Only downloads started by a tap open a viewer; the video download in getView
                // passes false.
                if(launchViewer) {
                    launchExternalViewer(msg);
                }
            }
        });
    }

    /**
     * tvName is optional and stays null when the row layout lacks tv_name. Only external rows
     * write it.
     */
    public class ViewHolderMessage {

        @BindView(R.id.tv_name) @Nullable
        TextView tvName;
        @BindView(R.id.tv_date)
        TextView tvDate;
        @BindView(R.id.tv_message)
        TextView tvMessage;

        @BindView(R.id.date_seperator_line)
        LinearLayout dateSeperator;
        @BindView(R.id.tv_day)
        TextView tvDay;

        ViewHolderMessage(View v) {
            ButterKnife.bind(this, v);
        }
    }

    /**
     * Every bound field here is required, so both file row layouts must contain all of these ids.
     */
    public class ViewHolderFile {

        @BindView(R.id.tv_name) TextView tvName;
        @BindView(R.id.tv_date) TextView tvDate;
        @BindView(R.id.iv_file) ImageView ivFile;

        @BindView(R.id.date_seperator_line) LinearLayout dateSeperator;
        @BindView(R.id.tv_day) TextView tvDay;

        @BindView(R.id.tv_file_name) TextView tvFileName;
        @BindView(R.id.tv_file_size) TextView tvFileSize;

        /**
         * The id of the file the row shows now. Answers for other files, requested before the
         * holder was recycled, are dropped.
         */
        String fileId;

        /**
         * Tints the drawable the layout gave ivFile with mainColor as it is when the holder is
         * created. The layout must supply that drawable.
         */
        ViewHolderFile(View v) {
            ButterKnife.bind(this, v);
            Drawable d = ivFile.getDrawable();
            d.setTint(mainColor);
            ivFile.setImageDrawable(d);
        }
    }
}
