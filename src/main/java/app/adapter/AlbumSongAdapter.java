/*
 * Shows the songs of an album in a RecyclerView as a sorted, searchable list with ad rows mixed
 * in. allSongs holds every entry, ad placeholders included, while sortedSongs holds the rows on
 * screen. filter, clearFilter, replaceSongs, addSong and removeSong keep the two lists in step,
 * and the SortedList callback turns each change into RecyclerView notifications. refreshAds
 * requests ads, and each one becomes a placeholder Song row when its AdManager reports it ready;
 * removeAdPlaceholders takes them out again, and a change of the purchase preference switches
 * between the two. nowPlaying and isPlaying mark one row with a play indicator, and searchQuery
 * drives the bold highlight in bound text.
 */
package app.adapter;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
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
import com.ralroza.musicplayer.model.Song;
import com.ralroza.musicplayer.widget.MusicPlayNow;

import app.AppUtils;
import core.ads.AdManager;
import app.music.callback.ItemClickListener;
import app.music.callback.ItemLongClickListener;
import app.music.callback.ItemChangeListener;
import app.core.util.MusicUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AlbumSongAdapter extends RecyclerView.Adapter implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Rows stay ordered by Song.compareTo, and each insert, removal, move or change is forwarded
     * as the matching RecyclerView notification. Between beginBatchedUpdates and
     * endBatchedUpdates, SortedList merges these into fewer calls.
     */
    public final SortedList<Song> sortedSongs = new SortedList<>(Song.class, new SortedList.Callback<Song>() {
        @Override
        public int compare(Song song1, Song song2) {
            return song1.compareTo(song2);
        }

        @Override
        public void onInserted(int pos, int count) {
            notifyItemRangeInserted(pos, count);
        }

        @Override
        public void onRemoved(int pos, int count) {
            notifyItemRangeRemoved(pos, count);
        }

        @Override
        public void onMoved(int fromPos, int toPos) {
            notifyItemMoved(fromPos, toPos);
        }

        @Override
        public void onChanged(int pos, int count) {
            notifyItemRangeChanged(pos, count);
        }

        @Override
        public boolean areContentsTheSame(Song item1, Song item2) {
            return item1.equals(item2);
        }

        // Equal ids make SortedList treat two objects as the same row, and areContentsTheSame then
        // decides whether that row is redrawn.
        @Override
        public boolean areItemsTheSame(Song item1, Song item2) {
            return item1.getId() == item2.getId();
        }
    });
    /**
     * Every entry regardless of the filter, ad placeholders included. filter and clearFilter
     * rebuild sortedSongs from this list, so an entry put only into sortedSongs is gone after the
     * next rebuild.
     */
    public final List<Song> allSongs = new ArrayList<>();
    public ItemClickListener<Song> itemClickListener;
    public ItemLongClickListener<Song> itemLongClickListener;
    public ItemChangeListener<Song> itemMenuListener;
    /**
     * Null or empty when no search is active; highlight reads it at bind time.
     */
    public String searchQuery;
    public boolean isPlaying;
    public Song nowPlaying;
    public TextAppearanceSpan highlightSpan;
    /**
     * The AdManager instances whose placeholders may be in the list; removeAdPlaceholders releases
     * every one and empties the list.
     */
    public List<AdManager> ads = new ArrayList<>();
    /**
     * Created on first use by getRandom.
     */
    public Random random;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // getItemViewType uses the same placeholder test, so each cast matches the holder built in
        // onCreateViewHolder.
        Song song = getSong(position);
        if (song.isPlaceholder()) {
            bindAdViewHolder((AdViewHolder) holder, song);
        } else {
            bindSongViewHolder((AlbumSongViewHolder) holder, song);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 2 is what getItemViewType returns for placeholders; any other type gets the
        // song layout.
        if (viewType == 2) {
            return new AdViewHolder(parent);
        }
        return new AlbumSongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_in_album, parent, false));
    }

    public final void bindSongViewHolder(AlbumSongViewHolder holder, Song song) {
        // Only the row equal to nowPlaying shows the indicator. setPlaying and setNowPlaying
        // rebind that row when the state changes.
        if (nowPlaying != null && nowPlaying.equals(song)) {
            holder.nowPlayingView.setVisibility(View.VISIBLE);
            holder.nowPlayingView.setPlaying(isPlaying);
        } else {
            holder.nowPlayingView.setVisibility(View.GONE);
        }

        holder.titleView.setText(highlight(song.getTitle()));
        holder.artistView.setText(highlight(MusicUtils.formatDuration(song.getDuration()) +
                " - " + song.getArtist()));
        // Holders are recycled between songs, so the listeners are set again at every bind and
        // each lambda captures this row's song.
        holder.itemView.setOnClickListener(v -> dispatchClick(song, v));
        holder.itemView.setOnLongClickListener(v -> dispatchLongClick(song, v));
        holder.moreButton.setOnClickListener(v -> dispatchMenuClick(song, v));
    }

    public final void bindAdViewHolder(AdViewHolder holder, Song ad) {
        // The placeholder's source is the AdManager it was created from, and it fills the
        // container using one of the two layouts.
        ad.getSource().bindAd(holder.adContainer,
                R.layout.item_admob_ads, R.layout.item_startapp_ads);
    }

    @Override
    public int getItemCount() {
        return sortedSongs.size();
    }

    // 2: ad item, 0: song
    @Override
    public int getItemViewType(int pos) {
        Song song = getSong(pos);
        if (song.isPlaceholder()) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Built once and cached, so the theme color read on first use stays for later highlights. The
     * single empty state set matches every view state, and a size of -1 keeps the text's own size.
     */
    public final TextAppearanceSpan getHighlightSpan() {
        if (highlightSpan == null) {
            ColorStateList textColors = new ColorStateList(
                    new int[][]{new int[0]},
                    new int[]{MusicUtils.getThemeColor(MainApplication.getAppContext())});
            highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, textColors, null);
        }
        return highlightSpan;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the purchase key is handled; other preference changes are ignored.
        if ("is_pro_version_purchased".equals(key)) {
            if (AppUtils.isPro(MainApplication.getAppContext())) {
                removeAdPlaceholders();
            } else {
                refreshAds();
            }
        }
    }

    /**
     * True when there are no rows or every row is empty or an ad placeholder. Only visible rows
     * are checked, so a filter that hides every song also gives true.
     */
    public boolean isEmptyOfSongs() {
        if (getItemCount() == 0) {
            return true;
        }
        for (int i = 0; i < getItemCount(); i++) {
            Song song = getSong(i);
            if (!song.isEmpty() && !song.isPlaceholder()) {
                return false;
            }
        }
        return true;
    }

    /**
     * For an empty list or the pro version only the old ads are released. The count is
     * min(itemCount/6 + 1, random 3..6), so 10 items give 2 and 40 items give 3..6. Old ads and
     * their rows are released first, and new rows appear as onShuffleReady fires.
     */
    public final void refreshAds() {
        if (getItemCount() == 0 || AppUtils.isPro(MainApplication.getAppContext())) {
            removeAdPlaceholders();
            return;
        }
        // one ad per six items, but no fewer than three to six picked at random
        int adCount = Math.min(
                getItemCount() / 6 + 1,
                getRandom().nextInt(4) + 3
        );
        // The count was taken before old placeholders are removed, so 30 songs with 3 ad rows give
        // 33/6 + 1 = 6 before the random cap. The random value can only lower the count, never
        // raise it. ads is public and may have been set to null, in which case there is nothing to
        // release.
        if (ads == null) {
            ads = new ArrayList<>(adCount);
        } else {
            removeAdPlaceholders();
        }
        for (int i = 0; i < adCount; i++) {
            // No row is added here. Each placeholder appears only when its AdManager calls
            // onShuffleReady, so ad rows can arrive later and in any order.
            ads.add(new AdManager(MainApplication.getAppContext(), new AdManager.ShuffleCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onShuffleReady(AdManager ad) {
                    addAdPlaceholder(ad);
                }

                @Override
                public void onFinish(AdManager ad) {
                }
            }));
        }
    }

    /**
     * The placeholder takes the title of a random entry. Its position follows Song.compareTo, and
     * addSong puts it in both lists. With no real song left there is no title to take and no row.
     */
    public final void addAdPlaceholder(AdManager ad) {
        // This check also lets the fallback loop in pickRandomSong end, since that loop draws from
        // allSongs until it finds a non-placeholder.
        boolean hasSong = false;
        for (Song song : allSongs) hasSong |= !song.isPlaceholder();
        if (!hasSong) return;
        Song placeholder = Song.createPlaceholder(ad);
        placeholder.setTitle(pickRandomSong().getTitle());
        // Goes through the duplicate check in addSong, so a placeholder equal to a visible row is
        // dropped.
        addSong(placeholder);
    }

    public final void removeAdPlaceholders() {
        // With ads null, nothing is released and no rows are removed.
        if (ads != null) {
            for (AdManager ad : ads) {
                ad.release();
            }
            ads.clear();
            // Batched so the removals reach the RecyclerView as merged notifications. Walking down
            // from the end keeps the indices not yet visited valid after each removeItemAt.
            sortedSongs.beginBatchedUpdates();
            for (int i = getItemCount() - 1; i >= 0; i--) {
                if (getSong(i).isPlaceholder()) {
                    sortedSongs.removeItemAt(i);
                }
            }
            sortedSongs.endBatchedUpdates();
            // allSongs is cleaned as well, so a later clearFilter does not bring the ad rows back.
            for (int i = allSongs.size() - 1; i >= 0; i--) {
                if (allSongs.get(i).isPlaceholder()) {
                    allSongs.remove(i);
                }
            }
        }
    }

    public final Song pickRandomSong() {
        // With no real song visible, for example while a filter hides them all, the title comes
        // from allSongs. Otherwise any visible row is picked, an ad row included, so a placeholder
        // may take another placeholder's title.
        if (isEmptyOfSongs()) {
            Song pickedSong;
            do {
                pickedSong = allSongs.get(getRandom().nextInt(allSongs.size()));
            } while (pickedSong.isPlaceholder());

            return pickedSong;
        } else {
            return getSong(getRandom().nextInt(getItemCount()));
        }
    }

    /**
     * An empty or null query leaves no rows at all; only clearFilter shows the full list again.
     * Both sides are upper-cased, so "lov" finds the title "Lovely". Placeholders are skipped, so
     * ads vanish while a search is active.
     */
    public void filter(String query) {
        searchQuery = query;
        sortedSongs.beginBatchedUpdates();
        sortedSongs.clear();
        if (!TextUtils.isEmpty(query)) {
            for (Song song : allSongs) {
                if (song.isPlaceholder()) {
                    continue;
                }

                if (song.getTitle().toUpperCase().contains(query.toUpperCase()) ||
                        song.getArtist().toUpperCase().contains(query.toUpperCase())) {
                    sortedSongs.add(song);
                }
            }
        }
        sortedSongs.endBatchedUpdates();
    }

    public void clearFilter() {
        // Restores every entry from allSongs in compareTo order, ad placeholders included.
        searchQuery = null;
        sortedSongs.beginBatchedUpdates();
        sortedSongs.clear();
        sortedSongs.addAll(allSongs);
        sortedSongs.endBatchedUpdates();
    }

    /**
     * A linear scan by equals over visible rows only. It returns -1 when the song is absent or
     * hidden by the filter.
     */
    public int indexOf(Song song) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getSong(i).equals(song)) {
                return i;
            }
        }
        return -1;
    }

    public Song getSong(int position) {
        return sortedSongs.get(position);
    }

    public Song getNowPlaying() {
        return nowPlaying;
    }

    /**
     * Rejects the -1 that indexOf returns for a song that is not shown.
     */
    public boolean isValidPosition(int position) {
        return position >= 0 && position <= getItemCount() - 1;
    }

    public Random getRandom() {
        if (random == null) {
            random = new Random();
        }
        return random;
    }

    /**
     * Built from visible rows, so the current filter and sorted row order both apply.
     */
    public List<Song> getPlayableSongs() {
        List<Song> list = new ArrayList<>(getItemCount());
        for (int i = 0; i < getItemCount(); i++) {
            Song song = getSong(i);
            if (!song.isEmpty() && !song.isPlaceholder()) {
                list.add(getSong(i));
            }
        }
        return list;
    }

    public void setItemClickListener(ItemClickListener<Song> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(ItemLongClickListener<Song> listener) {
        this.itemLongClickListener = listener;
    }

    public void setItemMenuListener(ItemChangeListener<Song> itemMenuListener) {
        this.itemMenuListener = itemMenuListener;
    }

    /**
     * Marks only the last match, because the scan starts at the last index where the query still
     * fits and moves left. For text "abcab" and query "ab", start 3 matches, so the span covers
     * indices 3 and 4. A query longer than the text gives a negative start and no span.
     */
    public final Spannable highlight(String text) {
        Spannable span = new SpannableString(TextUtils.isEmpty(text) ? "" : text);
        if (!TextUtils.isEmpty(searchQuery)) {
            // Compared char by char, so the index stays valid in text even where an upper-case
            // form is longer, as "ß" is.
            int start = text.length() - searchQuery.length();
            while (start >= 0 && !text.regionMatches(true, start, searchQuery, 0, searchQuery.length())) start--;
            if (start >= 0) {
                span.setSpan(getHighlightSpan(), start, start + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return span;
    }

    /**
     * Only the now-playing row is rebound to update its indicator, and none is rebound if that
     * song is not visible.
     */
    public void setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
        int position = indexOf(nowPlaying);
        if (isValidPosition(position)) {
            notifyItemChanged(position);
        }
    }

    public void setNowPlaying(Song nowPlaying) {
        // The old index must be read before the field changes. When both indices are equal,
        // whether the same row or both -1, no row is redrawn.
        int oldIndex = indexOf(this.nowPlaying);
        this.nowPlaying = nowPlaying;
        int newIndex = indexOf(nowPlaying);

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
     * Both lists are filled before refreshAds, because it sizes the ad count from the new row
     * count and releases old ads before requesting new ones.
     */
    public void replaceSongs(List<Song> songs) {
        sortedSongs.beginBatchedUpdates();
        sortedSongs.clear();
        sortedSongs.addAll(songs);
        sortedSongs.endBatchedUpdates();

        allSongs.clear();
        allSongs.addAll(songs);

        refreshAds();
    }

    /**
     * Duplicates are checked against visible rows only. A new entry goes into both lists even
     * while a filter is active.
     */
    public void addSong(Song song) {
        if (indexOf(song) == -1) {
            sortedSongs.add(song);
            allSongs.add(song);
        }
    }

    /**
     * Nothing is removed unless the song is visible. allSongs.remove then drops the first equal
     * entry.
     */
    public void removeSong(Song song) {
        int index = indexOf(song);
        if (isValidPosition(index)) {
            sortedSongs.removeItemAt(index);
            allSongs.remove(song);
        }
    }

    /**
     * Placeholders never reach the listeners, and each listener may be left unset.
     */
    private void dispatchClick(Song song, View view) {
        if (!song.isPlaceholder() && itemClickListener != null) {
            itemClickListener.onItemClick(view, song);
        }
    }

    /**
     * Returning false when nothing handles the long click leaves the event unconsumed.
     */
    private boolean dispatchLongClick(Song song, View view) {
        if (!song.isPlaceholder() && itemLongClickListener != null) {
            return itemLongClickListener.onItemLongClick(view, song);
        }
        return false;
    }

    private void dispatchMenuClick(Song song, View view) {
        if (!song.isPlaceholder() && itemMenuListener != null) {
            itemMenuListener.onItemChange(view, song);
        }
    }

    /**
     * Holds the views of item_song_in_album, looked up once per holder instead of at each bind.
     */
    public static class AlbumSongViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView artistView;
        public final ImageView moreButton;
        public final MusicPlayNow nowPlayingView;

        public AlbumSongViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_song_title);
            artistView = itemView.findViewById(R.id.tv_song_artist_and_duration);
            moreButton = itemView.findViewById(R.id.iv_more_icon);
            nowPlayingView = itemView.findViewById(R.id.music_play_now);
        }
    }
}
