/*
 * Shows an ordered song queue in a RecyclerView. The row of the current song swaps its cover for a
 * MusicPlayNow indicator that reflects whether playback is running. songs is the only data list:
 * addSong, removeSong, moveSong and setSongs change it and send the matching notification, while
 * setCurrentSong and setPlaying rebind only the affected rows. Songs are found with equals through
 * indexOf, and isValidPosition rejects its -1 result. Each holder starts a drag through
 * dragStartListener when its handle is touched, and changes its background while it is swiped or
 * dragged.
 */
package app.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.ralroza.musicplayer.MainApplication;
import com.ralroza.musicplayer.R;
import com.ralroza.musicplayer.model.Song;
import com.ralroza.musicplayer.widget.MusicPlayNow;

import app.glide.api.GlideApp;
import app.music.callback.ItemChangeListener;
import app.music.callback.ItemClickListener;
import app.music.callback.ItemLongClickListener;
import app.music.callback.SwipeDragCallback;
import app.core.util.MusicUtils;

import java.util.ArrayList;
import java.util.List;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {
  public final List<Song> songs = new ArrayList<>();
  /**
   * -1 marks the theme background as not yet resolved.
   */
  public int themeBackgroundRes = -1;

  public ItemClickListener<Song> itemClickListener;
  public ItemLongClickListener<Song> itemLongClickListener;
  public ItemChangeListener<Song> moreClickListener;
  public SwipeDragCallback.ViewHolderSelectListener dragStartListener;

  /**
   * Song whose row shows the play-now indicator instead of its cover. It may be null or absent
   * from songs.
   */
  public Song currentSong;
  /**
   * Passed to the current row's indicator on each bind.
   */
  public boolean playing;

  // Resolved lazily and cached
  public final int resolveThemeBackgroundRes() {
    if (themeBackgroundRes == -1) {
      themeBackgroundRes = MusicUtils.getThemeBackgroundRes(MainApplication.getAppContext());
    }
    return themeBackgroundRes;
  }

  public Song getSong(int position) {
    return songs.get(position);
  }

  public List<Song> getSongs() {
    // Returns the adapter's own list, so callers that change it must notify the adapter
    // themselves.
    return songs;
  }

  /**
   * Returns -1 when currentSong is not found in songs.
   */
  public int getCurrentIndex() {
    return indexOf(currentSong);
  }

  @Override
  public int getItemCount() {
    return songs.size();
  }

  public boolean isValidPosition(int position) {
    // Accepts 0 to count - 1: with 3 songs, 2 passes while 3 and -1 fail.
    return position >= 0 && position <= getItemCount() - 1;
  }

  public boolean isEmpty() {
    return getItemCount() == 0;
  }

  private void notifyItemClicked(Song song, View view) {
    if (itemClickListener != null) {
      itemClickListener.onItemClick(view, song);
    }
  }

  private boolean notifyItemLongClicked(Song song, View view) {
    // Without a listener this returns false, so the long press is not consumed.
    return itemLongClickListener != null && itemLongClickListener.onItemLongClick(view, song);
  }

  private void notifyMoreClicked(Song song, View view) {
    if (moreClickListener != null) {
      moreClickListener.onItemChange(view, song);
    }
  }

  @Override
  public void onBindViewHolder(@NonNull SongViewHolder holder, int position) {
    Song song = getSong(position);
    // Only the row equal to currentSong shows the indicator. Both branches set both visibilities
    // because holders are recycled between rows.
    if (currentSong != null && currentSong.equals(song)) {
      holder.artView.setVisibility(View.GONE);
      holder.playNowView.setVisibility(View.VISIBLE);
      holder.playNowView.setPlaying(playing);
    } else {
      holder.playNowView.setVisibility(View.GONE);
      holder.artView.setVisibility(View.VISIBLE);
      // CenterCrop runs before RoundedCorners, so the corners are cut on the cropped image. The
      // radius comes from the album_cover_corners dimension.
      GlideApp.with(MainApplication.getAppContext())
          .load(song.getUri())
          .transform(new MultiTransformation<>(new CenterCrop(),
              new RoundedCorners(
                  MainApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.album_cover_corners)
              )
          ))
          .placeholder(R.drawable.default_song_cover_rounded)
          .error(R.drawable.default_song_cover_rounded)
          .into(holder.artView);
    }

    holder.titleView.setText(song.getTitle());
    // Duration and artist share one line: the formatted duration, then " - ", then the artist.
    holder.artistView.setText(
        MusicUtils.formatDuration(song.getDuration()) + " - " + song.getArtist());

    // Each lambda captures the song from this bind, so a recycled holder reports the song it was
    // last bound to.
    holder.itemView.setOnClickListener(view -> notifyItemClicked(song, view));
    holder.itemView.setOnLongClickListener(view -> notifyItemLongClicked(song, view));
    holder.moreIcon.setOnClickListener(view -> notifyMoreClicked(song, view));
  }

  @NonNull
  @Override
  public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return new SongViewHolder(
        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playing_song, parent, false));
  }

  public int indexOf(Song song) {
    // Linear scan by equals; the first match wins.
    for (int i = 0; i < getItemCount(); i++) {
      if (getSong(i).equals(song)) {
        return i;
      }
    }
    return -1;
  }

  public void addSong(Song song) {
    // Songs equal to one already present are skipped. A new song is appended and only its row is
    // inserted.
    if (indexOf(song) == -1) {
      songs.add(song);
      notifyItemInserted(getItemCount() - 1);
    }
  }

  public void removeSong(Song song) {
    int index = indexOf(song);
    // A song that is not in the list gives -1, and nothing changes.
    if (isValidPosition(index)) {
      songs.remove(index);
      notifyItemRemoved(index);
    }
  }

  public void setDragStartListener(SwipeDragCallback.ViewHolderSelectListener listener) {
    dragStartListener = listener;
  }

  public void setOnItemClickListener(ItemClickListener<Song> listener) {
    itemClickListener = listener;
  }

  public void setOnItemLongClickListener(ItemLongClickListener<Song> listener) {
    itemLongClickListener = listener;
  }

  public void setOnMoreClickListener(ItemChangeListener<Song> listener) {
    moreClickListener = listener;
  }

  public void setPlaying(boolean isPlaying) {
    playing = isPlaying;
    // Only the current row rebinds, which passes the new state to its indicator.
    int index = indexOf(currentSong);
    if (isValidPosition(index)) {
      notifyItemChanged(index);
    }
  }

  public void setSongs(List<Song> songs) {
    this.songs.clear();
    this.songs.addAll(songs);
    // Rebinds everything because the new list may differ at any position.
    notifyDataSetChanged();
  }

  public void moveSong(int fromPosition, int toPosition) {
    MusicUtils.moveItem(songs, fromPosition, toPosition);
    // Tells RecyclerView to move the row from fromPosition to toPosition after MusicUtils.moveItem
    // reorders songs.
    notifyItemMoved(fromPosition, toPosition);
  }

  public void setCurrentSong(Song song) {
    // The old index is read before currentSong changes, so both rows can rebind: the old row gets
    // its cover back and the new row shows the indicator. When the indexes match, as when both
    // songs are absent (-1 and -1) or the same song is set again, nothing is notified.
    int oldIndex = indexOf(currentSong);
    currentSong = song;
    int newIndex = indexOf(song);
    if (oldIndex != newIndex) {
      if (isValidPosition(oldIndex)) {
        notifyItemChanged(oldIndex);
      }
      if (isValidPosition(newIndex)) {
        notifyItemChanged(newIndex);
      }
    }
  }

  /**
   * Non-static so it can reach dragStartListener and resolveThemeBackgroundRes().
   */
  public class SongViewHolder extends RecyclerView.ViewHolder implements SwipeDragCallback.SwipeDragStateListener {
    public ImageView artView;
    public TextView titleView;
    public TextView artistView;
    public ImageView moreIcon;
    public MusicPlayNow playNowView;
    public ImageView dragHandle;

    public SongViewHolder(View view) {
      super(view);
      artView = view.findViewById(R.id.iv_song_art);
      titleView = view.findViewById(R.id.tv_song_title);
      artistView = view.findViewById(R.id.tv_song_artist_and_duration);
      moreIcon = view.findViewById(R.id.iv_more_icon);
      playNowView = view.findViewById(R.id.music_play_now);
      dragHandle = view.findViewById(R.id.iv_drag_handle);
      // Touching the handle starts a drag at once, without waiting for a long press.
      dragHandle.setOnTouchListener((view1, event) -> onDragTouch(view1, event));
    }

    private boolean onDragTouch(View view, MotionEvent event) {
      // Only the initial touch down starts the drag and is consumed; later events of the gesture
      // return false.
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        dragStartListener.onViewHolderSelected(this);
        return true;
      }
      return false;
    }

    /**
     * Swipe end and drag end use the theme background resource. Swipe start and drag start use a
     * fixed colour.
     */
    @Override
    public void onSwipeEnd() {
      itemView.setBackgroundResource(resolveThemeBackgroundRes());
    }

    @Override
    public void onSwipeStart() {
      itemView.setBackgroundColor(Color.LTGRAY);
    }

    @Override
    public void onDragStart() {
      itemView.setBackgroundColor(Color.LTGRAY);
    }

    @Override
    public void onDragEnd() {
      itemView.setBackgroundResource(resolveThemeBackgroundRes());
    }
  }
}
