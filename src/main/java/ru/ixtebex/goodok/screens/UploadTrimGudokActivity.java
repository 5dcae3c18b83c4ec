/*
 * Lets the user pick a fragment of a chosen audio file, preview it and upload only that fragment.
 * On creation a background task copies the content URI into private storage and decodes it into a
 * SoundFile, whose duration then sets the range bar; files shorter than ten seconds close the
 * screen with a message. The play icon toggles AudioPlayer over the selected range, and its
 * progress is mapped onto the bar. The done action stops playback and runs an upload task that
 * writes the selected range to a second private file, uploads it and then deletes it. sourceFile
 * and soundFile are filled by the first task and read by playback and upload.
 */
package ru.ixtebex.goodok.screens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.ui.BaseActivity;
import ru.ixtebex.goodok.ui.GudokAsyncTask;
import ru.ixtebex.goodok.ui.MessageDialog;
import ru.ixtebex.goodok.ui.views.seekbar.RangeSeekBar;
import ru.ixtebex.goodok.util.AudioPlayer;
import ru.ixtebex.goodok.util.UriUtils;
import ru.ixtebex.goodok.util.Utils;
import ru.ixtebex.goodok.util.soundfile.SoundFile;

public class UploadTrimGudokActivity extends BaseActivity {
    private static final String ARG_AUDIO_FILE_URI = "ARG_AUDIO_FILE_URI";
    private static final String SOURCE_FILE_NAME = "source.mp3";
    private static final String TRIMMED_FILENAME = "melody.mp3";
    /**
     * Decoded files shorter than this, in seconds, are rejected in
     * CreateSourceAndSoundFilesTask.onSuccess.
     */
    private static final float MIN_SOUND_FILE_DURATION_SEC = 10f;
    /**
     * Initial and capped end of the selected range, in seconds.
     */
    private static final float MAX_FRAGMENT_DURATION = 30f;

    private String TAG = UploadTrimGudokActivity.class.getName();
    private RangeSeekBar seekBar;
    private SoundFile soundFile;
    private AudioPlayer audioPlayer;
    private File sourceFile;
    private ImageView playImage;
    private TextView txtFileName;
    private UploadGudokTask uploadGudokTask;
    /**
     * Read by onPrepareOptionsMenu to decide whether the done action is inflated; cleared while an
     * upload runs and set again on upload error.
     */
    private boolean isShowDoneButton = true;

    public static void start(Uri audioFileUri, Context context) {
        Intent intent = new Intent(context, UploadTrimGudokActivity.class);
        intent.putExtra(ARG_AUDIO_FILE_URI, audioFileUri);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upload_trim);

        seekBar = (RangeSeekBar) findViewById(R.id.seek_bar);
        // Initial 0–180 second range, replaced by the decoded duration in setupRangeBar.
        seekBar.setRangeValues(0f, 180f);
        seekBar.setSelectedMaxValue(MAX_FRAGMENT_DURATION);

        Uri audioFileUri = getIntent().getParcelableExtra(ARG_AUDIO_FILE_URI);
        txtFileName = (TextView)findViewById(R.id.txt_filename);
        txtFileName.setText(UriUtils.extractFilename(getApplicationContext(), audioFileUri));
        // Copying and decoding run in the background; the range bar is only fitted to the real
        // duration once this task succeeds.
        new CreateSourceAndSoundFilesTask(audioFileUri).execute();

