/*
 * Shows a searchable, sorted list of music folders in a RecyclerView, each row with a four-tile
 * cover grid, a name, a song count and a play-now icon. allFolders keeps every folder given to
 * setFolders, while filteredFolders holds what is shown. filter and clearFilter rebuild
 * filteredFolders from allFolders, and the SortedList callback turns each change into RecyclerView
 * notifications. searchQuery is set by filter and cleared by clearFilter, and rows read it again
 * when they bind to bold and tint the matched part of each name. Clicks, long clicks and play-now
 * taps go to listeners that may be left null.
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
import com.ralroza.musicplayer.model.Folder;

import app.glide.api.GlideApp;
import app.music.callback.ItemClickListener;
import app.music.callback.ItemLongClickListener;
import app.music.callback.ItemSelectListener;
import app.core.util.MusicUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
  /**
   * Kept ordered by Folder.compareTo. The callback forwards every insert, remove, move and change
   * to the adapter, so code that edits this list must not call notify methods itself. Folder
   * equality decides both whether two entries are the same row and whether a row must be redrawn.
   */
  public final SortedList<Folder> filteredFolders = new SortedList<>(Folder.class, new SortedList.Callback<Folder>() {
    @Override
    public int compare(Folder o1, Folder o2) {
      return o1.compareTo(o2);
    }

    @Override
    public void onChanged(int position, int count) {
      notifyItemRangeChanged(position, count);
    }

    @Override
    public boolean areContentsTheSame(Folder oldItem, Folder newItem) {
      return oldItem.equals(newItem);
    }

    @Override
    public boolean areItemsTheSame(Folder item1, Folder item2) {
      return item1.equals(item2);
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
   * Full unfiltered set and the source for filter and clearFilter; only setFolders replaces its
   * contents.
   */
  public final List<Folder> allFolders = new ArrayList<>();
  public ItemClickListener<Folder> itemClickListener;
  public ItemLongClickListener<Folder> itemLongClickListener;
  public ItemSelectListener<Folder> playNowClickListener;
  /**
   * Created on first use by getHighlightSpan and then reused for every highlighted title.
   */
  public TextAppearanceSpan highlightSpan;
  /**
   * Last query passed to filter, or null after clearFilter; highlightText reads it each time a row
   * binds.
   */
  public String searchQuery;

  /**
   * Filter folders by name
   *
   * @param query keyword for search
   */
  public void filter(String query) {
    searchQuery = query;
    // Batching merges the clear and every add into combined notifications instead of one per item.
    filteredFolders.beginBatchedUpdates();
    filteredFolders.clear();
    // An empty or null query adds nothing, so the list stays empty until clearFilter restores it.
    // Matching ignores case: query "jaz" keeps a folder named "Jazz" because "JAZZ" contains
    // "JAZ".
    if (!TextUtils.isEmpty(query)) {
      for (Folder folder : allFolders) {
        if (folder.getDisplayName().toUpperCase().contains(query.toUpperCase())) {
          filteredFolders.add(folder);
        }
      }
    }
    filteredFolders.endBatchedUpdates();
  }

  public final TextAppearanceSpan getHighlightSpan() {
    if (highlightSpan == null) {
      // A single empty state set matches every view state, so the accent colour applies in all
      // states.
      ColorStateList colorStateList = new ColorStateList(
          new int[][]{new int[0]}, new int[]{MusicUtils.getAccentColor(MainApplication.getAppContext())});
      // Size -1 keeps the text's own size, so the span changes only weight and colour.
      highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, colorStateList, null);
    }
    return highlightSpan;
  }

  public Folder getItem(int position) {
    return filteredFolders.get(position);
  }

  public final Spannable highlightText(String text) {
    // Null or empty text becomes an empty Spannable.
    Spannable string = new SpannableString(TextUtils.isEmpty(text) ? "" : text);
    if (!TextUtils.isEmpty(searchQuery)) {
      // Compared char by char, so the index stays valid in text even where an upper-case
      // form is longer, as "ß" is.
      int index = text.length() - searchQuery.length();
      while (index >= 0 && !text.regionMatches(true, index, searchQuery, 0, searchQuery.length())) index--;
      // The scan runs from the last possible start down to 0, so the last match wins: text "Rock
      // Rock" with query "rock" starts at index 5, matches there and gets a span from 5 up to 9.
      // An index of -1 means no match and no span.
      if (index >= 0) {
        string.setSpan(getHighlightSpan(), index, index + searchQuery.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    return string;
  }

  /**
   * Whether this adapter contains no song folders.
   */
  public boolean isEmpty() {
    return getItemCount() == 0;
  }

  @Override
  public int getItemCount() {
    return filteredFolders.size();
  }

  /**
   * Glide shows default_song_cover while loading and again if loading fails; centerCrop fills the
   * tile.
   */
  public final void loadCover(ImageView imageView, Uri uri) {
    GlideApp.with(MainApplication.getAppContext())
        .load(uri)
        .centerCrop()
        .placeholder(R.drawable.default_song_cover)
        .error(R.drawable.default_song_cover)
        .into(imageView);
  }

  private void notifyItemClicked(Folder folder, View view) {
    if (itemClickListener != null) {
      itemClickListener.onItemClick(view, folder);
    }
  }

  private boolean notifyItemLongClicked(Folder folder, View view) {
    // Without a listener this returns false, so the long press is not consumed.
    return itemLongClickListener != null && itemLongClickListener.onItemLongClick(view, folder);
  }

  private void notifyPlayNowClicked(Folder folder, View view) {
    if (playNowClickListener != null) {
      playNowClickListener.onItemSelect(view, folder);
    }
  }

  @Override
  public void onBindViewHolder(@NonNull FolderViewHolder holder, int position) {
    Folder folder = getItem(position);

    Uri[] uris = folder.getCoverUris();
    if (uris != null) {
      // Only one or two cover URIs fill the tiles: one URI is repeated in all four tiles, and two
      // are set in the order 0, 1, 1, 0.
      switch (uris.length) {
        case 1: {
          Uri uri = uris[0];
          loadCover(holder.coverArt1, uri);
          loadCover(holder.coverArt2, uri);
          loadCover(holder.coverArt3, uri);
          loadCover(holder.coverArt4, uri);
          break;
        }
        case 2: {
          // Two covers are laid out diagonally
          Uri uri0 = uris[0];
          Uri uri1 = uris[1];
          loadCover(holder.coverArt1, uri0);
          loadCover(holder.coverArt2, uri1);
          loadCover(holder.coverArt3, uri1);
          loadCover(holder.coverArt4, uri0);
          break;
        }
      }
    }

    holder.titleView.setText(highlightText(folder.getDisplayName()));
    // A count of 0 or 1 takes one_song and larger counts take n_songs, so a count of 5 gives "5 "
    // followed by the n_songs text. The number is formatted with the default locale.
    holder.songCountView.setText(String.format(Locale.getDefault(), "%d %s", folder.getCount(),
        MainApplication.getAppContext()
            .getString(folder.getCount() <= 1 ? R.string.one_song : R.string.n_songs)));

    // Each lambda captures the folder from this bind, so a recycled holder reports the folder it
    // was last bound to.
    holder.itemView.setOnClickListener(view -> notifyItemClicked(folder, view));
    holder.itemView.setOnLongClickListener(view -> notifyItemLongClicked(folder, view));
    // The play-now icon reports through playNowClickListener.
    holder.playNowIcon.setOnClickListener(view -> notifyPlayNowClicked(folder, view));
  }

  @NonNull
  @Override
  public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return new FolderViewHolder(
        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false));
  }

  /**
   * Clear the applied search query from this adapter.
   */
  public void clearFilter() {
    searchQuery = null;
    filteredFolders.beginBatchedUpdates();
    filteredFolders.clear();
    // Restores every folder. The SortedList sorts them, so the shown order does not depend on the
    // order in allFolders.
    filteredFolders.addAll(allFolders);
    filteredFolders.endBatchedUpdates();
  }

  public void setFolders(List<Folder> folders) {
    // The shown list is replaced with all folders even when a query is set, and searchQuery is
    // kept, so titles still highlight it.
    filteredFolders.beginBatchedUpdates();
    filteredFolders.clear();
    filteredFolders.addAll(folders);
    filteredFolders.endBatchedUpdates();

    // The elements are copied into the adapter's own list, so later adds or removes on the
    // caller's list do not reach it.
    allFolders.clear();
    allFolders.addAll(folders);
  }

  public void setOnItemClickListener(ItemClickListener<Folder> listener) {
    itemClickListener = listener;
  }

  public void setOnItemLongClickListener(ItemLongClickListener<Folder> listener) {
    itemLongClickListener = listener;
  }

  public void setOnPlayNowClickListener(ItemSelectListener<Folder> listener) {
    playNowClickListener = listener;
  }

  /**
   * Looks up the row views once per inflated item_folder layout, so binding does not search the
   * view tree again.
   */
  public static class FolderViewHolder extends RecyclerView.ViewHolder {
    public ImageView coverArt1;
    public ImageView coverArt2;
    public ImageView coverArt3;
    public ImageView coverArt4;
    public TextView titleView;
    public TextView songCountView;
    public ImageView playNowIcon;

    public FolderViewHolder(View view) {
      super(view);
      coverArt1 = view.findViewById(R.id.iv_folder_art_1);
      coverArt2 = view.findViewById(R.id.iv_folder_art_2);
      coverArt3 = view.findViewById(R.id.iv_folder_art_3);
      coverArt4 = view.findViewById(R.id.iv_folder_art_4);
      titleView = view.findViewById(R.id.tv_folder_title);
      songCountView = view.findViewById(R.id.tv_folder_song_count);
      playNowIcon = view.findViewById(R.id.iv_play_now);
    }
  }
}
