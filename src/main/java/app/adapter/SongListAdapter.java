/*
 * Shows a song list in a RecyclerView, sorted and searchable, with ad rows and shuffle rows among
 * the songs. allSongs keeps every entry while sortedSongs holds the rows on screen. filter,
 * clearFilter, replaceSongs and the add and remove methods keep the two in step, and the
 * SortedList callback turns each change into RecyclerView notifications. refreshAds requests ads,
 * and each ready AdManager becomes a placeholder Song row through addAdPlaceholder;
 * removeAdPlaceholders drops them, and the purchase preference switches between the two. An empty
 * Song is drawn as the shuffle row, a placeholder as an ad, and any other Song as a song row with
 * cover art, highlight and a play indicator.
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

import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import app.AppUtils;
import core.ads.AdManager;
import app.music.callback.ItemClickListener;
import app.music.callback.ItemLongClickListener;
import app.music.callback.ItemChangeListener;
import app.core.util.MusicUtils;
import app.glide.api.GlideApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SongListAdapter extends RecyclerView.Adapter implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Rows stay ordered by Song.compareTo, and each change is forwarded as the matching
     * RecyclerView notification, merged when wrapped in beginBatchedUpdates and endBatchedUpdates.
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

        // Two objects with equal ids count as one row, and areContentsTheSame then decides whether
        // that row is redrawn.
        @Override
        public boolean areItemsTheSame(Song item1, Song item2) {
            return item1.getId() == item2.getId();
        }
    });
    /**
     * Every entry regardless of the filter, including shuffle and ad rows. filter and clearFilter
     * rebuild the visible rows from it.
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
    /**
     * When true, " - " and the artist follow the duration in each song row; setShowArtist redraws
     * all rows.
     */
    public boolean showArtist = true;
    public TextAppearanceSpan highlightSpan;
    /**
     * AdManager instances whose placeholders may be in the list; removeAdPlaceholders releases
     * every one.
     */
    public List<AdManager> ads = new ArrayList<>();
    /**
     * Shared by the ad count and the random titles of placeholders.
     */
    public final Random random = new Random();

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Song song = getSong(position);
        // getItemViewType uses the same tests, so each cast matches the holder from
        // onCreateViewHolder.
        if (song.isPlaceholder()) {
            bindAdViewHolder((AdViewHolder) holder, song);
        } else {
            // An empty Song is the shuffle row, which has no song views to fill. It still gets
            // click listeners, so tapping it passes that empty Song to itemClickListener.
            if (!song.isEmpty()) {
                bindSongViewHolder((SongViewHolder) holder, song);
            }
            holder.itemView.setOnClickListener(v -> dispatchClick(song, v));
            holder.itemView.setOnLongClickListener(v -> dispatchLongClick(song, v));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 is the shuffle layout and 2 an ad; 0 and any other value get the song layout.
        switch (viewType) {
            case 1:
                return new ShuffleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shuffle, parent, false));
            case 2:
                return new AdViewHolder(parent);
            default:
                return new SongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false));
        }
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
     * Only releases the old ads when the list is empty or in the pro version. An ad becomes a row
     * only when its onShuffleReady fires. The count is the smaller of itemCount/6 + 1 and a random
     * 3..6, so 10 items give min(2, 3..6) = 2 and 40 items give min(7, 3..6) = 3..6. Existing ads
     * and their rows are released first.
     */
    public final void refreshAds() {
        if (getItemCount() == 0 || AppUtils.isPro(MainApplication.getAppContext())) {
            removeAdPlaceholders();
            return;
        }
        // one ad per six items, but no fewer than three to six picked at random
        int adCount = Math.min(
                getItemCount() / 6 + 1,
                random.nextInt(4) + 3
        );
        // The count is taken before old placeholders go, and the shuffle row counts too: 24 songs,
        // a shuffle row and 4 ad rows give 29/6 + 1 = 5 before the random cap. The random value
        // can only lower the count. ads is public and may be null, leaving nothing to release.
        if (ads == null) {
            ads = new ArrayList<>(adCount);
        } else {
            removeAdPlaceholders();
        }
        for (int i = 0; i < adCount; i++) {
            // No row is added yet; onShuffleReady adds it later, whenever the AdManager is ready.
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
     * The placeholder takes the title of a random entry, and its row position follows
     * Song.compareTo on that placeholder. addSong puts it in both lists. An ad that is ready after
     * the last entry left the list (a playlist pruned empty), or only ad rows are left, has no
     * title to take and no row.
     */
    public final void addAdPlaceholder(AdManager ad) {
        // The check also lets the fallback loop in pickRandomSong end, since that loop draws from
        // allSongs until it finds a non-placeholder.
        boolean hasSong = false;
        for (Song song : allSongs) hasSong |= !song.isPlaceholder();
        if (!hasSong) return;
        Song placeholder = Song.createPlaceholder(ad);
        placeholder.setTitle(pickRandomSong().getTitle());
        // Goes through the duplicate check, so a placeholder equal to a visible row is dropped.
        addSong(placeholder);
    }

    public final void bindSongViewHolder(SongViewHolder holder, Song song) {
        // The playing row swaps its cover art for the indicator.
        if (nowPlaying != null && nowPlaying.equals(song)) {
            holder.albumArt.setVisibility(View.GONE);
            holder.nowPlayingView.setVisibility(View.VISIBLE);
            holder.nowPlayingView.setPlaying(isPlaying);
        } else {
            holder.nowPlayingView.setVisibility(View.GONE);
            holder.albumArt.setVisibility(View.VISIBLE);
            // Runs at each bind because a recycled holder may still show another song's cover. Art
            // loads from the song's URI, is center-cropped and then rounded by the
            // album_cover_corners dimension, and the default cover shows while loading and on
            // error.
            GlideApp.with(MainApplication.getAppContext()).load(song.getUri())
                    .transform(new MultiTransformation<>(new CenterCrop(),
                            new RoundedCorners(MainApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.album_cover_corners))))
                    .error(R.drawable.default_song_cover_rounded).placeholder(R.drawable.default_song_cover_rounded)
                    .into(holder.albumArt);
        }

        holder.titleView.setText(highlight(song.getTitle()));
        // With showArtist false, only the formatted duration is shown.
        holder.artistView.setText(highlight(MusicUtils.formatDuration(song.getDuration()) +
                (showArtist ? " - " + song.getArtist() : "")));
        // The menu listener is set here, while the row click listeners are set in
        // onBindViewHolder.
        holder.moreButton.setOnClickListener(v -> dispatchMenuClick(song, v));
    }

    public final void bindAdViewHolder(AdViewHolder holder, Song ad) {
        ad.getSource().bindAd(holder.adContainer,
                R.layout.item_admob_ads, R.layout.item_startapp_ads);
    }


    @Override
    public int getItemCount() {
        return sortedSongs.size();
    }

    // 1: shuffle item, 2: ad item, 0: song
    @Override
    public int getItemViewType(int pos) {
        Song song = getSong(pos);
        // isEmpty is tested first, so an entry that is both empty and a placeholder becomes a
        // shuffle row.
        if (song.isEmpty()) {
            return 1;
        } else if (song.isPlaceholder()) {
            return 2;
        } else {
            return 0;
        }
    }

    public final void removeAdPlaceholders() {
        // With ads null, nothing is released and no rows are removed.
        if (ads != null) {
            for (AdManager ad : ads) {
                ad.release();
            }
            ads.clear();
            // Batched into merged notifications. Walking down from the end keeps the indices not
            // yet visited valid after each removeItemAt.
            sortedSongs.beginBatchedUpdates();
            for (int i = getItemCount() - 1; i >= 0; i--) {
                if (getSong(i).isPlaceholder()) {
                    sortedSongs.removeItemAt(i);
                }
            }
            sortedSongs.endBatchedUpdates();
            // allSongs is cleaned too, so clearFilter does not bring the ad rows back.
            for (int i = allSongs.size() - 1; i >= 0; i--) {
                if (allSongs.get(i).isPlaceholder()) {
                    allSongs.remove(i);
                }
            }
        }
    }

    public final TextAppearanceSpan getHighlightSpan() {
        // Cached after first use, so later highlights keep the theme color read then. The single
        // empty state set matches every state, and a size of -1 keeps the text size.
        if (highlightSpan == null) {
            ColorStateList textColors = new ColorStateList(
                    new int[][]{new int[0]},
                    new int[]{MusicUtils.getThemeColor(MainApplication.getAppContext())});
            highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, textColors, null);
        }
        return highlightSpan;
    }

    /**
     * An empty Song such as the shuffle row does not count as a song, and neither does a
     * placeholder. Only visible rows are checked, so a filter hiding all songs also gives true.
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

    public final Song pickRandomSong() {
        // With no real song visible, the title comes from allSongs, drawn until a non-placeholder
        // appears. Otherwise any visible row is taken, which may be an ad or shuffle row.
        if (isEmptyOfSongs() && !allSongs.isEmpty()) {
            Song pickedSong;
            do {
                pickedSong = allSongs.get(random.nextInt(allSongs.size()));
            } while (pickedSong.isPlaceholder());

            return pickedSong;
        } else {
            return getSong(random.nextInt(getItemCount()));
        }
    }

    /**
     * An empty or null query leaves no rows; clearFilter restores them. Matching upper-cases both
     * sides, so "lov" finds "Lovely". Shuffle and ad rows are skipped, so both vanish while a
     * search is active.
     */
    public void filter(String query) {
        searchQuery = query;
        sortedSongs.beginBatchedUpdates();
        sortedSongs.clear();
        if (!TextUtils.isEmpty(query)) {
            for (Song song : allSongs) {
                if (song.isEmpty() || song.isPlaceholder()) {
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
        // Restores every entry from allSongs in compareTo order, shuffle and ad rows included.
        searchQuery = null;
        sortedSongs.beginBatchedUpdates();
        sortedSongs.clear();
        sortedSongs.addAll(allSongs);
        sortedSongs.endBatchedUpdates();
    }

    /**
     * A linear scan by equals over visible rows only, returning -1 when the song is absent or
     * filtered out.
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

    /**
     * Built from allSongs, so it ignores the filter and keeps insertion order rather than sorted
     * row order.
     */
    public List<Song> getPlayableSongs() {
        List<Song> list = new ArrayList<>();
        for (Song song : allSongs) {
            if (!song.isEmpty() && !song.isPlaceholder()) {
                list.add(song);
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
     * Marks only the last match, scanning left from the last index where the query fits. For
     * "abcab" and "ab", start 3 matches and the span covers indices 3 and 4. A query longer than
     * the text gives no span.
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
        // The old index must be read before the field changes. Equal indices, whether the same row
        // or both -1, redraw nothing.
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

    public void setShowArtist(boolean showArtist) {
        this.showArtist = showArtist;
        // Every song row's second line depends on this flag, so all rows are rebound at once.
        notifyDataSetChanged();
    }

    /**
     * Replaces every visible row, ad rows included. Outside the pro version, refreshAds
     * then releases the old ads and requests new ones.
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
     * The batch merges the inserts into fewer notifications. Each addSong still scans every
     * visible row for duplicates.
     */
    public void addSongs(List<Song> songs) {
        sortedSongs.beginBatchedUpdates();
        for (Song song : songs) {
            addSong(song);
        }
        sortedSongs.endBatchedUpdates();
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
     * Placeholders never reach the listeners, and each listener may be left unset. An empty
     * shuffle-row Song does reach them.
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
     * The shuffle row needs no view lookups; onBindViewHolder only sets its click listeners.
     */
    public static class ShuffleViewHolder extends RecyclerView.ViewHolder {

        public ShuffleViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the views of item_song, found once per holder instead of at each bind.
     */
    public static class SongViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView artistView;
        public final ImageView moreButton;
        public final MusicPlayNow nowPlayingView;
        public final ImageView albumArt;

        public SongViewHolder(View itemView) {
            super(itemView);
            albumArt = itemView.findViewById(R.id.iv_song_art);
            titleView = itemView.findViewById(R.id.tv_song_title);
            artistView = itemView.findViewById(R.id.tv_song_artist_and_duration);
            moreButton = itemView.findViewById(R.id.iv_more_icon);
            nowPlayingView = itemView.findViewById(R.id.music_play_now);
        }
    }

}
