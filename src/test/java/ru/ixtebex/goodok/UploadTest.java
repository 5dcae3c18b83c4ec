/*
 * Drives the melody upload through MainActivity's upload screen and UploadTrimGudokActivity under
 * Robolectric, against the server from ServerTest. The helpers build temp mp3 files and feed
 * activity results back as the file chooser or the permission dialog would. They also read and
 * dismiss the app's message dialog and act on the trim screen's range bar and Done item. The tests
 * then check the dialogs shown and the server's state, such as a subscriber's personal_content and
 * the uploaded bytes. openUpload must run first in a test that uses pick, since both share the
 * activity field.
 */
package ru.ixtebex.goodok;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import okio.Okio;

import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.screens.UploadTrimGudokActivity;
import ru.ixtebex.goodok.ui.views.seekbar.RangeSeekBar;
import ru.ixtebex.goodok.util.soundfile.SoundFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends ServerTest {
    /**
     * Set by openUpload; pick reads it, so pick works only after openUpload.
     */
    private MainActivity activity;

    private void openUpload(String msisdn, String password) throws Exception {
        signIn(msisdn, password);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The upload entry is reached through the action bar menu item, then a tap on its
        // menu_upload view.
        shadowOf(activity).clickMenuItem(R.id.action_menu);
        activity.findViewById(R.id.menu_upload).performClick();
        settle();
    }

    private static byte[] tone() throws Exception {
        // The bundled tone lasts about 18.07 s, as the range bar reports in uploadsChosenPart;
        // trimRules doubles it to 36.14 s and cuts it short.
        return Okio.buffer(Okio.source(UploadTest.class.getResourceAsStream("/goodok/stub/files/tone1.mp3"))).readByteArray();
    }

    private static File file(String name, byte[] bytes) throws Exception {
        // A new temp directory on each call lets tests reuse any name, including non-ASCII ones,
        // without clashes.
        File file = new File(Files.createTempDirectory("upload").toFile(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was ever shown or the latest one is dismissed, so tests can assert
        // that no message is up.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(R.id.message_text)).getText().toString();
    }

    /** The system's answer to a storage permission request. */
    private static Intent answer(int result) {
        // These two extras are the ones Android puts in a permission request's result: one
        // permission name and its grant result. Passing this intent to receiveResult delivers the
        // user's choice to the activity.
        return new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
    }

    private static void clickDialogOk() {
        // The right button of the app's message dialog, which these tests use as OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.message_button_right).performClick();
    }

    private void pick(int resultCode, Intent data) {
        activity.findViewById(R.id.button_choose_file).performClick();
        // The chooser's intent is taken back and answered, so the activity gets the result for its
        // own request. This needs the storage permission granted already; otherwise the click
        // starts a permission request instead.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
    }

    private static UploadTrimGudokActivity trim(Intent intent) throws Exception {
        UploadTrimGudokActivity trim = Robolectric.buildActivity(UploadTrimGudokActivity.class, intent).setup().get();
        settle();
        return trim;
    }

    private static UploadTrimGudokActivity trim(File mp3) throws Exception {
        // start needs an activity to launch from, and a bare one is enough. The intent it records
        // is then replayed into trim(Intent).
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UploadTrimGudokActivity.start(Uri.fromFile(mp3), host);
        return trim(shadowOf(host).getNextStartedActivity());
    }

    private static void touch(RangeSeekBar bar, double seconds) {
        // x leaves a 10 dp radius free at each end of the bar and spreads the rest linearly. For
        // example, with a width of 1000 px and density 1, r = 10, and 4 s of 18.07 s gives x = 10
        // + 0.221 × 980 ≈ 227 px.
        float radius = 10 * bar.getResources().getDisplayMetrics().density;
        float x = (float) (radius + seconds / bar.getAbsoluteMaxValue() * (bar.getWidth() - 2 * radius));
        // A tap with no move. The checks in uploadsChosenPart show that a tap at 4 s sets the
        // lower thumb and a tap at 15 s sets the upper one.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
    }

    /** The action bar's item with the given title, as the user sees it. */
    private static View actionItem(View view, String title) {
        // Depth-first over the view tree. The first shown TextView whose text equals title wins,
        // so items that are present but hidden are skipped.
        if (view instanceof TextView && view.isShown() && title.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = actionItem(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void pressDone(Activity trim) throws Exception {
        View done = actionItem(trim.getWindow().getDecorView(), trim.getString(R.string.done));
        // Fails with a message rather than a NullPointerException when the item is not shown.
        assertTrue("no Done in the action bar", done != null);
        done.performClick();
    }

    /** Agreements, a chosen mp3, a part picked on the range bar, preview, upload of that part. */
    @Test
    public void uploadsChosenPart() throws Exception {
        openUpload("380501112233", "1111");
        waitFor(() -> activity.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        View chooseButton = activity.findViewById(R.id.button_choose_file);
        // The choose button stays disabled until both agreement boxes are checked; either one
        // alone is not enough.
        assertFalse(chooseButton.isEnabled());
        activity.findViewById(R.id.cb_eula_agree).performClick();
        assertFalse(chooseButton.isEnabled());
        activity.findViewById(R.id.cb_legacy_agree).performClick();
        assertTrue(chooseButton.isEnabled());
        // Granted before the click, so the click opens the content chooser directly;
        // checksChosenFile covers the case without it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        chooseButton.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());

        // The Cyrillic name checks that the trim screen shows the chosen file's own name.
        File mp3 = file("Моя мелодія.mp3", tone());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mp3)));
        UploadTrimGudokActivity trim = trim(shadowOf(activity).getNextStartedActivity());
        RangeSeekBar bar = (RangeSeekBar) trim.findViewById(R.id.seek_bar);
        // 180 is the bar's maximum before the file is measured; a change means the real duration
        // is known.
        waitFor(() -> bar.getAbsoluteMaxValue() != 180);
        assertEquals("Моя мелодія.mp3", ((TextView) trim.findViewById(R.id.txt_filename)).getText().toString());
        assertEquals(18.07, bar.getAbsoluteMaxValue(), 0.01);
        // At first the whole file is selected, so the upper thumb sits at the full 18.07 s.
        assertEquals(18.07, bar.getSelectedMaxValue(), 0.01);
        touch(bar, 4);
        touch(bar, 15);
        assertEquals(4, bar.getSelectedMinValue(), 0.2);
        assertEquals(15, bar.getSelectedMaxValue(), 0.2);

        // Playback reads source.mp3 in the trim screen's files directory. Robolectric's player is
        // given media info for that path: 18072 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(trim.getFilesDir(), "source.mp3").getPath()),
                new ShadowMediaPlayer.MediaInfo(18072, 0));
        ImageView play = (ImageView) trim.findViewById(R.id.play_icon);
        play.performClick();
        // Level 1 marks playing; after the upload it is back to 0, so playback stopped.
        assertEquals(1, play.getDrawable().getLevel());

        pressDone(trim);
        waitFor(() -> trim.getString(R.string.upload_gudok_success).equals(dialogText()));
        assertEquals(0, play.getDrawable().getLevel());
        JsonNode personal = server.getSubscriber("380501112233").path("personal_content");
        // The server's upload appends one item, so the second, last item is the new part.
        assertEquals(2, personal.size());
        File uploaded = file("up.mp3", server.getUpload(personal.get(1).path("code").asText()));
        // Decoding the bytes the server stored gives the selected span, about 11 s, within 0.04 s;
        // so the app sent only the chosen part.
        assertEquals(bar.getSelectedMaxValue() - bar.getSelectedMinValue(),
                SoundFile.create(uploaded, null).getDuration(), 0.04);
        clickDialogOk();
        // OK on the success dialog closes the trim screen.
        assertTrue(trim.isFinishing());
    }

    /** A full upload list sends the user to the cabinet; the content stays hidden. */
    @Test
    public void refusesWhenListFull() throws Exception {
        openUpload("380933334455", "3333");
        // The refusal comes on opening, before any file is chosen.
        waitFor(() -> activity.getString(R.string.uploaded_list_to_much).equals(dialogText()));
        assertEquals(View.GONE, activity.findViewById(R.id.content_layout).getVisibility());
        clickDialogOk();
        // OK moves to the cabinet, whose title the activity takes on.
        assertEquals(activity.getString(R.string.cabinet), activity.getTitle().toString());
    }

    /** Permission request, asked again after a refusal, then the type, size and empty-result checks of the chosen file. */
    @Test
    public void checksChosenFile() throws Exception {
        openUpload("380501112233", "1111");
        waitFor(() -> activity.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.cb_eula_agree).performClick();
        activity.findViewById(R.id.cb_legacy_agree).performClick();
        // Without the permission, this click starts a permission request instead of the chooser.
        activity.findViewById(R.id.button_choose_file).performClick();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertFalse(Intent.ACTION_GET_CONTENT.equals(ask.getAction()));
        ShadowActivity.PermissionsRequest refused = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, refused.requestedPermissions[0]);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, answer(PackageManager.PERMISSION_DENIED));
        // With a rationale to show, a second click asks again, so a new request object is
        // recorded.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        activity.findViewById(R.id.button_choose_file).performClick();
        assertNotSame(refused, shadowOf(activity).getLastRequestedPermission());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Granting lets the app go on and start the chooser, whose intent is answered next.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, answer(PackageManager.PERMISSION_GRANTED));
        // mp3 bytes under a .wav name are refused, so the type check goes by the file's extension.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("a.wav", tone()))));
        assertEquals(activity.getString(R.string.error_file_type), dialogText());
        clickDialogOk();
        // The upper-case .MP3 passes the type check. setLength pads the file to 10 × 1048576 =
        // 10485760 bytes, which the app refuses by size.
        File big = file("big.MP3", tone());
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            raf.setLength(10 * 1048576);
        }
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        assertEquals(activity.getString(R.string.error_file_size), dialogText());
        clickDialogOk();
        // An OK result without data gives a toast, not a dialog.
        pick(Activity.RESULT_OK, new Intent());
        assertEquals(activity.getString(R.string.upload_gudok_choose_fail), ShadowToast.getTextOfLatestToast());
        pick(Activity.RESULT_CANCELED, null);
        // Every activity started so far must be implicit, so none of the picks opened the trim
        // screen.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
        assertNull(dialogText());
    }

    /** Trim rules: too short or unreadable files close, a long file selects at most 30 s, a refused upload can retry, an unwritable part is an error. */
    @Test
    public void trimRules() throws Exception {
        signIn("380501112233", "1111");
        byte[] tone = tone();
        // Only the first 72 × 139 = 10008 bytes of the tone, too short a sound to trim; OK then
        // closes the screen.
        UploadTrimGudokActivity trim = trim(file("short.mp3", Arrays.copyOf(tone, 72 * 139)));
        waitFor(() -> trim.getString(R.string.error_sound_file_size).equals(dialogText()));
        clickDialogOk();
        assertTrue(trim.isFinishing());

        // 4000 zero bytes hold no readable audio.
        UploadTrimGudokActivity broken = trim(file("broken.mp3", new byte[4000]));
        waitFor(() -> broken.getString(R.string.trim_mp3_error).equals(dialogText()));

        byte[] twice = Arrays.copyOf(tone, tone.length * 2);
        // The tone twice in a row lasts 2 × 18.07 = 36.14 s, and the selection is capped at the
        // first 30 s.
        System.arraycopy(tone, 0, twice, tone.length, tone.length);
        UploadTrimGudokActivity longTrim = trim(file("long.mp3", twice));
        RangeSeekBar bar = (RangeSeekBar) longTrim.findViewById(R.id.seek_bar);
        waitFor(() -> bar.getAbsoluteMaxValue() != 180);
        assertEquals(36.14, bar.getAbsoluteMaxValue(), 0.01);
        assertEquals(0, bar.getSelectedMinValue(), 0);
        assertEquals(30, bar.getSelectedMaxValue(), 0);

        synchronized (server) {
            // With at most 1000 bytes allowed, the server refuses the multipart part with
            // WRONG_PARAMETERS, which the app reports as too big.
            server.getData().put("upload_max_bytes", 1000);
        }
        pressDone(longTrim);
        waitFor(() -> longTrim.getString(R.string.upload_gudok_big_size_error).equals(dialogText()));
        clickDialogOk();
        settle();
        // After a refusal the screen stays open, and a retry reaches the server again with the
        // same answer.
        pressDone(longTrim);
        waitFor(() -> longTrim.getString(R.string.upload_gudok_big_size_error).equals(dialogText()));
        clickDialogOk();
        settle();

        File part = new File(longTrim.getFilesDir(), "melody.mp3");
        // A directory in place of melody.mp3 makes writing the trimmed part fail; mkdirs is true
        // only if the directory is created here.
        part.delete();
        assertTrue(part.mkdirs());
        pressDone(longTrim);
        waitFor(() -> longTrim.getString(R.string.error_unknown).equals(dialogText()));
    }
}
