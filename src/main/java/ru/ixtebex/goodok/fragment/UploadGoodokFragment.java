/*
 * Screen for uploading a personal melody. When the view is created it fetches the first page of
 * the subscriber's ringtones and makes the content layout visible only if fewer than
 * MAX_UPLOADED_MELODIES personal items come back. Two agreement checkboxes gate the choose button.
 * A click checks the storage read permission and requests it if missing; the permission callback
 * re-enters the same check, so the picker opens once access is granted. A picked Uri must pass an
 * extension check and then a size check before it is handed to the trim activity.
 */
package ru.ixtebex.goodok.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import ru.ixtebex.api.kotlin.PageRingtones;
import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.api.Api;
import ru.ixtebex.goodok.screens.MainActivity;
import ru.ixtebex.goodok.screens.UploadTrimGudokActivity;
import ru.ixtebex.goodok.ui.GudokAsyncTask;
import ru.ixtebex.goodok.ui.MessageDialog;
import ru.ixtebex.goodok.util.UriUtils;

public class UploadGoodokFragment extends SlideMenuFragment {

    /**
     * Request codes that route results back to onActivityResult and onRequestPermissionsResult;
     * the two must stay distinct.
     */
    private static final int CHOOSE_FILE_REQUEST_CODE = 123;
    private static final int READ_EXTERNAL_STORAGE_CODE = 124;

    /**
     * 10 * 1048576 = 10,485,760 bytes. checkFileSize accepts only sizes strictly below this, so a
     * file of exactly 10,485,760 bytes is rejected.
     */
    public static final int MAX_FILE_SIZE_BYTES = 10 * 1048576;
    /**
     * onSuccess compares the personal-content count against this: 0 or 1 uploads show the form, 2
     * or more show the limit dialog.
     */
    public static final int MAX_UPLOADED_MELODIES = 2;

    /**
     * Shown by onSuccess when the subscriber is under the upload limit and hidden by onError.
     */
    private View contentLayout;

    private CheckBox cbEulaAgree;
    private CheckBox cbLegacyAgree;
    private Button btnChoose;

