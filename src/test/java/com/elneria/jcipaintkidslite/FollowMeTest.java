/*
 * Robolectric tests for the FollowMe activity, driving it through its options menu, its back key
 * and the bridge object it hands to its page's JavaScript. Each test then checks what the activity
 * did: the URLs loaded into its WebView, MediaPlayer states, toasts, dialogs, started intents and
 * files in external storage. Before each test, setUp prepares media playback and storage, then
 * builds a fully set-up activity and keeps the activity's own bridge, so calls made here share the
 * activity's state. Results of started activities are fed back through receiveResult to check what
 * the page is told afterwards.
 */
package com.elneria.jcipaintkidslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import phone.MediaStoreProvider;
import phone.ShadowCapturingWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCapturingWebView.class)
public class FollowMeTest {
    private FollowMe activity;
    private FollowMeManipulador bridge;

    @Before
    public void setUp() {
        // The phone knows how to play the raw sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // Save and share write to external storage and need it mounted; their tests later unmount
        // it to reach the failure paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() runs the lifecycle through to visible, so the page is already loaded and the
        // WebView laid out when a test starts.
        activity = Robolectric.buildActivity(FollowMe.class).setup().get();
        // This is the same object registered as the page's JavaScript interface (checked in the
        // first test), so calling it stands in for calls from the page.
        bridge = activity.androidInterface;
    }

    private static File storage(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    private String lastUrl() {
        // The activity talks to the page through loadUrl with javascript: URLs, and the shadow
        // records the last URL passed.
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
        // Four items in all; Music and FX are checked by clicking them rather than by title.
        assertEquals(4, menu.size());
        assertEquals("I Like It", menu.findItem(R.id.LikeIt).getTitle().toString());
        assertEquals("Quit", menu.findItem(R.id.Quit).getTitle().toString());

        bridge.playMusic();
        MediaPlayer first = bridge.mpEscala;
        assertEquals(R.raw.song2, shadowOf(first).getSourceResId());
        assertEquals(State.STARTED, state(first));
        shadowOf(activity).clickMenuItem(R.id.Music);
        assertEquals("Music OFF", ShadowToast.getTextOfLatestToast());
        // Switching music off releases the current player, which leaves it in END rather than just
        // paused.
        assertEquals(State.END, state(first));
        bridge.playMusic();
        // While music is off, playMusic creates no new player and keeps the released one.
        assertSame(first, bridge.mpEscala);
        shadowOf(activity).clickMenuItem(R.id.Music);
        assertEquals("Music ON", ShadowToast.getTextOfLatestToast());
        // Switching music back on builds a new player, here on theme2, and starts it at once.
        assertEquals(R.raw.theme2, shadowOf(bridge.mpEscala).getSourceResId());
        assertEquals(State.STARTED, state(bridge.mpEscala));
        bridge.playMusic();
        // Traced track order: song2 first, theme2 when music comes back on, then scene4 on the
        // next playMusic.
        assertEquals(R.raw.scene4, shadowOf(bridge.mpEscala).getSourceResId());

        shadowOf(activity).clickMenuItem(R.id.FX);
        assertEquals("Sound OFF", ShadowToast.getTextOfLatestToast());
        bridge.playButton();
        bridge.playButton2();
        // With FX off, neither button sound starts.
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
        // Dialog button handlers run through the main looper, so it is drained before the activity
        // state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // Declining the dialog leaves the music playing.
        assertEquals(State.STARTED, state(bridge.mpEscala));

        // exit() from the page raises the same confirmation dialog as the Quit menu item.
        bridge.exit();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.END, state(bridge.mpEscala));
        // Confirming releases the music, blanks the WebView with an empty URL, clears its cache
        // and finishes the activity.
        assertEquals("", lastUrl());
        assertTrue(shadowOf(activity.webview).wasClearCacheCalled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesToThePageOnce() {
        KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A repeat count of 1 marks an auto-repeated back press, which is ignored: the page URL is
        // unchanged.
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(press, 0, 1));
        assertEquals("file:///android_asset/loading.htm", lastUrl());
        // A first press (repeat count 0) is passed to the page as buttonBack() and does not finish
        // the activity.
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
        // Even a cancelled result gets the thanks toast.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Thanks for sharing ;)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liberaRecursosFinishes() {
        // Unlike exit(), liberaRecursos finishes without asking.
        bridge.liberaRecursos();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveWritesThePictureAsJpeg() {
        bridge.saveImageData("320x420");
        File dir = Environment.getExternalStorageDirectory();
        // Each save gets a name made of jcipaint_ and digits, so the filter finds the file however
        // the digits turn out.
        File[] saved = dir.listFiles((folder, name) -> name.matches("jcipaint_\\d+\\.jpg"));
        assertEquals(1, saved.length);
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(activity.webview.getWidth(), jpeg.getWidth());
        // The saved image is the WebView's width and 50 pixels shorter than it.
        assertEquals(activity.webview.getHeight() - 50, jpeg.getHeight());
        // The captured picture holds only the WebView's background colour, so this pixel shows
        // that colour reached the JPEG.
        assertEquals(Color.BLACK, jpeg.getPixel(10, 10));
        assertEquals("Data saved in " + dir, ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        bridge.saveImageData("320x420");
        // Counting every file in the folder shows that the unmounted save wrote nothing new.
        assertEquals(1, dir.list().length);
    }

    @Test
    public void shareSendsTheSavedPicture() {
        bridge.shareImageData("320x420");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share Image", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing always writes to the fixed name jcipaint.jpg, unlike the numbered names used by
        // save.
        assertEquals(storage("jcipaint.jpg").getPath(), stream.getPath());
        assertTrue(storage("jcipaint.jpg").length() > 0);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        bridge.shareImageData("320x420");
        assertEquals("Unable to share the picture", ShadowToast.getTextOfLatestToast());
        // Nothing is started when the picture can't be written.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void galleryPictureGoesToThePage() throws IOException {
        // Registering the provider under the authority media lets MediaStore.scanFile index the
        // picture and lets the activity turn the picked URI back into a file path.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The apostrophe in the name checks escaping: it reaches the page as \' inside the
        // single-quoted JavaScript string, so it's.jpg becomes it\'s.jpg.
        File picture = storage("it's.jpg");
        assertTrue(picture.createNewFile());
        Uri picked = MediaStore.scanFile(activity.getContentResolver(), picture);
        bridge.getGalleryImage();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("Select Picture", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("javascript:setUrlCapturaCamara('file://" + picture.getPath().replace("'", "\\'") + "')", lastUrl());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // Cancelling the picker sends the page to setPantalla(1).
        assertEquals("javascript:setPantalla(1)", lastUrl());
    }

    @Test
    public void cameraPictureGoesToThePage() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        bridge.takeCameraImage();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write to jcipaint.jpg in external storage, the same file that
        // share uses.
        assertEquals(storage("jcipaint.jpg").getPath(), activity.getPath(output));

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        // The OK result carries no data, so the page gets a file URI for the file chosen before
        // the camera started.
        assertEquals("javascript:setUrlCapturaCamara('" + Uri.fromFile(storage("jcipaint.jpg")) + "')", lastUrl());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:setPantalla(1)", lastUrl());
    }
}
