/*
 * Backs a RecyclerView of albums that can be narrowed by a search text. albums keeps the complete
 * list last given to setAlbums, while sortedList holds what is displayed, ordered by
 * Album.compareTo. Its callback turns each insert, removal, move and change into the matching
 * RecyclerView notification. filter and resetFilter rebuild sortedList from albums inside batched
 * updates. The query stored by filter is what highlight marks, in bold accent colour, in each
 * bound title and artist. Taps, long presses and play taps go to the optional listeners.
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
import com.ralroza.musicplayer.model.Album;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
    /**
     * Full, unfiltered albums; filter and resetFilter read from here, never from sortedList.
     */
    public final List<Album> albums;
    /**
     * Items currently shown; getItem and getItemCount read it, so adapter positions are positions
     * in this list.
     */
    public final SortedList<Album> sortedList;
    /**
     * Built on first use by getHighlightSpan, then shared by every highlight call.
     */
    public TextAppearanceSpan highlightSpan;
    public ItemClickListener<Album> clickListener;
    public ItemLongClickListener<Album> longClickListener;
    public ItemSelectListener<Album> playListener;
    /**
     * Last text passed to filter, null after resetFilter; highlight marks it only while it is
     * non-empty.
     */
    public String query;

    public AlbumAdapter() {
        // Every structural change SortedList makes is forwarded to the matching notify call, so
        // the RecyclerView animates exactly what changed.
        sortedList = new SortedList<>(Album.class, new SortedList.Callback<Album>() {
            @Override
            public int compare(Album o1, Album o2) {
                return o1.compareTo(o2);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(Album oldItem, Album newItem) {
                // Decides whether an album already present with the same id needs a redraw through
                // onChanged.
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(Album item1, Album item2) {
                // Albums with the same id count as one entry, so re-adding one updates it rather
                // than adding a duplicate row.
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
        albums = new ArrayList<>();
    }

    /**
     * Hands the listener the artwork view rather than the tapped row v, together with the album
     * captured at bind time.
     */
    private void onAlbumClicked(AlbumViewHolder holder, Album album, View v) {
        if (clickListener != null) {
            clickListener.onItemClick(holder.albumArt, album);
        }
    }

    private boolean onAlbumLongClicked(AlbumViewHolder holder, Album album, View v) {
        if (longClickListener != null) {
            return longClickListener.onItemLongClick(holder.albumArt, album);
        }
        // Without a listener the long press is reported as not consumed.
        return false;
    }

    private void onPlayClicked(Album album, View v) {
        if (playListener != null) {
            playListener.onItemSelect(v, album);
        }
    }

    /**
     * Case-insensitive substring match on title or artist. For example, "road" keeps "Abbey Road"
     * because "ABBEY ROAD" contains "ROAD". Empty or null text leaves the list empty, not full;
     * resetFilter restores everything.
     */
    public void filter(String text) {
        query = text;
        // Batching lets the clear and all the adds go out as merged notifications when
        // endBatchedUpdates runs.
        sortedList.beginBatchedUpdates();
        sortedList.clear();
        if (!TextUtils.isEmpty(text)) {
            for (Album album : albums) {
                if (album.getTitle().toUpperCase().contains(text.toUpperCase())
                        || album.getArtist().toUpperCase().contains(text.toUpperCase())) {
                    sortedList.add(album);
                }
            }
        }
        sortedList.endBatchedUpdates();
    }

    public final TextAppearanceSpan getHighlightSpan() {
        // The accent colour is read once, on the first call; later calls reuse the same span.
        if (highlightSpan == null) {
            // A single empty state set matches every view state, so the colour applies in all
            // states.
            ColorStateList textColors = new ColorStateList(new int[][]{new int[0]},
                    new int[]{MusicUtils.getAccentColor(MainApplication.getAppContext())});
            // A size of -1 leaves the text size unchanged; null family and link colours leave
            // those as they are.
            highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, textColors, null);
        }
        return highlightSpan;
    }

    public Album getItem(int position) {
        return sortedList.get(position);
    }

    /**
     * Marks the last case-insensitive occurrence of query in text. For example, with text "Abbey
     * Road" and query "road", index starts at 10 - 4 = 6, matches at once, and the span covers 6
     * to 10. If query is longer than text, index starts below zero and nothing is marked.
     */
    public final Spannable highlight(String text) {
        SpannableString spannableString = new SpannableString(
                TextUtils.isEmpty(text) ? "" : text);
        if (!TextUtils.isEmpty(query)) {
            // Compared char by char, so the index stays valid in text even where an upper-case
            // form is longer, as "ß" is.
            int index = text.length() - query.length();
            while (index >= 0 && !text.regionMatches(true, index, query, 0, query.length())) index--;
            // A negative index means no match, so the text is returned unstyled.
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
    public void onBindViewHolder(@NonNull AlbumViewHolder holder, int position) {
        final Album album = getItem(position);
        // The same default cover is the placeholder while loading and the image on failure. That
        // includes a URI claimed by AudioCoverLoader whose file has no embedded picture.
        GlideApp.with(MainApplication.getAppContext()).loadUri(album.getCoverUri()).centerCrop()
                .error(R.drawable.default_album_cover)
                .placeholder(R.drawable.default_album_cover).into(holder.albumArt);
        holder.titleView.setText(highlight(album.getTitle()));
        holder.artistView.setText(highlight(album.getArtist()));
        // Listeners are replaced on every bind because holders are recycled; each lambda captures
        // the album for this binding.
        holder.itemView.setOnClickListener(v -> onAlbumClicked(holder, album, v));
        holder.itemView.setOnLongClickListener(v -> onAlbumLongClicked(holder, album, v));
        holder.playNowView.setOnClickListener(v -> onPlayClicked(album, v));
    }

    @Override
    public @NonNull
    AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
        return new AlbumViewHolder(view);
    }

    /**
     * Clears query so highlight stops marking, then shows every stored album again.
     */
    public void resetFilter() {
        query = null;
        sortedList.beginBatchedUpdates();
        sortedList.clear();
        sortedList.addAll(albums);
        sortedList.endBatchedUpdates();
    }

    /**
     * The display is replaced with the whole new list whatever query holds, then the stored copy
     * is replaced so later filters search the new albums.
     */
    public void setAlbums(List<Album> albumsList) {
        sortedList.beginBatchedUpdates();
        sortedList.clear();
        sortedList.addAll(albumsList);
        sortedList.endBatchedUpdates();
        albums.clear();
        albums.addAll(albumsList);
    }

    public void setClickListener(ItemClickListener<Album> clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(ItemLongClickListener<Album> longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setPlayListener(ItemSelectListener<Album> playListener) {
        this.playListener = playListener;
    }

    /**
     * Caches the four child views of item_album so binding needs no lookups.
     */
    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        public ImageView albumArt;
        public TextView titleView;
        public TextView artistView;
        public ImageView playNowView;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            albumArt = itemView.findViewById(R.id.iv_album_art);
            titleView = itemView.findViewById(R.id.tv_album_title);
            artistView = itemView.findViewById(R.id.tv_album_artist);
            playNowView = itemView.findViewById(R.id.iv_play_now);
        }
    }
}