    /**
     * Holds only the most recently started list task, so that onStop can stop it.
     */
    private LoadUploadedTask getUploadedMelodiesTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload_gudok, container, false);
        contentLayout = view.findViewById(R.id.content_layout);

        cbEulaAgree = (CheckBox) view.findViewById(R.id.cb_eula_agree);
        cbLegacyAgree = (CheckBox) view.findViewById(R.id.cb_legacy_agree);
        btnChoose = (Button) view.findViewById(R.id.button_choose_file);

        TextView txtAgree1 = (TextView) view.findViewById(R.id.txt_agree_1);
        TextView txtAgree2 = (TextView) view.findViewById(R.id.txt_agree_2);

        // fromHtml together with LinkMovementMethod makes the links in the agreement strings
        // tappable.
        txtAgree1.setText(Html.fromHtml(getString(R.string.upload_gudok_agree_1)));
        txtAgree1.setMovementMethod(LinkMovementMethod.getInstance());

        txtAgree2.setText(Html.fromHtml(getString(R.string.upload_gudok_agree_2)));
        txtAgree2.setMovementMethod(LinkMovementMethod.getInstance());

        btnChoose.setOnClickListener(v -> onChooseFileClick());
        cbEulaAgree.setOnClickListener(v -> updateButtonStatus());
        cbLegacyAgree.setOnClickListener(v -> updateButtonStatus());

        // Sets the button's initial look before any checkbox is clicked; with both boxes unchecked
        // it is disabled, light gray on a white background.
        updateButtonStatus();

        // Retry control for a failed load; it starts a new list task.
        view.findViewById(R.id.refreshErrorButton)
                .setOnClickListener(v -> startGetUploadedTask());
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startGetUploadedTask();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Hides the search menu while this screen is attached; onDetach shows it again before
        // detaching.
        getMainActivity().setMenuSearchVisible(false);
    }

    @Override
    public void onDetach() {
        getMainActivity().setMenuSearchVisible(true);
        super.onDetach();
    }

    private void updateButtonStatus() {
        // Both agreements are required. Checking just one leaves the button disabled.
        boolean enabled = cbEulaAgree.isChecked() && cbLegacyAgree.isChecked();
        btnChoose.setEnabled(enabled);
        btnChoose.setTextColor(enabled ? Color.WHITE : Color.LTGRAY);
        btnChoose.setBackgroundResource(enabled ? R.drawable.btn_red_background : R.drawable.btn_white);
    }

    private void onChooseFileClick() {
        // Only checks the permission; the picker itself is opened from inside checkPermission when
        // access is already granted.
        checkPermission();
    }

    private void showChooseFileDialogNative() {
        final Intent intent = createGetMp3Intent();
        // startActivityForResult throws ActivityNotFoundException when no app handles the intent,
        // which checkPermission catches.
        startActivityForResult(intent, CHOOSE_FILE_REQUEST_CODE);
    }

    private void showChooseFileDialogChooser() {
        final Intent getMp3Intent = createGetMp3Intent();
        // Wraps the same GET_CONTENT intent in the system chooser; it is used as the second
        // attempt when the direct launch fails.
        final Intent intent = Intent.createChooser(getMp3Intent, getString(R.string.select_file));
        startActivityForResult(intent, CHOOSE_FILE_REQUEST_CODE);
    }

    @NonNull
    private Intent createGetMp3Intent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any audio type is offered; the .mp3 restriction is enforced later from the file name.
        intent.setType("audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private void checkPermission() {
        if (hasRunTimePermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            try {
                showChooseFileDialogNative();
            } catch (ActivityNotFoundException e) {
                // no direct handler for the intent, fall back to the system chooser
                showChooseFileDialogChooser();
            } catch (Exception e) {
                // Any other failure while launching the picker only shows a short toast.
                Toast.makeText(getActivity(), R.string.error_choose_file, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean hasRunTimePermission(String permission) {
        if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            // Asks on every click, also after an earlier refusal. This call returns false and the
            // picker opens from onRequestPermissionsResult once the permission is granted.
            requestPermissions(new String[]{permission}, READ_EXTERNAL_STORAGE_CODE);
            return false;
        } else {
            return true;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_CODE: {
                // A grant re-runs checkPermission, which now passes and opens the picker. A
                // denial, or an empty result array from a cancelled request, does nothing.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    checkPermission();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Activity activity = getActivity();
        // If the fragment is no longer attached to an activity, the result is dropped.
        if (activity == null) return;

        switch (requestCode) {
            case CHOOSE_FILE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        final Uri chosenUri = data.getData();
                        // With short-circuit evaluation the size is read only after the type check
                        // passes, so at most one error dialog is shown.
                        if (checkIsFileTypeMp3(activity, chosenUri)
                                && checkFileSize(activity, chosenUri)) {
                            UploadTrimGudokActivity.start(chosenUri, activity);
                        }
                    } else {
                        // RESULT_OK without a Uri shows a toast; a cancelled pick falls through
                        // silently.
                        Toast.makeText(activity, getString(R.string.upload_gudok_choose_fail), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            default:
                // Codes this fragment did not issue are passed to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private boolean checkIsFileTypeMp3(Activity activity, Uri chosenUri) {
        String filename = UriUtils.extractFilename(activity, chosenUri);
        // an unknown file name is let through
        boolean isFileTypeMp3 = (filename == null) || filename.toLowerCase().endsWith(".mp3");
        // The name is lowercased first, so "Track.MP3" passes while "song.wav" fails and opens the
        // error dialog.
        if (!isFileTypeMp3) {
            final MessageDialog dialog = new MessageDialog(activity);
            dialog
                    .setup(Html.fromHtml(getString(R.string.error_file_type)), 0, R.string.ok, new MessageDialog.ClickListenerAdapter() {
                        @Override
                        public void onClickRight() {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return false;
        }
        return true;
    }

    private boolean checkFileSize(Activity activity, Uri chosenUri) {
        // For example, a size of 10,485,759 passes, and 10,485,760 or more opens the size error
        // dialog.
        long size = UriUtils.extractFileSize(activity, chosenUri);
        if (size < MAX_FILE_SIZE_BYTES) {
            return true;
        } else {
            final MessageDialog dialog = new MessageDialog(activity);
            dialog
                    .setup(Html.fromHtml(getString(R.string.error_file_size)), 0, R.string.ok, new MessageDialog.ClickListenerAdapter() {
                        @Override
                        public void onClickRight() {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return false;
        }
    }

    @Override
    public void onStop() {
        // Stops the last list task so its callbacks do not touch views after the screen stops.
        stopTask(getUploadedMelodiesTask);
        super.onStop();
    }

    private void startGetUploadedTask() {
        // Each call, including every retry, creates a new task and overwrites the reference; an
        // earlier task is not stopped here.
        getUploadedMelodiesTask = new LoadUploadedTask(getActivity());
        getUploadedMelodiesTask.execute();
    }

    private class LoadUploadedTask extends GudokAsyncTask<PageRingtones> {

        LoadUploadedTask(Activity activity) {
            super(activity, false, true);

            // Registers the progress_bar view with the base task.
            setProgressView(R.id.progress_bar);
        }

        @Override
        protected PageRingtones onProcess() throws ApiException {
            // Only the first page of RESULT_PER_PAGE items is requested, so the limit check in
            // onSuccess counts personal content on that page alone.
            return getApi().listRingtones(
                    getMsisdn(),
                    Api.FIRST_PAGE,
                    Api.RESULT_PER_PAGE
            );
        }

        @Override
        protected void onSuccess(PageRingtones contentPage) {
            // Example: one personal item gives 1 < 2, so the form is shown; two items trigger the
            // limit dialog and the form stays as it was.
            if (contentPage.getPersonalContent().size() < MAX_UPLOADED_MELODIES) {
                contentLayout.setVisibility(View.VISIBLE);
            } else {
                final MessageDialog dialog = new MessageDialog(UploadGoodokFragment.this.getActivity());
                dialog.setup(Html.fromHtml(UploadGoodokFragment.this.getString(R.string.uploaded_list_to_much)), 0, R.string.ok, new MessageDialog.ClickListenerAdapter() {
                            @Override
                            public void onClickRight() {
                                dialog.dismiss();
                                // Closing the limit dialog sends the user to the cabinet section
                                // instead of leaving them on an unusable form.
                                UploadGoodokFragment.this.getMainActivity().selectMenuItem(MainActivity.FragmentType.CABINET);
                            }
                        })
                        .show();
            }
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            // Clears the inherited flag before any base handling, then hides the form for every
            // error status.
            showMessageBoxOnError = false;
            contentLayout.setVisibility(View.GONE);
            switch (resultStatus) {
                // NOT_SUBSCRIBED gets no further handling beyond the hidden form; every other
                // status goes to the base onError.
                case NOT_SUBSCRIBED:
                    break;
                default:
                    super.onError(resultStatus);
            }
        }
    }
}
