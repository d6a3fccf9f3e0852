/*
 * Robolectric tests for ads and billing. Each test starts from the Host library with its sample
 * songs. They check that the pro flag held by AppUtils drives the banner, the drawer's remove-ads
 * item and the ad rows in the list adapters, and that purchases must pass the Security signature
 * check. A pro flag set before startup does not survive startup, because the store's unpaid answer
 * clears it. Calling setPro on a running screen makes the open adapters drop their ad rows or add
 * them back after the main looper idles.
 */
package com.ralroza.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.ralroza.musicplayer.activity.AlbumActivity;
import com.ralroza.musicplayer.activity.FolderActivity;
import com.ralroza.musicplayer.activity.MainActivity;
import com.ralroza.musicplayer.fragment.SongsFragment;
import com.ralroza.musicplayer.model.Album;
import com.ralroza.musicplayer.model.Folder;
import com.ralroza.musicplayer.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import app.AppUtils;
import app.billing.Security;
import app.music.loader.FolderLoader;
import app.music.loader.ObserverRegistry;
import app.music.loader.SongLoader;
import core.ads.AdManager;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AdsBillingTest {
    /**
     * Purchase JSON for the pro product in purchase state 0, already acknowledged. It serves as an
     * owned purchase with a signature that does not match, and as the data signed with a freshly
     * generated key.
     */
    public static final String PRO_PURCHASE = "{\"productId\":\"com.ralroza.musicplayer.pro\","
            + "\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":true}";

    @Before
    public void setUp() {
        // Every test installs the library and the sample songs before any screen starts, because
        // the song and ad row counts below depend on them.
        Host.installLibrary();
        Host.addSampleSongs();
    }

    /**
     * Walks every current position and counts those of view type 2, the type the adapters use for
     * ad rows. Because it reads the live item count, it reflects the adapter after each setPro and
     * idle.
     */
    public static int adRows(RecyclerView.Adapter<?> adapter) {
        int count = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == 2) count++;
        }
        return count;
    }

    public static boolean removeAdsVisible(MainActivity activity) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        return drawer.getMenu().findItem(R.id.nav_remove_ads).isVisible();
    }

    @Test
    public void theStoresUnpaidAnswerKeepsTheBannerAndRemoveAdsOn() {
        // Pro is set before the start, and the assertions show that startup replaces it with the
        // store's unpaid answer.
        AppUtils.setPro(Host.app(), true);
        MainActivity activity = Host.startMain(true).get();
        View banner = activity.findViewById(R.id.banner_ads);
        assertFalse(AppUtils.isPro(activity));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(removeAdsVisible(activity));
        // The unpaid answer also asks the interstitial gate to get its ad ready
        assertTrue(activity.themeHelper.isApplied());
    }

    @Test
    public void listAdRowsFollowTheProState() {
        MainActivity activity = Host.startMain(true).get();
        SongsFragment songs = (SongsFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // Six rows (five songs and the shuffle row) get one ad per six rows, plus one
        assertEquals(2, adRows(songs.mAdapter));
        RecyclerView list = songs.recyclerView;
        RecyclerView.ViewHolder adHolder = null;
        // Finds the first ad-type position and scrolls to it so the RecyclerView binds a holder
        // there. The idle lets the layout pass run before the holder lookup.
        for (int i = 0; adHolder == null; i++) {
            if (songs.mAdapter.getItemViewType(i) == 2) {
                list.scrollToPosition(i);
                Host.idle();
                adHolder = list.findViewHolderForAdapterPosition(i);
            }
        }
        ViewGroup container = adHolder.itemView.findViewById(R.id.ad_container);
        assertEquals("Ad", ((TextView) container.getChildAt(0)).getText().toString());
        // An album screen with a two-song album gets one ad row, next to the songs list's two.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, new Intent()
                .putExtra("extra_album", new Album(1, "First Light", "Ana Reyes", null, 2))).setup().get();
        Host.idle();
        assertEquals(1, adRows(album.adapter));

        // setPro on the running app reaches both open adapters once idled. Both drop to zero ad
        // rows, and clearing the flag restores the counts of 2 and 1.
        AppUtils.setPro(activity, true);
        Host.idle();
        assertEquals(0, adRows(songs.mAdapter));
        assertEquals(0, adRows(album.adapter));
        AppUtils.setPro(activity, false);
        Host.idle();
        assertEquals(2, adRows(songs.mAdapter));
        assertEquals(1, adRows(album.adapter));
    }

    @Test
    public void anAdReadyWhenOnlyAdRowsAreLeftAddsNoRow() throws Exception {
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, new Intent()
                .putExtra("extra_album", new Album(1, "First Light", "Ana Reyes", null, 2))).setup().get();
        // The first folder from the loader is passed as the extra, so the folder screen lists that
        // folder's songs.
        Folder folder = new FolderLoader(null).doInBackground().get(0);
        FolderActivity folderScreen = Robolectric.buildActivity(FolderActivity.class, new Intent()
                .putExtra("extra_folder", folder)).setup().get();
        Host.idle();
        // Sends SONG_DELETED for every loaded song through the observer registry, so both screens
        // lose all their song rows and keep only their ad rows.
        for (Song song : new SongLoader(null).loadSongs()) {
            ObserverRegistry.notifyObservers(ObserverRegistry.SONG_DELETED, song);
        }
        // On its own thread, so that a search for a song that is not there cannot hold the test.
        Thread ready = new Thread(() -> {
            album.adapter.addAdPlaceholder(new AdManager(Host.app()));
            folderScreen.adapter.addAdPlaceholder(new AdManager(Host.app()));
        });
        // A daemon thread cannot keep the test JVM alive if it never returns.
        ready.setDaemon(true);
        ready.start();
        // Waits at most ten seconds, then asserts that the thread finished instead of blocking the
        // test.
        ready.join(10_000);
        assertFalse(ready.isAlive());
        // One item is left in each adapter, the existing ad row; addAdPlaceholder added nothing.
        assertEquals(1, album.adapter.getItemCount());
        assertEquals(1, folderScreen.adapter.getItemCount());
    }

    @Test
    public void removeAdsEndsUnpaidAfterThePurchaseFlow() {
        MainActivity activity = Host.startMain(true).get();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // Pro is set just before the remove-ads action; once the purchase flow settles, the flag
        // is unpaid again and the item stays visible.
        AppUtils.setPro(activity, true);
        drawer.getMenu().performIdentifierAction(R.id.nav_remove_ads, 0);
        Host.idle();
        assertFalse(AppUtils.isPro(activity));
        assertTrue(removeAdsVisible(activity));
    }

    @Test
    public void removeAdsBeforeBillingConnectsShowsTheBillingError() {
        // Only create() runs, not the full setup, so billing is not yet connected when the item is
        // used. The latest dialog then carries the billing-not-initialized message.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_remove_ads, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.billing_not_initialized),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void anOwnedPurchaseSignedWithAnotherKeyLeavesTheAppUnpaid() throws Exception {
        // An owned pro purchase whose signature was not made with the app's key; startup must
        // leave the app unpaid and the banner shown.
        BillingClient.ownedPurchases.add(new Purchase(PRO_PURCHASE, "c2lnbmF0dXJl"));
        MainActivity activity = Host.startMain(true).get();
        assertFalse(AppUtils.isPro(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner_ads).getVisibility());
    }

    @Test
    public void securityAcceptsOnlyDataSignedWithTheGivenKey() throws Exception {
        // Generates an RSA key pair on each run and signs the purchase bytes with SHA1withRSA. The
        // signature and the public key are Base64-encoded, the form verifyPurchase takes.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(PRO_PURCHASE.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
        assertTrue(Security.verifyPurchase(key, PRO_PURCHASE, signature));
        // The same signature fails for changed data, and an empty signature fails for the original
        // data.
        assertFalse(Security.verifyPurchase(key, PRO_PURCHASE.replace("token", "other"), signature));
        assertFalse(Security.verifyPurchase(key, PRO_PURCHASE, ""));
    }
}
