/*
 * Backs a RecyclerView of Audio entries that follow any number of header views, and binds each
 * entry's name, play progress and download state into an AudioViewHolder. mList keeps the display
 * order. mAudioMap indexes the same entries by id and rejects duplicates. mHolderMap records which
 * holder shows each id, so that updateAudioById can refresh one row in place. The mode passed to
 * each holder on bind switches the row controls. In order mode, a holder's drag request reaches
 * the ItemTouchHelper through onStartDrag, and each move calls swapItem.
 */
package net.brarerio.ghostworld.view.recyclerView;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;

import net.brarerio.ghostworld.R;
import net.brarerio.ghostworld.data.Audio;
import net.brarerio.ghostworld.view.drawable.SolidCircle;
import net.brarerio.ghostworld.view.drawable.StrokeCircle;

public class AudioRvAdapter extends RecyclerView.Adapter<AudioViewHolder> implements AudioViewHolder.DragCallback {
    public static final int MODE_SIMPLE = 0;
    public static final int MODE_MENU = 1;
    public static final int MODE_ORDER = 2;
    /**
     * Filled in onBindViewHolder and cleared in onViewRecycled, mapping each audio id to the
     * holder last bound to it.
     */
    private SparseArray<AudioViewHolder> mHolderMap;
    /**
     * Holds the same entries as mList, keyed by id; both addAudio overloads use it to skip ids
     * already present.
     */
    private SparseArray<Audio> mAudioMap;
    private ItemTouchHelper mItemTouchHelper;
    private ArrayList<View> mHeaderViews;
    private ArrayList<Audio> mList;
    /**
     * One instance shared by every item holder, so that opening one row's swipe menu closes the
     * previously recorded one.
     */
    private AudioViewHolder.CurrentMenu mCurrentMenu;
    private int mMode;
    private boolean isEnable;
    private int mPlayingAudio = -1;
    private View.OnClickListener mClickListener;

    public AudioRvAdapter(RecyclerView rv) {
        super();


        mHeaderViews = new ArrayList<>();
        mMode = MODE_SIMPLE;
        isEnable = true;
        mList = new ArrayList<>();
        mCurrentMenu = new AudioViewHolder.CurrentMenu();
        mItemTouchHelper = new ItemTouchHelper(new TouchCallback());
        // Drag handling is attached at construction, so the adapter must be built with the
        // RecyclerView it serves.
        mItemTouchHelper.attachToRecyclerView(rv);
        mHolderMap = new SparseArray<>();
        mAudioMap = new SparseArray<>();

    }

    public void setClickListener(View.OnClickListener l) {
        this.mClickListener = l;
    }

    public void setMode(int mode) {
        if (mode != mMode) {
            mMode = mode;
            // Rebinds every row so that each holder picks up the new mode; passing the current
            // mode skips the refresh.
            notifyDataSetChanged();
        }
    }

    public int getMode() {
        return mMode;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
        notifyDataSetChanged();
    }

