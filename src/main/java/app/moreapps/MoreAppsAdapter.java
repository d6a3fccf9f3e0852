/*
 * Shows up to six randomly chosen entries from a list of apps in a RecyclerView, binding each name
 * and icon and passing clicks to an optional listener. The constructor copies the list and makes
 * the first pick; refresh shuffles and picks again, then redraws. Icons load from each URL, with
 * one of three gift drawables as placeholder and fallback.
 */
package app.moreapps;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import app.R;

import app.model.MoreApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class MoreAppsAdapter extends RecyclerView.Adapter<MoreAppsAdapter.MoreAppViewHolder> {
    public final Random random;
    /**
     * This is the adapter's own list, so shuffling it does not reorder the caller's list.
     */
    public final List<MoreApp> allApps = new ArrayList<>();
    public final List<MoreApp> shownApps =  new ArrayList<>();
    public final OnMoreAppClickListener listener;

    public MoreAppsAdapter(@NonNull List<MoreApp> apps, OnMoreAppClickListener listener) {
        this.random = new Random();
        this.listener = listener;
        this.allApps.addAll(apps);
        pickRandomApps();
    }

    private void onItemClicked(MoreApp item, View view) {
        if (listener != null) listener.onItemClick(item);
    }

    @Override
    public void onBindViewHolder(@NonNull MoreAppViewHolder holder, int position) {
        final MoreApp item = shownApps.get(position);
        holder.name.setText(item.getAppName());
        holder.itemView.setContentDescription(item.getAppName());
        // Chooses ma_gift_1, ma_gift_2 or ma_gift_3 at random on each bind, so a row's placeholder
        // can change when it is rebound.
        String iconRes = "ma_gift_" + (random.nextInt(3) + 1);
        // getIdentifier returns 0 when no such drawable exists in the app's package.
        int iconResId = holder.itemView.getResources().getIdentifier(iconRes, "drawable",
                holder.itemView.getContext().getPackageName());
        Glide.with(holder.itemView).load(item.getIconUrl()).centerCrop()
                .error(iconResId).placeholder(iconResId).into(holder.icon);
        holder.itemView.setOnClickListener(v -> onItemClicked(item, v));
    }

    @NonNull
    @Override
    public MoreAppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_more_app, parent, false);
        return new MoreAppViewHolder(v);
    }

    public void refresh() {
        shownApps.clear();
        pickRandomApps();
        notifyDataSetChanged();
    }

    /**
     * Appends instead of replacing, so shownApps must be empty first: the constructor starts with
     * it empty and refresh clears it. With 10 apps the first 6 after the shuffle are shown; with
     * 4, all 4 are shown.
     */
    public final void pickRandomApps() {
        Collections.shuffle(allApps);
        List<MoreApp> finalTargets;
        if (allApps.size() <= 6) {
            finalTargets = allApps;
        } else {
            finalTargets = allApps.subList(0, 6);
        }
        shownApps.addAll(finalTargets);
    }

    @Override
    public int getItemCount() {
        return shownApps.size();
    }

    public interface OnMoreAppClickListener {
        void onItemClick(MoreApp app);
    }

    public static class MoreAppViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;

        public MoreAppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.ma_app_icon);
            name = itemView.findViewById(R.id.ma_app_name);
        }
    }
}
