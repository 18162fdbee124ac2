/*
 * Shows the chat of one past session as a scrolling list of messages and files. newInstance stores
 * the history, its participants and the users as JSON strings in the fragment arguments.
 * onCreateView binds the views, reads those arguments back, then asks ChatHistoryService for the
 * chat; the list replaces the empty-state text only when the chat has messages. ChatAdapter picks
 * one of four row kinds by sender and by whether a file is attached. File rows fetch name and
 * size, and pdf or video rows also download the file into the app's files directory under its id.
 * Tapping a file row opens a preview, or downloads the file and hands it to another app.
 */
package net.selrezo.evocall.fragments.history;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;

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
import net.selrezo.evocall.model.Chat;
import net.selrezo.evocall.model.FileInfo;
import net.selrezo.evocall.model.SessionHistory;
import net.selrezo.evocall.model.SessionParticipant;
import net.selrezo.evocall.model.User;
import net.selrezo.evocall.prefs.CustomisationManager;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.services.ChatHistoryService;
import net.selrezo.evocall.services.EvoRestClient;
import net.selrezo.evocall.services.GetFileInfoService;
import net.selrezo.evocall.utils.FileSizeUtils;

public class SessionChatFragment extends BaseFragment {

    private static final String TAG = SessionChatFragment.class.getSimpleName();

    /**
     * Both formats use the default locale and time zone. The day format doubles as the key
     * compared between neighbouring messages, so two messages on the same calendar day give equal
     * strings.
     */
    private final SimpleDateFormat DATE_FORMAT_TIME = new SimpleDateFormat("HH:mm");
    private final SimpleDateFormat DATE_FORMAT_DAY = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * These keys hold the JSON strings written by newInstance and parsed again by initParams.
     */
    private static final String PARAM_SESSION_HISTORY = "session_history_param";
    private static final String PARAM_PARTICIPANTS = "participants_param";
    private static final String PARAM_USERS = "users_param";

    @BindView(R.id.listview)
    ListView listView;

