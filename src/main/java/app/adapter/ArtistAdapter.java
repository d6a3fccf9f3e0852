/*
 * Lists artists in a RecyclerView with a search filter, in the same pattern as the album list.
 * artists stores the full set from setArtists, and sortedList holds the displayed subset, ordered
 * by Artist.compareTo and notifying the RecyclerView through its callback. filter keeps artists
 * whose name contains the text, and resetFilter shows all of them again. query marks the match in
 * each name through highlight. Each row shows artwork, the name and a song count, and forwards
 * taps, long presses and play taps to the optional listeners.
 */
package app.adapter;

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

import app.music.callback.ItemClickListener;
import app.music.callback.ItemLongClickListener;
import app.music.callback.ItemSelectListener;
import app.glide.api.GlideApp;
import app.core.util.MusicUtils;

import com.ralroza.musicplayer.MainApplication;
import com.ralroza.musicplayer.R;
import com.ralroza.musicplayer.model.Artist;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistViewHolder> {
    /**
     * Complete artist set from setArtists; filtering always starts from this, not from what is
     * shown.
     */
    public final List<Artist> artists;
    /**
     * Displayed artists in sorted order; positions used by getItem and getItemCount index into
     * this.
     */
    public final SortedList<Artist> sortedList;
    /**
     * Created lazily by getHighlightSpan and reused for every highlighted name.
     */
    public TextAppearanceSpan highlightSpan;
    public ItemClickListener<Artist> clickListener;
    public ItemLongClickListener<Artist> longClickListener;
    public ItemSelectListener<Artist> playListener;
    /**
     * Text of the last filter call, cleared by resetFilter; highlight uses it only when non-empty.
     */
    public String query;

    public ArtistAdapter() {
        // Forwards SortedList's insert, remove, move and change events to the matching
        // RecyclerView notifications.
        sortedList = new SortedList<>(Artist.class, new SortedList.Callback<Artist>() {
            @Override
            public int compare(Artist o1, Artist o2) {
                return o1.compareTo(o2);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(Artist oldItem, Artist newItem) {
                // Used for an artist already in the list under the same id, to decide whether its
                // row needs rebinding.
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(Artist item1, Artist item2) {
                // Equal ids make two artists the same entry, so adding one again updates it
                // instead of duplicating the row.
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
        artists = new ArrayList<>();
    }

    /**
     * The listener receives the artwork view, not the tapped row v.
     */
    private void onArtistClicked(ArtistViewHolder holder, Artist artist, View v) {
        if (clickListener != null) {
            clickListener.onItemClick(holder.artworkView, artist);
        }
    }

    private boolean onArtistLongClicked(ArtistViewHolder holder, Artist artist, View v) {
        if (longClickListener != null) {
            return longClickListener.onItemLongClick(holder.artworkView, artist);
        }
        // With no listener set, the long press is left unconsumed.
        return false;
    }

    private void onPlayClicked(Artist artist, View v) {
        if (playListener != null) {
            playListener.onItemSelect(v, artist);
        }
    }

    /**
     * Keeps artists whose name contains text, ignoring case. For example, "bea" keeps "The
     * Beatles", since "THE BEATLES" contains "BEA". The artist name is the only field searched.
     * Empty or null text shows nothing; resetFilter brings everything back.
     */
    public void filter(String text) {
        query = text;
        // Changes between begin and end are coalesced and dispatched together at
        // endBatchedUpdates.
        sortedList.beginBatchedUpdates();
        sortedList.clear();
        if (!TextUtils.isEmpty(text)) {
            for (Artist artist : artists) {
                if (artist.getName().toUpperCase().contains(text.toUpperCase())) {
                    sortedList.add(artist);
                }
            }
        }
        sortedList.endBatchedUpdates();
    }

    public final TextAppearanceSpan getHighlightSpan() {
        // The accent colour is taken at the first call only; the span is then cached.
        if (highlightSpan == null) {
            // The one empty state set matches any state, so the accent colour always applies.
            ColorStateList textColors = new ColorStateList(new int[][]{new int[0]},
                    new int[]{MusicUtils.getAccentColor(MainApplication.getAppContext())});
            // -1 keeps the existing text size; the null family and link colours keep those
            // unchanged too.
            highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, textColors, null);
        }
        return highlightSpan;
    }

    public Artist getItem(int position) {
        return sortedList.get(position);
    }

    /**
     * Searches from the end backwards, so the last occurrence is marked. For example, with name
     * "Abba" and query "a", index starts at 4 - 1 = 3, matches the final "a", and spans 3 to 4.
     */
    public final Spannable highlight(String text) {
        SpannableString spannableString = new SpannableString(
                TextUtils.isEmpty(text) ? "" : text);
        if (!TextUtils.isEmpty(query)) {
            // Compared char by char, so the index stays valid in text even where an upper-case
            // form is longer, as "ß" is.
            int index = text.length() - query.length();
            while (index >= 0 && !text.regionMatches(true, index, query, 0, query.length())) index--;
            // A negative index means no occurrence was found, and the name stays unstyled.
            if (index >= 0) {
                spannableString.setSpan(getHighlightSpan(), index, index + query.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    @Override
    public int getItemCount() {
        return sortedList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ArtistViewHolder holder, int position) {
        final Artist artist = getItem(position);
        // The default artist cover covers both the loading period and a failed load.
        GlideApp.with(MainApplication.getAppContext()).loadUri(artist.getCoverUri()).centerCrop()
                .error(R.drawable.default_artist_cover)
                .placeholder(R.drawable.default_artist_cover).into(holder.artworkView);
        holder.titleView.setText(highlight(artist.getName()));
        // Counts of 0 and 1 both use one_song, larger counts n_songs. For example, 5 becomes "5 "
        // followed by the n_songs text. The default locale controls the digits.
        holder.songCountView.setText(String.format(Locale.getDefault(), "%d %s",
                artist.getCount(), MainApplication.getAppContext().getString(artist.getCount() <= 1 ?
                        R.string.one_song : R.string.n_songs)));
        // Set on every bind since holders are reused; the lambdas capture this binding's artist.
        holder.itemView.setOnClickListener(v -> onArtistClicked(holder, artist, v));
        holder.itemView.setOnLongClickListener(v -> onArtistLongClicked(holder, artist, v));
        holder.playNowView.setOnClickListener(v -> onPlayClicked(artist, v));
    }

    @Override
    public @NonNull
    ArtistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Not attached here; RecyclerView adds the row itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist, parent, false);
        return new ArtistViewHolder(view);
    }

    /**
     * Drops the query so nothing is highlighted, and refills the display with all stored artists.
     */
    public void resetFilter() {
        query = null;
        sortedList.beginBatchedUpdates();
        sortedList.clear();
        sortedList.addAll(artists);
        sortedList.endBatchedUpdates();
    }

    /**
     * The display first gets the full new list regardless of query, then artists is replaced so
     * later filters search it.
     */
    public void setArtists(List<Artist> artistsList) {
        sortedList.beginBatchedUpdates();
        sortedList.clear();
        sortedList.addAll(artistsList);
        sortedList.endBatchedUpdates();
        artists.clear();
        artists.addAll(artistsList);
    }

    public void setClickListener(ItemClickListener<Artist> clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(ItemLongClickListener<Artist> longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setPlayListener(ItemSelectListener<Artist> playListener) {
        this.playListener = playListener;
    }

    /**
     * Holds the item_artist child views looked up once at creation.
     */
    public static class ArtistViewHolder extends RecyclerView.ViewHolder {
        public ImageView artworkView;
        public TextView titleView;
        public TextView songCountView;
        public ImageView playNowView;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            artworkView = itemView.findViewById(R.id.iv_artist_art);
            titleView = itemView.findViewById(R.id.tv_artist_title);
            songCountView = itemView.findViewById(R.id.tv_artist_song_count);
            playNowView = itemView.findViewById(R.id.iv_play_now);
        }
    }
}
