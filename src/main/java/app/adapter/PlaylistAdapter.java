/*
 * Shows a searchable list of playlists in a RecyclerView, with favorites sorted ahead of the rest.
 * Each row shows covers taken from its songs, a highlighted name, a song count, a more icon and a
 * play-now icon. allPlaylists holds every known playlist and playlists holds the visible ones.
 * setPlaylists, addPlaylist, removePlaylist and updatePlaylist change both, while filter and
 * clearFilter rebuild the visible list from allPlaylists. The SortedList callback turns each
 * change into RecyclerView notifications, and updates match playlists by getId.
 * updateFavoritePlaylist edits the favorite's song list and then passes it through updatePlaylist
 * so that its row rebinds when visible.
 */
package app.adapter;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.ralroza.musicplayer.MainApplication;
import com.ralroza.musicplayer.R;
import com.ralroza.musicplayer.model.Playlist;
import com.ralroza.musicplayer.model.Song;

import app.glide.api.GlideApp;
import app.music.callback.ItemChangeListener;
import app.music.callback.ItemClickListener;
import app.music.callback.ItemLongClickListener;
import app.music.callback.ItemSelectListener;
import app.core.util.MusicUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {
  /**
   * Changes to this list reach the adapter only through this callback, so callers must not notify
   * separately. Non-favorites are ordered by Playlist.compareTo.
   */
  public final SortedList<Playlist> playlists = new SortedList<>(Playlist.class, new SortedList.Callback<Playlist>() {
    // The favorite playlist always sorts first
    @Override
    public int compare(Playlist o1, Playlist o2) {
      if (o1.isFavorite()) {
        return -1;
      } else if (o2.isFavorite()) {
        return 1;
      } else {
        return o1.compareTo(o2);
      }
    }

    @Override
    public void onChanged(int position, int count) {
      notifyItemRangeChanged(position, count);
    }

    @Override
    public boolean areContentsTheSame(Playlist oldItem, Playlist newItem) {
      return oldItem.equals(newItem);
    }

    @Override
    public boolean areItemsTheSame(Playlist item1, Playlist item2) {
      // Identity is the id, so a new object with the same id counts as the same row and is redrawn
      // when equals reports a difference.
      return item1.getId() == item2.getId();
    }

    @Override
    public void onInserted(int position, int count) {
      notifyItemRangeInserted(position, count);
    }

    @Override
    public void onRemoved(int position, int count) {
      notifyItemRangeRemoved(position, count);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
      notifyItemMoved(fromPosition, toPosition);
    }
  });

  /**
   * Unfiltered set in insertion order. updatePlaylist moves an updated entry to its end.
   */
  public final List<Playlist> allPlaylists = new ArrayList<>();
  public ItemClickListener<Playlist> itemClickListener;
  public ItemLongClickListener<Playlist> itemLongClickListener;
  /**
   * Called from the more icon, which onBindViewHolder hides on favorite rows.
   */
  public ItemChangeListener<Playlist> moreClickListener;
  public ItemSelectListener<Playlist> playNowClickListener;
  public TextAppearanceSpan highlightSpan;
  public String searchQuery;

  /**
   * A null argument is ignored. A known playlist with the same id is updated in place, and stays
   * hidden if the filter hides it; otherwise the playlist is added to both lists.
   */
  public void addPlaylist(Playlist playlist) {
    if (playlist == null) {
      return;
    }

    // updatePlaylist runs first and may already have replaced an entry in allPlaylists. contains
    // then uses equals, so an equal playlist is not added a second time.
    if (!updatePlaylist(playlist) && !allPlaylists.contains(playlist)) {
      playlists.add(playlist);
      allPlaylists.add(playlist);
    }
  }

  /**
   * Filter playlist by name
   *
   * @param query keyword for search
   */
  public void filter(String query) {
    searchQuery = query;
    playlists.beginBatchedUpdates();
    playlists.clear();
    // Matching upper-cases both sides, so it ignores case. An empty or null query shows no
    // playlists until clearFilter is called.
    if (!TextUtils.isEmpty(query)) {
      for (Playlist playlist : allPlaylists) {
        if (playlist.getName().toUpperCase().contains(query.toUpperCase())) {
          playlists.add(playlist);
        }
      }
    }
    playlists.endBatchedUpdates();
  }

  public final TextAppearanceSpan getHighlightSpan() {
    if (highlightSpan == null) {
      // A single empty state set matches every view state, so the accent colour always applies.
      ColorStateList colorStateList = new ColorStateList(
          new int[][]{new int[0]}, new int[]{MusicUtils.getAccentColor(MainApplication.getAppContext())});
      // Size -1 keeps the text's own size, so only weight and colour change.
      highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, colorStateList, null);
    }
    return highlightSpan;
  }

  public Playlist getPlaylist(int position) {
    return playlists.get(position);
  }

  public final Spannable highlightText(String text) {
    Spannable string = new SpannableString(TextUtils.isEmpty(text) ? "" : text);
    if (!TextUtils.isEmpty(searchQuery)) {
      // Compared char by char, so the index stays valid in text even where an upper-case
      // form is longer, as "ß" is.
      int index = text.length() - searchQuery.length();
      while (index >= 0 && !text.regionMatches(true, index, searchQuery, 0, searchQuery.length())) index--;
      // Because the scan runs backwards, the last match is highlighted: "Mix mix" with query "MIX"
      // starts at 7 - 3 = 4, matches there, and gets a span from 4 up to 7.
      if (index >= 0) {
        string.setSpan(getHighlightSpan(), index, index + searchQuery.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    return string;
  }

  /**
   * Whether this adapter contains no playlists.
   */
  public boolean isEmpty() {
    return getItemCount() == 0;
  }

  @Override
  public int getItemCount() {
    return playlists.size();
  }

  public final void loadCover(ImageView imageView, Uri uri) {
    // Glide shows default_song_cover while loading and if loading fails.
    GlideApp.with(MainApplication.getAppContext())
        .load(uri)
        .centerCrop()
        .placeholder(R.drawable.default_song_cover)
        .error(R.drawable.default_song_cover)
        .into(imageView);
  }

  private void notifyItemClicked(Playlist playlist, View view) {
    if (itemClickListener != null) {
      itemClickListener.onItemClick(view, playlist);
    }
  }

  private boolean notifyItemLongClicked(Playlist playlist, View view) {
    // Without a listener this returns false, so the long press is not consumed.
    return itemLongClickListener != null && itemLongClickListener.onItemLongClick(view, playlist);
  }

  private void notifyMoreClicked(Playlist playlist, View view) {
    if (moreClickListener != null) {
      moreClickListener.onItemChange(view, playlist);
    }
  }

  private void notifyPlayNowClicked(Playlist playlist, View view) {
    if (playNowClickListener != null) {
      playNowClickListener.onItemSelect(view, playlist);
    }
  }

  @Override
  public void onBindViewHolder(@NonNull PlaylistViewHolder holder, int position) {
    Playlist playlist = getPlaylist(position);
    // One song fills all four tiles. With more songs, only the first two are used. An empty
    // playlist shows the default cover, replacing what a recycled row showed.
    if (playlist.getSongDetails().size() == 1) {
      // Song details are read again on every bind, so the covers and count follow in-place edits
      // made by updateFavoritePlaylist.
      Uri uri = playlist.getSongDetails().get(0).getUri();
      loadCover(holder.coverArt1, uri);
      loadCover(holder.coverArt2, uri);
      loadCover(holder.coverArt3, uri);
      loadCover(holder.coverArt4, uri);
    } else if (playlist.getSongDetails().size() > 1) {
      // Two covers are laid out diagonally
      Uri uri0 = playlist.getSongDetails().get(0).getUri();
      Uri uri1 = playlist.getSongDetails().get(1).getUri();
      // Tiles take the covers in the order 0, 1, 1, 0.
      loadCover(holder.coverArt1, uri0);
      loadCover(holder.coverArt2, uri1);
      loadCover(holder.coverArt3, uri1);
      loadCover(holder.coverArt4, uri0);
    } else {
      loadCover(holder.coverArt1, null);
      loadCover(holder.coverArt2, null);
      loadCover(holder.coverArt3, null);
      loadCover(holder.coverArt4, null);
    }

    holder.nameView.setText(highlightText(playlist.getName()));
    // The count is the number of song details. An empty playlist gives "0 " followed by the
    // one_song text, and 4 songs give "4 " followed by the n_songs text.
    holder.songCountView.setText(String.format(Locale.getDefault(), "%d %s",
        playlist.getSongDetails().size(),
        MainApplication.getAppContext().getString(
            playlist.getSongDetails().size() <= 1 ? R.string.one_song : R.string.n_songs)));

    // Favorite rows hide the more icon, so the listener set below cannot be triggered from them.
    holder.moreIcon.setVisibility(playlist.isFavorite() ? View.GONE : View.VISIBLE);

    // Each lambda captures the playlist from this bind, so a recycled holder reports the playlist
    // it was last bound to.
    holder.itemView.setOnClickListener(view -> notifyItemClicked(playlist, view));
    holder.itemView.setOnLongClickListener(view -> notifyItemLongClicked(playlist, view));
    holder.moreIcon.setOnClickListener(view -> notifyMoreClicked(playlist, view));
    holder.playNowIcon.setOnClickListener(view -> notifyPlayNowClicked(playlist, view));
  }

  @NonNull
  @Override
  public PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return new PlaylistViewHolder(
        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false));
  }

  /**
   * Clear the applied search query from this adapter.
   */
  public void clearFilter() {
    searchQuery = null;
    playlists.beginBatchedUpdates();
    playlists.clear();
    // Restores every playlist; the SortedList comparator re-establishes the order.
    playlists.addAll(allPlaylists);
    playlists.endBatchedUpdates();
  }

  public void removePlaylist(Playlist playlist) {
    // Both lists drop the playlist. The SortedList finds it through its callback, and allPlaylists
    // finds it with equals.
    playlists.remove(playlist);
    allPlaylists.remove(playlist);
  }

  public void setOnItemClickListener(ItemClickListener<Playlist> listener) {
    itemClickListener = listener;
  }

  public void setOnItemLongClickListener(ItemLongClickListener<Playlist> listener) {
    itemLongClickListener = listener;
  }

  public void setOnMoreClickListener(ItemChangeListener<Playlist> listener) {
    moreClickListener = listener;
  }

  public void setOnPlayNowClickListener(ItemSelectListener<Playlist> listener) {
    playNowClickListener = listener;
  }

  public void setPlaylists(List<Playlist> playlists) {
    this.playlists.beginBatchedUpdates();
    // The shown list becomes the full set even when a query is set, and searchQuery is kept, so
    // names still highlight it.
    this.playlists.clear();
    this.playlists.addAll(playlists);
    this.playlists.endBatchedUpdates();

    // The elements are copied into the adapter's own list, so later adds or removes on the
    // caller's list do not reach it.
    allPlaylists.clear();
    allPlaylists.addAll(playlists);
  }

  public final boolean updatePlaylist(Playlist playlist) {
    // Searches from the end and replaces only the first id match it meets, removing it and
    // appending the new object. The updated playlist therefore moves to the end of allPlaylists.
    for (int i = allPlaylists.size() - 1; i >= 0; i--) {
      if (allPlaylists.get(i).getId() == playlist.getId()) {
        allPlaylists.remove(i);
        allPlaylists.add(playlist);
        break;
      }
    }

    // Visible rows are scanned by position. updateItemAt swaps in the new object, and SortedList
    // moves it if its sort position changed, notifying the adapter either way. The method returns
    // true only for a visible playlist, so a playlist hidden by the filter returns false even
    // though allPlaylists was updated.
    for (int i = 0; i < getItemCount(); i++) {
      if (getPlaylist(i).getId() == playlist.getId()) {
        playlists.updateItemAt(i, playlist);
        return true;
      }
    }

    return false;
  }

  /**
   * This method is used for update Favorite playlist
   *
   * @param song    updated song
   * @param isLiked true to add the song to the favorite playlist, false to remove it
   */
  public void updateFavoritePlaylist(Song song, boolean isLiked) {
    // The favorite playlist is taken from allPlaylists, so a search that hides it or shows other
    // playlists first still patches the favorites; updatePlaylist() changes a row only if visible.
    for (Playlist playlist : allPlaylists) {
      if (!playlist.isFavorite()) {
        continue;
      }
      if (isLiked) {
        // The favorite's song list is edited in place. Removing a song relies on the song's
        // equals.
        playlist.getSongDetails().add(song);
      } else {
        playlist.getSongDetails().remove(song);
      }
      // Only the first favorite found is patched, and the return ends the loop. If its row is
      // visible and showed 2 songs, liking a song rebinds it to show "3 " and the n_songs text.
      updatePlaylist(playlist);
      return;
    }
  }

  /**
   * Looks up the row views once per inflated item_playlist layout, so binding does not search the
   * view tree again.
   */
  public static class PlaylistViewHolder extends RecyclerView.ViewHolder {
    public ImageView coverArt1;
    public ImageView coverArt2;
    public ImageView coverArt3;
    public ImageView coverArt4;
    public TextView nameView;
    public TextView songCountView;
    public ImageView moreIcon;
    public ImageView playNowIcon;

    public PlaylistViewHolder(View view) {
      super(view);
      coverArt1 = view.findViewById(R.id.iv_playlist_art_1);
      coverArt2 = view.findViewById(R.id.iv_playlist_art_2);
      coverArt3 = view.findViewById(R.id.iv_playlist_art_3);
      coverArt4 = view.findViewById(R.id.iv_playlist_art_4);
      nameView = view.findViewById(R.id.tv_playlist_name);
      songCountView = view.findViewById(R.id.tv_playlist_song_count);
      moreIcon = view.findViewById(R.id.iv_more_icon);
      playNowIcon = view.findViewById(R.id.iv_play_now);
    }
  }
}
