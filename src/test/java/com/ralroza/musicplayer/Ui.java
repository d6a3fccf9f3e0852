/*
 * Test helpers that drive the app's screens under Robolectric: they find list rows by their shown
 * text, read texts by view id, tap popup menu items and dialog buttons, type into the name dialog,
 * switch tabs, collect the activities that were started and enter search queries. Most actions
 * then run the main looper through Host, so the layout, dialog or popup they cause is in place
 * before the next lookup.
 */
package com.ralroza.musicplayer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import com.ralroza.musicplayer.fragment.BaseFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.ralroza.musicplayer.activity.MainActivity;
import com.ralroza.musicplayer.model.Song;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.Host;

/** What the user sees and touches in the lists, menus and dialogs. */
final class Ui {
    /** The row of a list that shows this text. */
    static View row(RecyclerView list, String text) {
        // Runs the main looper 20 ms ahead so that a pending layout pass binds the rows. Only rows
        // with a bound view holder are searched, so a row that is not laid out is reported as
        // missing.
        Host.idleFor(20);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && find(holder.itemView, text) != null) return holder.itemView;
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Searches the view tree depth first and returns the first TextView whose text equals the
     * given text exactly, or null if none does; text must not be null.
     */
    static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the given view in each row, top to bottom (ad rows have none). */
    static List<String> texts(RecyclerView list, int id) {
        Host.idleFor(20);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every position must be laid out, because each holder is used without a null check.
            // Rows that lack the view id, such as ad rows, are skipped.
            TextView view = list.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
            if (view != null) texts.add(view.getText().toString());
        }
        return texts;
    }

    /** Opens a popup menu with the anchor and picks the item. */
    static void menu(View anchor, int id) {
        // The click must open a popup, and idling lets the popup appear before choose looks it up.
        anchor.performClick();
        Host.idle();
        choose(id);
    }

    /** Taps the item of the popup menu shown last. */
    static void choose(int id) {
        // Takes the popup window that Robolectric recorded last and finds the ListView of its
        // entries. Each entry is a MenuItem that is matched by id, and the first match is clicked.
        ListView items = findList(shadowOf(Host.app()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == id) {
                items.performItemClick(null, i, 0);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no menu item");
    }

    /**
     * Searches depth first for the first ListView. Any view that is not a list is cast to
     * ViewGroup, so the content must consist of ViewGroups all the way down to the list.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            ListView list = findList(group.getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * button is one of the AlertDialog.BUTTON_ constants, such as BUTTON_POSITIVE.
     */
    static void press(int button) {
        dialog().getButton(button).performClick();
        Host.idle();
    }

    /** Types a name into the open name dialog and presses OK: the error shown, or null once accepted. */
    static String name(String text) {
        AlertDialog dialog = dialog();
        EditText edit = dialog.findViewById(R.id.edit_text);
        edit.setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
        TextInputLayout layout = dialog.findViewById(R.id.text_input_layout);
        // If the dialog is still open, the name was refused. String.valueOf turns a missing error
        // into the text "null", so a null result only means that the dialog closed.
        return dialog.isShowing() ? String.valueOf(layout.getError()) : null;
    }

    static <T extends BaseFragment> T tab(MainActivity activity, int index) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(index);
        Host.idle();
        // Relies on the fragment manager listing the pages in tab order, so that index picks the
        // fragment of the selected tab; the cast is unchecked.
        T fragment = (T) activity.getSupportFragmentManager().getFragments().get(index);
        assertNotNull(fragment);
        return fragment;
    }

    /** The screens the activity started since last asked, by class name. */
    static List<String> started(Activity activity) {
        List<String> names = new ArrayList<>();
        Intent intent;
        // Each call empties Robolectric's queue of started intents, so a second call returns only
        // the activities started since the first.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // An intent without a component, such as a chooser, is recorded by its action instead.
            names.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
        }
        return names;
    }

    static void search(MenuItem item, String query) {
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
        Host.idle();
    }

    static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) titles.add(song.getTitle());
        return titles;
    }
}
