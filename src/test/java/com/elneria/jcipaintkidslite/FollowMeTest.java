package com.elneria.jcipaintkidslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FollowMeTest {
    private FollowMe activity;
    private FollowMeManipulador bridge;

    @Before
    public void setUp() {
        // The phone knows how to play the raw sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        activity = Robolectric.buildActivity(FollowMe.class).setup().get();
        bridge = activity.androidInterface;
    }

    private String lastUrl() {
        return shadowOf(activity.webview).getLastLoadedUrl();
    }

    private static State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    @Test
    public void startLoadsThePageWithTheBridge() {
        assertEquals("file:///android_asset/loading.htm", lastUrl());
        assertSame(bridge, shadowOf(activity.webview).getJavascriptInterface("androidInterface"));
        assertTrue(activity.webview.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void menuSwitchesMusicAndSound() {
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(4, menu.size());
        assertEquals("I Like It", menu.findItem(R.id.LikeIt).getTitle().toString());
        assertEquals("Quit", menu.findItem(R.id.Quit).getTitle().toString());

        bridge.playMusic();
        MediaPlayer first = bridge.mpEscala;
        assertEquals(R.raw.song2, shadowOf(first).getSourceResId());
        assertEquals(State.STARTED, state(first));
        shadowOf(activity).clickMenuItem(R.id.Music);
        assertEquals("Music OFF", ShadowToast.getTextOfLatestToast());
        assertEquals(State.END, state(first));
        bridge.playMusic();
        assertSame(first, bridge.mpEscala);
        shadowOf(activity).clickMenuItem(R.id.Music);
        assertEquals("Music ON", ShadowToast.getTextOfLatestToast());
        assertEquals(R.raw.theme2, shadowOf(bridge.mpEscala).getSourceResId());
        assertEquals(State.STARTED, state(bridge.mpEscala));
        bridge.playMusic();
        assertEquals(R.raw.scene4, shadowOf(bridge.mpEscala).getSourceResId());

        shadowOf(activity).clickMenuItem(R.id.FX);
        assertEquals("Sound OFF", ShadowToast.getTextOfLatestToast());
        bridge.playButton();
        bridge.playButton2();
        assertFalse(bridge.mpButton.isPlaying() || bridge.mpButton2.isPlaying());
        shadowOf(activity).clickMenuItem(R.id.FX);
        assertEquals("Sound ON", ShadowToast.getTextOfLatestToast());
        bridge.playButton();
        bridge.playButton2();
        assertTrue(bridge.mpButton.isPlaying() && bridge.mpButton2.isPlaying());
    }

    @Test
    public void quitAsksBeforeFinishing() {
        bridge.playMusic();
        shadowOf(activity).clickMenuItem(R.id.Quit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(State.STARTED, state(bridge.mpEscala));

        bridge.exit();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.END, state(bridge.mpEscala));
        assertEquals("", lastUrl());
        assertTrue(shadowOf(activity.webview).wasClearCacheCalled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesToThePageOnce() {
        KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(press, 0, 1));
        assertEquals("file:///android_asset/loading.htm", lastUrl());
        activity.dispatchKeyEvent(press);
        assertEquals("javascript:buttonBack()", lastUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void likeItSharesTheTextAndThanks() {
        shadowOf(activity).clickMenuItem(R.id.LikeIt);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        assertEquals("I Like It", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        Intent text = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("I like it!!"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Thanks for sharing ;)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liberaRecursosFinishes() {
        bridge.liberaRecursos();
        assertTrue(activity.isFinishing());
    }
}