    public boolean isEnable() {
        return isEnable;
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AudioViewHolder holder;
        // Negative view types are headers: -1 maps to mHeaderViews index 0, -2 to index 1, and so
        // on, matching getItemViewType.
        if (viewType < 0) {
            holder = new AudioViewHolder(mHeaderViews.get(-1 - viewType));
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio_order, parent, false);
            holder = new AudioViewHolder(view, mCurrentMenu);
            holder.mMenu.setOnClickListener(mClickListener);
            holder.mDownloadView.setOnClickListener(mClickListener);
            holder.mDeleteButton.setOnClickListener(mClickListener);
            holder.mContent.setOnClickListener(mClickListener);
            // Content clicks come from the holder's touch handling calling performClick, not from
            // the view's own click detection.
            holder.mContent.setClickable(false);
            holder.itemView.setOnTouchListener(holder);
            holder.setDragCallback(this);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(AudioViewHolder holder, int position) {
        if (position >= mHeaderViews.size()) {
            Audio item = mList.get(position - mHeaderViews.size());
            holder.setMode(overrideModeForItem(item));
            mHolderMap.put(item.id, holder);
            holder.mNameView.setText(item.name);//set data

            SolidCircle c = (SolidCircle) holder.mPlayProgressView.getDrawable();
            // item.played times 10000 becomes the drawable level, so 0.5 gives 5000, a half disc.
            c.setLevel((int) (item.played * 10000.0));
            c.invalidateSelf();

            View head = holder.mHeadView;
            // Visibility changes only when it differs from whether this entry is the playing one,
            // which avoids needless view updates.
            if ((head.getVisibility() == View.VISIBLE) ^ item.id == mPlayingAudio) {
                head.setVisibility(item.id == mPlayingAudio ? View.VISIBLE : View.INVISIBLE);
            }

            // Uses the same change-only pattern for the enabled state of the row and its download
            // button.
            if (holder.itemView.isEnabled() ^ isEnable) {
                holder.itemView.setEnabled(isEnable);
                holder.mDownloadView.setEnabled(isEnable);
            }
            // The tags let the shared click listener and onViewRecycled recover the entry from a
            // clicked or recycled view.
            holder.mContent.setTag(item);
            holder.mDeleteButton.setTag(item);
            holder.mMenu.setTag(item);
            bindDownload(item, holder);
        }
    }

    /**
     * Chooses the download controls. A download in progress (size unknown, or fewer bytes than the
     * size) shows the pause icon and the progress ring. A finished download hides both. Any other
     * state shows the download icon without a ring.
     */
    protected void bindDownload(Audio item, AudioViewHolder holder) {
        if (item.state == Audio.STATE_DOWNLOAD) {
            if (item.size <= 0 || item.download < item.size) {
                holder.mDownloadView.setVisibility(View.VISIBLE);
                holder.mDownloadView.setImageResource(R.drawable.icon_pause);
                holder.mDownloadProgressView.setVisibility(View.VISIBLE);
                StrokeCircle sc = ((StrokeCircle) holder.mDownloadProgressView.getBackground());
                if (item.size > 0) {
                    // 300 of 1200 bytes gives level 2500, a quarter ring; an unknown size shows an
                    // empty ring.
                    sc.setLevel((int) (item.download * 10000d / item.size));
                } else {
                    sc.setLevel(0);
                }
                sc.invalidateSelf();
            } else {
                holder.mDownloadView.setVisibility(View.INVISIBLE);
                holder.mDownloadProgressView.setVisibility(View.INVISIBLE);
            }

        } else {
            holder.mDownloadView.setVisibility(View.VISIBLE);
            holder.mDownloadView.setImageResource(R.drawable.icon_download);
            holder.mDownloadProgressView.setVisibility(View.INVISIBLE);
        }
        holder.mDownloadView.setTag(item);
    }

    @Override
    public void onViewRecycled(AudioViewHolder holder) {
        super.onViewRecycled(holder);
        // Header holders have no content view, so only item holders reset their swipe menu and
        // drop their id mapping.
        if (holder.mContent != null) {
            holder.setMenuVisible(false);
            Audio a = (Audio) (holder.mContent.getTag());
            mHolderMap.remove(a.id);
        }
    }

    /**
     * Hook that lets a subclass give a single entry a different mode; by default every entry uses
     * the adapter's mode.
     */
    protected int overrideModeForItem(Audio audio) {
        return mMode;
    }

    @Override
    public int getItemViewType(int position) {
        int headSize = mHeaderViews.size();
        // With two headers, positions 0 and 1 give -1 and -2, and every later position gives 0.
        return position >= headSize ? 0 : (-position - 1);
    }

    @Override
    public int getItemCount() {
        return mList.size() + mHeaderViews.size();
    }

    @Override
    public long getItemId(int position) {
        return position < mHeaderViews.size() ? (-position - 1) : mList.get(position - mHeaderViews.size()).id;
    }

    public void clearAudios() {
        mList.clear();
        mAudioMap.clear();
    }

    public void clearHeaders() {
        mHeaderViews.clear();
    }

    public ArrayList<Audio> getAudioList() {
        return mList;
    }

    public void addAudio(int index, Audio audio) {
        // Duplicate ids are ignored, which keeps mList and mAudioMap in step; the view is not
        // notified here.
        if (mAudioMap.get(audio.id) == null) {
            mList.add(index, audio);
            mAudioMap.put(audio.id, audio);
        }
    }

    public void addAudio(Audio audio) {
        if (mAudioMap.get(audio.id) == null) {
            mList.add(audio);
            mAudioMap.put(audio.id, audio);
        }
    }

    public void deleteAudio(Audio audio) {
        int index = mList.indexOf(audio);
        if (index != -1) {
            mList.remove(index);
            mAudioMap.remove(audio.id);
            // The header count is added because RecyclerView positions include the headers.
            notifyItemRemoved(getHeaderViewCount() + index);
        }
    }

    public Audio getAudioById(int id) {
        return mAudioMap.get(id);
    }

    public Audio getAudio(int index) {
        return mList.get(index);
    }

    /**
     * Rebinds the mode and download state of one row without a full refresh; nothing happens if
     * the id is unknown or no holder is bound to it.
     */
    public void updateAudioById(int id) {
        AudioViewHolder holder = mHolderMap.get(id);
        Audio audio = mAudioMap.get(id);
        if (holder != null && audio != null) {
            holder.setMode(overrideModeForItem(audio));
            bindDownload(audio, holder);
        }
    }

    public void addHeaderView(View header) {
        mHeaderViews.add(header);
    }

    public int getHeaderViewCount() {
        return mHeaderViews.size();
    }

    public int getAudioCount() {
        return mList.size();
    }

    @Override
    public void onStartDrag(AudioViewHolder holder) {
        mItemTouchHelper.startDrag(holder);
    }

    public void swapItem(int from, int to) {
        int headSize = mHeaderViews.size();
        // Incoming positions include the headers, so the header count is subtracted before
        // swapping in mList.
        Collections.swap(mList, from - headSize, to - headSize);
        notifyItemMoved(from, to);
    }

    public void setPlayingAudio(int id) {
        mPlayingAudio = id;
    }

    class TouchCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder) {
            // Allows vertical drag only, with no swipe directions, so onSwiped is never reached.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Drags start only through onStartDrag, when a holder in order mode sees a touch on
            // its order bar.
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            //Notify the adapter of the move
            swapItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        }

        @Override
        public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
            // Only item rows are drop targets, so headers keep their positions and swapItem's
            // index arithmetic never goes negative.
            return target.getItemViewType() == 0;
        }

        @Override
        public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
            // Passing five times the elapsed time makes edge auto-scroll reach full speed sooner.
            return super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll * 5);
        }
    }
}