        playImage = (ImageView)findViewById(R.id.play_icon);
        audioPlayer = new AudioPlayer(getApplicationContext());
        // Both player callbacks post their view changes through runOnUiThread; level 0 on the play
        // drawable is the stopped state and level 1 the playing state.
        audioPlayer.setOnCompletionListener(() -> runOnUiThread(() -> {
            playImage.getDrawable().setLevel(0);
            playImage.invalidate();

            seekBar.hidePlayProgressBar();
        }));
        // The player reports percent of the whole file, so the selection start percent is
        // subtracted and the rest scaled to the selection length. Example: absolute max 100 s,
        // selection 20–50 s, player at 35%: (35 − 20) × 100 / 30 = 50, half of the selection.
        audioPlayer.setOnProgressListener(percent -> runOnUiThread(() -> {
            // convert player percents to seekber percents
            double seekbarPercent = (percent - (seekBar.getSelectedMinValue() / seekBar.getAbsoluteMaxValue() * 100))
                * seekBar.getAbsoluteMaxValue() / (seekBar.getSelectedMaxValue() - seekBar.getSelectedMinValue());
            seekBar.setPlayProgress(seekbarPercent);
        }));
    }

    private void setupRangeBar() {
        // Both are needed; the bar is set up in onCreate and the sound file only after decoding.
        if(soundFile != null && seekBar != null) {
            float duration = soundFile.getDuration();
            seekBar.setRangeValues(0f, duration);
            // A 12 s file selects 0–12; a 95 s file selects 0–30.
            seekBar.setSelectedMaxValue(duration >= MAX_FRAGMENT_DURATION ? MAX_FRAGMENT_DURATION : duration);
        }
    }

    public MessageDialog lastDialog;

    /**
     * The dialog's OK both dismisses it and finishes the activity, so any error shown here ends
     * the screen.
     */
    private void showFatalError(int id) {
        lastDialog = new MessageDialog(this);
        lastDialog.setup(
                Html.fromHtml(getString(id)), 0, R.string.ok, new MessageDialog.ClickListenerAdapter() {
                    @Override
                    public void onClickRight() {
                        lastDialog.dismiss();
                        finish();
                    }
                })
        .show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on each invalidateOptionsMenu call, so clearing first keeps the done
        // item from being added twice.
        menu.clear();
        if(isShowDoneButton) {
            getMenuInflater().inflate(R.menu.upload_trim_gudok_actionbar, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                result = true;
                break;
            case R.id.action_done:
                pressDone();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void pressDone() {
        // Playback is stopped before the upload so the player and the trim do not run together.
        stopPlay();
        uploadGudokTask = new UploadGudokTask();
        uploadGudokTask.execute();
    }

    public void onPlayClick(View view) throws IOException {

        if (audioPlayer.isPlaying()) {
            stopPlay();
        }
        else {
            startPlay();
        }
    }

    private void stopPlay() {
        playImage.getDrawable().setLevel(0);
        audioPlayer.stop();

        seekBar.hidePlayProgressBar();
    }

    private void startPlay() throws IOException {
        playImage.getDrawable().setLevel(1);
        seekBar.showPlayProgressBar();

        // Plays only the selected range, converted from seconds to milliseconds.
        audioPlayer.play(sourceFile.getAbsolutePath(), toMillis(seekBar.getSelectedMinValue()), toMillis(seekBar.getSelectedMaxValue()));
    }

    @Override
    protected void onStop() {
        if(audioPlayer != null) {
            audioPlayer.stop();
        }

        // The upload task is handed to stopTask when the activity stops; it is still null if done
        // was never pressed.
        stopTask(uploadGudokTask);

        super.onStop();
    }

    /* Creates sound file then read it for visualisation */
    class CreateSourceAndSoundFilesTask extends GudokAsyncTask<Void> {

        private final Uri sourceUri;
        private Throwable error;

        CreateSourceAndSoundFilesTask(Uri sourceUri) {
            super(UploadTrimGudokActivity.this);

            this.sourceUri = sourceUri;
        }

        @Override
        protected Void onProcess() throws ApiException {
            try {
                Log.d(TAG, "create files from uri " + sourceUri);

                // Overwrites any earlier source.mp3 in private storage with the chosen audio.
                OutputStream os = openFileOutput(SOURCE_FILE_NAME, MODE_PRIVATE);
                InputStream is = getContentResolver().openInputStream(sourceUri);
                Utils.copy(is, os);

                // Points at the file just written, since openFileOutput stores it in
                // getFilesDir().
                sourceFile = new File(getFilesDir() + "/" + SOURCE_FILE_NAME);
                soundFile = SoundFile.create(sourceFile, new SoundFile.ProgressListener() {
                    public boolean reportProgress(double fractionComplete) {
                        Log.w("###","progress " + fractionComplete + "  " + soundFile);
                        return true;
                    }
                });
            }
            catch (Throwable e) {
                Log.e(TAG, e.getMessage(), e);

                error = e;
                throw new ApiException(StatusCode.INTERNAL_ERROR, e);
            }

            return null;
        }

        @Override
        protected void onSuccess(Void aVoid) {
            // Files under MIN_SOUND_FILE_DURATION_SEC get a dialog whose OK finishes the activity
            // instead of a range bar.
            if(soundFile.getDuration() < MIN_SOUND_FILE_DURATION_SEC) {
                lastDialog = new MessageDialog(UploadTrimGudokActivity.this);
                lastDialog.setup(
                        Html.fromHtml(getString(R.string.error_sound_file_size)), 0, R.string.ok, new MessageDialog.ClickListenerAdapter() {
                            @Override
                            public void onClickRight() {
                                lastDialog.dismiss();
                                finish();
                            }
                        })
                .show();
            }
            else {
                setupRangeBar();
            }
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            // Only an out-of-memory failure gets its own message; any other failure shows the
            // generic trim error.
            if (error instanceof OutOfMemoryError) {
                showFatalError(R.string.trim_mp3_out_of_memory);
            }
            else {
                showFatalError(R.string.trim_mp3_error);
            }
        }
    }

    private class UploadGudokTask extends GudokAsyncTask<Void> {

        UploadGudokTask() {
            super(UploadTrimGudokActivity.this, false, false);

            // Shows the dim progress view while the upload runs.
            setProgressView(R.id.progress_bar_dim);
            setErrorLayout(null, null);

            // Errors not handled in onError below are shown as a message box by the base task.
            showMessageBoxOnError = true;
        }

        @Override
        protected Void onProcess() throws ApiException {
            // If trimming throws IOException, file is null, no upload is made and the error shows.
            File file = trimFile((float)seekBar.getSelectedMinValue(), (float)seekBar.getSelectedMaxValue());

            // The file is deleted only after uploadGudok returns; if the upload throws, melody.mp3
            // stays in private storage until the next trim overwrites it.
            if(file != null) {
                getApi().uploadGudok(getToken(), file);
                file.delete();
            } else {
                throw new ApiException(StatusCode.INTERNAL_ERROR, null);
            }

            return null;
        }

        @Override
        protected void onSuccess(Void aVoid) {
            lastDialog = new MessageDialog(UploadTrimGudokActivity.this);
            lastDialog.setup(
                    Html.fromHtml(getString(R.string.upload_gudok_success)), 0, R.string.ok, new MessageDialog.ClickListenerAdapter() {
                        @Override
                        public void onClickRight() {
                            lastDialog.dismiss();
                            finish();
                        }
                    })
            .show();
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            // Brings back the done action so the user can retry after any failure.
            isShowDoneButton = true;
            invalidateOptionsMenu();

            switch (resultStatus) {
                // WRONG_PARAMETERS is shown as the fragment-too-big message; every other status
                // goes to the base handling.
                case WRONG_PARAMETERS: {
                    errorMessage(R.string.upload_gudok_big_size_error);
                    break;
                }
                default: {
                    super.onError(resultStatus);
                    break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hiding done while the task runs keeps the user from starting a second upload.
            isShowDoneButton = false;
            invalidateOptionsMenu();
        }
    }

    /**
     * Writes the selected seconds range of the decoded sound into melody.mp3, overwriting it, and
     * returns that file, or null if writing throws IOException.
     */
    private File trimFile(float startTime, float endTime) {
        File file = null;

        try {
            FileOutputStream os = openFileOutput(TRIMMED_FILENAME, MODE_PRIVATE);
            soundFile.writeFile(os, startTime, endTime);
            file = new File(getFilesDir() + "/" + TRIMMED_FILENAME);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return file;
    }

    /**
     * Rounds to the nearest millisecond, e.g. 12.3456 s becomes 12346 ms.
     */
    private static int toMillis(double sec) {
        return (int) Math.round(sec * 1000);
    }
}