    @BindView(R.id.swiperefresh)
    SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.tv_no_chat_messages)
    TextView tvNoMessages;

    /**
     * Set from the customisation colour string by setColors; getView uses it to tint the file type
     * icons.
     */
    private int mainColor;

    private SessionHistory mHistory;
    private List<SessionParticipant> mParticipants;
    private List<User> mUsers;
    /**
     * Stays null until the chat callback runs, and the adapter is only created inside that
     * callback, so every adapter method can read mChat.
     */
    private Chat mChat;
    private ChatAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_chat, container, false);
        // Binding has to come first, because initLayout and the chat callback use the bound views.
        ButterKnife.bind(this, view);

        mCustomisationManager = CustomisationManager.getInstance(getContext());

        initLayout();
        // initParams must run before fetchChatHistory, which needs mHistory for the session id.
        initParams();

        fetchChatHistory();

        return view;
    }

    @Override
    public void setColors() {
        mainColor = Color.parseColor(mCustomisationManager.getMainColor());
    }

    private void initLayout() {
        // The screen starts in the empty state. The list and the refresh layout are shown only
        // once a chat with messages arrives. Pull-to-refresh is disabled, so the refresh layout
        // only wraps the list.
        listView.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.GONE);
        tvNoMessages.setVisibility(View.VISIBLE);
        tvNoMessages.setText(getString(R.string.no_chat_messages_in_history));

        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The list has no header rows, so a position is also the index into the chat's
                // messages. Only the two file row kinds react to a tap.
                int type = mAdapter.getItemViewType(position);
                if (type == ChatAdapter.ITEM_TYPE_FILE_EXTERNAL ||
                        type == ChatAdapter.ITEM_TYPE_FILE_USER) {

                    Chat.ChatMessage msg = mChat.getMessages().get(position);

                    // Images are shown straight from the server URL. Pdf and video previews get
                    // the path of the local copy under the files directory named by the file id,
                    // which is the same path getView downloads to when it binds the row.
                    if ("image".equals(msg.getFile().getType())) {
                        String ressourceUrl = LoginManager.getInstance(getActivity()).getHost() +
                                "/api/native/files/" + msg.getFile().getId() + "/content";

                        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
                        intent.putExtra("image_url_param", ressourceUrl);
                        startActivity(intent);
                    } else if ("pdf".equals(msg.getFile().getType())) {
                        File file = fileForId(msg.getFile().getId());
                        if (file == null) {
                            return;
                        }

                        Intent intent = new Intent(getActivity(), PDFPreviewActivity.class);
                        intent.putExtra("pdf_file_param", file.getAbsolutePath());
                        startActivity(intent);
                    } else if ("video".equals(msg.getFile().getType())) {
                        File file = fileForId(msg.getFile().getId());
                        if (file == null) {
                            return;
                        }

                        Intent intent = new Intent(getActivity(), VideoPlaybackActivity.class);
                        intent.putExtra("video_url_param", file.getAbsolutePath());
                        startActivity(intent);
                    } else {
                        // Every other file type is downloaded first and then opened by an external
                        // app.
                        downloadFile(msg, true);
                    }
                }

            }
        });
    }

    private void initParams() {
        Gson gson = new Gson();
        // Gson parses the JSON strings stored by newInstance back into objects.
        mHistory = gson.fromJson(getArguments().getString(PARAM_SESSION_HISTORY), SessionHistory.class);
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds a list
        // of SessionParticipant rather than a list of generic maps.
        mParticipants = gson.fromJson(getArguments().getString(PARAM_PARTICIPANTS), new TypeToken<List<SessionParticipant>>() {
        }.getType());
        mUsers = gson.fromJson(getArguments().getString(PARAM_USERS), new TypeToken<List<User>>() {
        }.getType());
    }

    private void fetchChatHistory() {
        // When the chat comes back with zero messages, nothing changes and the empty-state text
        // set by initLayout stays visible. On error, only the refresh spinner is stopped.
        new ChatHistoryService(getActivity()).loadChat(mHistory.getId(), new ChatHistoryService.ChatHistoryCallback() {
            @Override
            public void onChatsRetrieved(Chat chat) {

                mChat = chat;

                if (mChat.getMessageCount() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    tvNoMessages.setVisibility(View.GONE);

                    // The adapter reads mChat on every call and copies nothing, so it always shows
                    // the chat stored just above.
                    mAdapter = new ChatAdapter();
                    listView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    scrollListViewToBottom();
                    swipeRefreshLayout.setRefreshing(false);
                }

            }

            @Override
            public void onChatError() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

    }


    /**
     * The participants are serialised separately from the history, under their own key, and read
     * back by initParams as a typed list.
     */
    public static SessionChatFragment newInstance(SessionHistory history, List<User> users) {
        SessionChatFragment fragment = new SessionChatFragment();

        Bundle bundle = new Bundle();
        Gson gson = new Gson();
        bundle.putString(PARAM_SESSION_HISTORY, gson.toJson(history));
        bundle.putString(PARAM_PARTICIPANTS, gson.toJson(history.getParticipants()));
        bundle.putString(PARAM_USERS, gson.toJson(users));

        fragment.setArguments(bundle);
        return fragment;
    }


    /*
     * Helper
     */

    private void scrollListViewToBottom() {
        // Posting defers the jump until the list has laid out with the new adapter, so selecting
        // index count minus one lands on the last message. For example, five messages select row
        // 4.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(mAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Resolves a file id to a file inside the app's private files directory, or returns null.
     * Comparing canonical paths keeps the result inside that directory: an id such as "abc" maps
     * to files/abc and is returned, while an id containing "../" resolves outside it and gives
     * null. The trailing separator stops a sibling directory whose name merely starts with the
     * same text from matching. An IOException also yields null, and every caller skips its work
     * when the result is null.
     */
    private File fileForId(String id) {
        File dir = getActivity().getFilesDir();
        File file = new File(dir, id);
        try {
            String base = dir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(base)) {
                return file;
            }
        } catch (IOException e) {
            Log.e(TAG, "exception occurred", e);
        }
        return null;
    }

    /**
     * Linear search through the users passed to newInstance. It returns null when that list is
     * null or no id matches, and the callers then show the unknown-user label.
     */
    private User findUserWithId(String id) {
        if (mUsers != null) {
            for (User user : mUsers) {
                if (id.equals(user.getId())) {
                    return user;
                }
            }
        }

        return null;
    }

    /**
     * Shows one row per chat message, in the order the chat returns them, using four row kinds so
     * that recycled views always match their layout.
     */
    private class ChatAdapter extends BaseAdapter {

        /**
         * The day of the message before position, or null for the first message. A row's
         * separator is hidden when its day equals that value.
         */
        private String dayBefore(int position) {
            // A previous message without a date also gives null, so the current row shows its
            // separator in that case.
            Date date = position > 0 ? mChat.getMessages().get(position - 1).getCreatedDate() : null;
            return date != null ? DATE_FORMAT_DAY.format(date) : null;
        }

        /**
         * The values 0 to 3 must stay below getViewTypeCount. ListView keeps a separate recycling
         * pool for each kind, so a convertView always comes from a row of the same kind.
         */
        private static final int ITEM_TYPE_MESSAGE_EXTERNAL = 0;
        private static final int ITEM_TYPE_FILE_EXTERNAL = 1;
        private static final int ITEM_TYPE_MESSAGE_USER = 2;
        private static final int ITEM_TYPE_FILE_USER = 3;

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public int getItemViewType(int position) {

            Chat.ChatMessage message = mChat.getMessages().get(position);
            // A message sent by the logged-in user gives a user kind. For example, an own message
            // with a file gives 3, and another sender's plain text gives 0.
            if (message.getFrom().equals(LoginManager.getInstance(getActivity()).getUserID())) {
                if (message.getFile() != null) {
                    return ITEM_TYPE_FILE_USER;
                } else {
                    return ITEM_TYPE_MESSAGE_USER;
                }
            } else {
                if (message.getFile() != null) {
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
        public Object getItem(int i) {
            return mChat.getMessages().get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the position, matching the position-based lookup in the click
            // listener.
            return i;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            int type = getItemViewType(position);

            Chat.ChatMessage message = mChat.getMessages().get(position);

            if (type == ITEM_TYPE_MESSAGE_EXTERNAL || type == ITEM_TYPE_MESSAGE_USER) {

                // Because recycling goes by kind, a non-null convertView here already carries a
                // ViewHolderMessage tag that was created with the same layout.
                if (convertView == null) {
                    if (type == ITEM_TYPE_MESSAGE_EXTERNAL) {
                        convertView = getLayoutInflater().inflate(R.layout.item_chat_message_external, viewGroup, false);
                    } else {
                        convertView = getLayoutInflater().inflate(R.layout.item_chat_message_user, viewGroup, false);
                    }

                    convertView.setTag(new ViewHolderMessage(convertView));
                }

                final ViewHolderMessage viewHolder = (ViewHolderMessage) convertView.getTag();

                // Only rows from other senders show a name; the user's own layout may have no
                // tv_name view.
                if (type == ITEM_TYPE_MESSAGE_EXTERNAL) {
                    User user = findUserWithId(message.getFrom());
                    if (user != null) {
                        viewHolder.tvName.setText(user.getDisplayName());
                    } else {
                        viewHolder.tvName.setText(R.string.lbl_unknown_user);
                    }
                }

                viewHolder.tvMessage.setText(message.getText());

                Date date = message.getCreatedDate();

                // A message with no date leaves the separator, day and time views untouched, so a
                // recycled row keeps whatever they showed before.
                if (date != null) {
                    String currentDayKey = DATE_FORMAT_DAY.format(date);

                    // The separator shows unless the message before this one is of the same day,
                    // whatever order the rows are bound in.
                    viewHolder.dateSeperator.setVisibility(currentDayKey.equals(dayBefore(position)) ? View.GONE : View.VISIBLE);

                    viewHolder.tvDay.setText(currentDayKey);

                    // HH is the 24-hour clock, so a message sent at half past two in the afternoon
                    // shows 14:30.
                    String currentDateKey = DATE_FORMAT_TIME.format(date);

                    viewHolder.tvDate.setText(currentDateKey);
                }

                return convertView;

            } else if (type == ITEM_TYPE_FILE_EXTERNAL || type == ITEM_TYPE_FILE_USER) {

                // A new file row is inflated only when there is no recycled view of this kind. Its
                // holder is stored in the tag so later binds can reuse it.
                if (convertView == null) {

                    if (type == ITEM_TYPE_FILE_EXTERNAL) {
                        convertView = getLayoutInflater().inflate(R.layout.item_chat_file_external, viewGroup, false);
                    } else {
                        convertView = getLayoutInflater().inflate(R.layout.item_chat_file_user, viewGroup, false);
                    }

                    convertView.setTag(new ViewHolderFile(convertView));
                }

                final ViewHolderFile viewHolder = (ViewHolderFile) convertView.getTag();

                if (type == ITEM_TYPE_FILE_EXTERNAL) {
                    User user = findUserWithId(message.getFrom());
                    if (user != null) {
                        viewHolder.tvName.setText(user.getDisplayName());
                    } else {
                        viewHolder.tvName.setText(R.string.lbl_unknown_user);
                    }
                }

                Date date = message.getCreatedDate();
                if (date != null) {
                    String currentDayKey = DATE_FORMAT_DAY.format(date);

                    viewHolder.dateSeperator.setVisibility(currentDayKey.equals(dayBefore(position)) ? View.GONE : View.VISIBLE);

                    viewHolder.tvDay.setText(currentDayKey);

                    String currentDateKey = DATE_FORMAT_TIME.format(date);

                    viewHolder.tvDate.setText(currentDateKey);
                }

                // Issued on every bind. The callback writes name and size into the holder passed
                // here while it still shows this file, and leaves them unchanged on error. A
                // recycled holder drops those of its last file first.
                if (!message.getFile().getId().equals(viewHolder.fileId)) {
                    viewHolder.tvFileName.setText("");
                    viewHolder.tvFileSize.setText("");
                }
                viewHolder.fileId = message.getFile().getId();
                downloadFileInfo(message, viewHolder);

                // resize(100, 0) scales the image to 100 pixels wide and keeps its aspect ratio;
                // ic_file shows while it loads.
                if ("image".equals(message.getFile().getType())) {
                    String imageUrl = LoginManager.getInstance(getActivity()).getHost() +
                            "/api/native/files/" + message.getFile().getId() + "/content";

                    Picasso.get().load(imageUrl)
                            .resize(100, 0)
                            .placeholder(R.drawable.ic_file)
                            .into(viewHolder.ivFile);

                } else if ("pdf".equals(message.getFile().getType())) {
                    String ressourceUrl = LoginManager.getInstance(getActivity()).getHost() +
                            "/api/native/files/" + message.getFile().getId() + "/content";
                    // The pdf is downloaded again on every bind, to the same path the click
                    // handler gives to the preview.
                    File file = fileForId(message.getFile().getId());
                    if (file == null) {
                        return convertView;
                    }

                    String token = LoginManager.getInstance(getActivity()).getTokenID();
                    // The session token goes in the X-Auth header so the server accepts the file
                    // request.
                    Header[] headers = new Header[]{new BasicHeader("X-Auth", token)};

                    EvoRestClient.get(getActivity(), ressourceUrl, headers, null, new FileAsyncHttpResponseHandler(file) {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                            Log.e(TAG, "failed to download", throwable);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, File file) {
                            Bitmap bitmap = renderPDF(file);

                            // The thumbnail is applied only while the holder still shows this
                            // file. If the render fails, the icon already shown stays.
                            if (bitmap != null && message.getFile().getId().equals(viewHolder.fileId)) {
                                viewHolder.ivFile.setImageBitmap(bitmap);

                            }
                        }
                    });
                } else if ("video".equals(message.getFile().getType())) {
                    String ressourceUrl = LoginManager.getInstance(getActivity()).getHost() +
                            "/api/native/files/" + message.getFile().getId() + "/content";
                    File file = fileForId(message.getFile().getId());
                    if (file == null) {
                        return convertView;
                    }

                    String token = LoginManager.getInstance(getActivity()).getTokenID();
                    Header[] headers = new Header[]{new BasicHeader("X-Auth", token)};

                    EvoRestClient.get(getActivity(), ressourceUrl, headers, null, new FileAsyncHttpResponseHandler(file) {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                            Log.e(TAG, "failed to download", throwable);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, File file) {
                            // the file is only cached for playback, no thumbnail is shown
                        }
                    });
                } else if ("presentation".equals(message.getFile().getType())) {
                    // Each of these types gets a fixed icon tinted with mainColor, and any other
                    // type falls through to the unknown-file icon.
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_file_powerpoint);
                    drawable.setTint(mainColor);
                    viewHolder.ivFile.setImageDrawable(drawable);
                } else if ("document".equals(message.getFile().getType()) || "text".equals(message.getFile().getType())) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_file_document);
                    drawable.setTint(mainColor);
                    viewHolder.ivFile.setImageDrawable(drawable);
                } else if ("spreadsheet".equals(message.getFile().getType())) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_file_table);
                    drawable.setTint(mainColor);
                    viewHolder.ivFile.setImageDrawable(drawable);
                } else if ("archive".equals(message.getFile().getType()) || "apk".equals(message.getFile().getType())) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_file_zip);
                    drawable.setTint(mainColor);
                    viewHolder.ivFile.setImageDrawable(drawable);
                } else {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_file_unknown);
                    drawable.setTint(mainColor);
                    viewHolder.ivFile.setImageDrawable(drawable);
                }

                return convertView;
            }

            // Not reached, because getItemViewType only returns the four kinds handled above.
            return null;
        }


        private Bitmap renderPDF(File file) {

            // The thumbnail is a fixed 200 by 300 pixels. With no clip or transform, the first
            // page is scaled to fill the whole bitmap. A pdf with zero pages returns the blank
            // bitmap.
            Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
            PdfRenderer renderer = null;
            try {
                // The renderer takes ownership of the descriptor and closes it in
                // renderer.close(). If the renderer cannot be made, it is closed here.
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                try {
                    renderer = new PdfRenderer(descriptor);
                } finally {
                    if (renderer == null) {
                        descriptor.close();
                    }
                }

            } catch (IOException e) {
                Log.e(TAG, "exception occurred", e);
            }

            // A null renderer means the file could not be opened, so the caller receives null and
            // keeps the current icon.
            if (renderer == null) {
                return null;
            }

            int pageCount = renderer.getPageCount();
            if (pageCount > 0) {
                PdfRenderer.Page page = renderer.openPage(0);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
            }
            renderer.close();

            return bitmap;
        }

    }

    /**
     * Asks the file info service for the file's name and size. The text is written only while the
     * holder still shows this file, and the size is formatted by FileSizeUtils.
     */
    private void downloadFileInfo(final Chat.ChatMessage msg, final ViewHolderFile viewHolder) {

        new GetFileInfoService(getActivity()).getFileInfo(msg.getFile().getId(), new GetFileInfoService.GetFileInfoCallback() {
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
     * Downloads the file to the path fileForId gives for its id, replacing any existing content,
     * then opens an external viewer when launchViewer is true. The click handler passes true.
     */
    private void downloadFile(final Chat.ChatMessage msg, final boolean launchViewer) {

        String ressourceUrl = LoginManager.getInstance(getActivity()).getHost() +
                "/api/native/files/" + msg.getFile().getId() + "/content";
        final File file = fileForId(msg.getFile().getId());
        if (file == null) {
            return;
        }

        String token = LoginManager.getInstance(getActivity()).getTokenID();
        Header[] headers = new Header[]{new BasicHeader("X-Auth", token)};

        EvoRestClient.get(getActivity(), ressourceUrl, headers, null, new FileAsyncHttpResponseHandler(file, false) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                Log.e(TAG, "failed to download", throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if (launchViewer) {
                    launchExternalViewer(msg);
                }
            }
        });

    }

    /**
     * Opens the downloaded copy of a message's file in another app chosen by the user.
     */
    private void launchExternalViewer(Chat.ChatMessage msg) {

        File file = fileForId(msg.getFile().getId());
        if (file == null) {
            return;
        }

        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        } else {
            uri = FileProvider.getUriForFile(getActivity(), "net.selrezo.evocall.provider", file);
        }

        Intent fileintent = new Intent(Intent.ACTION_VIEW);

        if ("presentation".equals(msg.getFile().getType())) {
            fileintent.setDataAndType(uri, "application/vnd.ms-powerpoint");
        } else if ("document".equals(msg.getFile().getType())) {
            fileintent.setDataAndType(uri, "application/msword");
        } else if ("archive".equals(msg.getFile().getType())) {
            fileintent.setDataAndType(uri, "application/zip");
        } else if ("spreadsheet".equals(msg.getFile().getType())) {
            fileintent.setDataAndType(uri, "application/vnd.ms-excel");
        } else if ("text".equals(msg.getFile().getType())) {
            fileintent.setDataAndType(uri, "text/plain");
        } else if ("apk".equals(msg.getFile().getType())) {
            fileintent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            fileintent.setDataAndType(uri, "*/*");
        }

        fileintent.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity is started in a new task, so the viewer app opens separately from this
        // screen.
        fileintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The read grant lets the receiving app open the content URI for this one intent.
            fileintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        try {
            // If no activity can handle the request, the user sees a short toast instead of a
            // crash.
            startActivity(Intent.createChooser(fileintent, "Open file"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "No Application available to view the file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * tvName is nullable because its binding is optional, and it is null in the user's own message
     * layout.
     */
    public class ViewHolderMessage {
        @BindView(R.id.tv_name)
        @Nullable
        TextView tvName;

        @BindView(R.id.tv_date)
        TextView tvDate;

        @BindView(R.id.tv_message)
        TextView tvMessage;

        @BindView(R.id.date_seperator_line)
        LinearLayout dateSeperator;

        @BindView(R.id.tv_day)
        TextView tvDay;

        /**
         * Fills the fields from the row view; the holder then lives in the row's tag for reuse.
         */
        ViewHolderMessage(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Every bound field is required, so both file layouts must contain all seven ids, tv_name
     * included, even though only external rows set it.
     */
    public class ViewHolderFile {
        @BindView(R.id.tv_name)
        TextView tvName;

        @BindView(R.id.tv_date)
        TextView tvDate;

        @BindView(R.id.iv_file)
        ImageView ivFile;

        @BindView(R.id.date_seperator_line)
        LinearLayout dateSeperator;

        @BindView(R.id.tv_day)
        TextView tvDay;

        @BindView(R.id.tv_file_name)
        TextView tvFileName;

        @BindView(R.id.tv_file_size)
        TextView tvFileSize;

        /**
         * The id of the file the row shows now. Answers for other files, requested before the
         * holder was recycled, are dropped.
         */
        String fileId;

        ViewHolderFile(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
