package com.ralroza.musicplayer.activity;

import android.view.MenuItem;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.ralroza.musicplayer.R;

/**
 * Base of the album, artist, folder and playlist screens: the layout's toolbar becomes the action
 * bar, and its up arrow leaves the screen.
 */
public abstract class ToolbarActivity extends BaseActivity {
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
