/*
 * Row holder for ad items: inflates item_ads under the parent without attaching it, and exposes
 * its ad_container group for callers to fill.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.musicplayer.R;

public class AdViewHolder extends RecyclerView.ViewHolder {
    public ViewGroup adContainer;

    public AdViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ads, parent, false));
        adContainer = itemView.findViewById(R.id.ad_container);
    }
}
