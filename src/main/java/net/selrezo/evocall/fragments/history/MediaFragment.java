/*
 * Shows a session's video recordings and image files together in one grid, or a no-media text when
 * there are none. newInstance stores the SessionHistory as JSON in the arguments; each onResume
 * parses it back, merges recordings then files into one list and installs a new MediaAdapter over
 * it. The adapter tells the two element kinds apart by runtime type, inflates a separate item
 * layout and holder for each, and opens a playback or preview activity on tap. The views come from
 * the ButterKnife binding in onCreateView, which must run before onResume uses them.
 */
package net.selrezo.evocall.fragments.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.selrezo.evocall.ImagePreviewActivity;
import net.selrezo.evocall.R;
import net.selrezo.evocall.VideoPlaybackActivity;
import net.selrezo.evocall.fragments.BaseFragment;
import net.selrezo.evocall.model.SessionHistory;
import net.selrezo.evocall.prefs.LoginManager;

public class MediaFragment extends BaseFragment {

    private static final String TAG = MediaFragment.class.getSimpleName();

    private static final String PARAM_SESSION_HISTORY = "session_history_param";

    @BindView(R.id.gridview)
    GridView gridView;

    @BindView(R.id.tv_no_media)
    TextView tvNoMedia;

    private List<SessionHistory.FileItem> mFiles;

    private List<SessionHistory.SessionRecording> mRecordings;

    /**
     * Recordings first, then files; the adapter reads positions straight from this list, so it
     * must be filled before the adapter is set.
     */
    List<Object> mRecordingAndImages;

    private MediaAdapter mAdapter;

    public MediaFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_media, container, false);
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void setColors() {
    }

    @Override
    public void onResume() {
        super.onResume();

        initGridView();
    }

    /**
     * create helper method.
     *
     * @param sessionHistory of session
     * @return new fragment
     */
    public static MediaFragment newInstance(SessionHistory sessionHistory) {
        MediaFragment fragment = new MediaFragment();
        Bundle b = new Bundle();
        // Stored as a JSON string in the arguments, which the fragment keeps across recreation;
        // initGridView parses it back with the same Gson mapping.
        b.putString(PARAM_SESSION_HISTORY, new Gson().toJson(sessionHistory));
        fragment.setArguments(b);
        return fragment;
    }

    private void initGridView() {
        tvNoMedia.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);

        // Parsed afresh on every resume, so each visit rebuilds the list from the arguments rather
        // than reusing earlier state.
        SessionHistory sessionHistory = new Gson().fromJson(getArguments().getString(PARAM_SESSION_HISTORY), SessionHistory.class);
        mRecordings = sessionHistory.getRecordings();

        mFiles = sessionHistory.getFiles();

        // A new list on each call; with 2 recordings and 3 files it holds 5 elements, positions 0
        // to 1 recordings and 2 to 4 files. Both getters must return non-null lists, since addAll
        // throws on null.
        mRecordingAndImages = new ArrayList<>();
        mRecordingAndImages.addAll(mRecordings);
        mRecordingAndImages.addAll(mFiles);

        if (mRecordingAndImages != null && mRecordingAndImages.size() > 0) {

            tvNoMedia.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            // A fresh adapter replaces any earlier one from a previous resume.
            mAdapter = new MediaAdapter();
            gridView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                }
            });
        }
    }

    public class MediaAdapter extends BaseAdapter {
        // Constants
        private static final int ITEM_TYPE_RECORDING = 0;
        private static final int ITEM_TYPE_IMAGE = 1;

        @Override
        public int getCount() {
            return mRecordingAndImages.size();
        }

        @Override
        public Object getItem(int i) {
            return mRecordingAndImages.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the number of distinct values getItemViewType returns for list elements,
            // so the grid recycles each layout only into its own kind.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Object item = mRecordingAndImages.get(position);

            // Stays -1 for an element of any other class; getView then binds nothing and returns
            // the passed view unchanged.
            int viewType = -1;
            if (item instanceof SessionHistory.SessionRecording) {
                viewType = ITEM_TYPE_RECORDING;
            } else if (item instanceof SessionHistory.FileItem) {
                viewType = ITEM_TYPE_IMAGE;
            }

            return viewType;
        }

        @Override
        public View getView(int position, View child, ViewGroup parent) {
            ViewHolderMedia holderMedia;
            ViewHolderMediaImage mediaImage;

            // The grid only hands back a recycled view of the same type, so the tag cast below
            // matches the layout being reused.
            int type = getItemViewType(position);

            final Object recordingOrImage = mRecordingAndImages.get(position);

            if (type == ITEM_TYPE_RECORDING) {
                SessionHistory.SessionRecording recording = (SessionHistory.SessionRecording) recordingOrImage;

                // First use of this slot: inflate item_media and keep the holder in the view's
                // tag, so later calls skip the lookups.
                if (child == null) {
                    child = getLayoutInflater().inflate(R.layout.item_media, parent, false);
                    holderMedia = new ViewHolderMedia(child);
                    child.setTag(holderMedia);
                } else {
                    holderMedia = (ViewHolderMedia) child.getTag();
                }

                // Set on every bind, not only on inflation, because a recycled view must open the
                // recording now at this position.
                holderMedia.ivMedia.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), VideoPlaybackActivity.class);
                        // The stream address is a fixed prefix plus the recording's filename.
                        intent.putExtra("video_url_param", "https://media.streaming.example/stream/webm/" +  recording.getFilename());

                        startActivity(intent);
                    }
                });
            } else if (type == ITEM_TYPE_IMAGE) {
                final SessionHistory.FileItem file = (SessionHistory.FileItem) recordingOrImage;

                if (child == null) {
                    child = getLayoutInflater().inflate(R.layout.item_media_image, parent, false);
                    mediaImage = new ViewHolderMediaImage(child);
                    child.setTag(mediaImage);
                } else {
                    mediaImage = (ViewHolderMediaImage) child.getTag();
                }

                // The image address is the stored host plus the file's id under the files API
                // path.
                String imageUrl = LoginManager.getInstance(getActivity()).getHost() + "/api/native/files/" + file.getId() + "/content";

                // Width 140 px with height 0 lets Picasso scale the height to keep the aspect
                // ratio; the placeholder shows until the load completes, and loading into a
                // recycled ImageView cancels its earlier request.
                Picasso.get()
                        .load(imageUrl)
                        .placeholder(R.drawable.ic_image)
                        .resize(140, 0)
                        .into(mediaImage.ivMediaImage);

                mediaImage.ivMediaImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Recomputed at tap time from the current host rather than reusing the
                        // bind-time string.
                        String imageUrl = LoginManager.getInstance(getActivity()).getHost() + "/api/native/files/" + file.getId() + "/content";

                        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
                        intent.putExtra("image_url_param", imageUrl);

                        startActivity(intent);
                    }
                });
            }

            return child;
        }
    }

    /**
     * Holds the thumbnail view of a recording item; ButterKnife fills ivMedia from the item view
     * in the constructor.
     */
    public class ViewHolderMedia {
        @BindView(R.id.iv_media)
        AppCompatImageView ivMedia;

        public ViewHolderMedia(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Holds the image view of a file item, filled by ButterKnife from the inflated
     * item_media_image view.
     */
    public class ViewHolderMediaImage {
        @BindView(R.id.iv_media_image)
        ImageView ivMediaImage;

        public ViewHolderMediaImage(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
