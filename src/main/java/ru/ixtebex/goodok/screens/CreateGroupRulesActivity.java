/*
 * Lets the user build a named group of up to ten phone numbers, either new or prefilled from a
 * GroupPlayConditions passed in for editing, and sends it to the server. Each number lives in an
 * inflated row inside phonesContainer. pressDone reads every row, validates the name and numbers,
 * then runs CreateGroupTask when no group was passed in, or UpdateGroupTask otherwise. Both tasks
 * share GroupTask, which shows a progress overlay and hides the done action while running, and
 * restores the action on error. A contact picker can fill a row: the row is remembered in
 * currentPhoneEditText, and onActivityResult normalizes the picked number before writing it there.
 */
package ru.ixtebex.goodok.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import ru.ixtebex.api.kotlin.GroupPlayConditions;
import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.api.kotlin.widget.PhoneEditText;
import ru.ixtebex.api.kotlin.widget.PhoneUtils;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.ui.BaseActivity;
import ru.ixtebex.goodok.ui.GudokAsyncTask;
import ru.ixtebex.goodok.ui.MessageDialog;
import ru.ixtebex.goodok.util.Utils;

@SuppressWarnings({"FieldCanBeLocal", "MagicConstant"})
public class CreateGroupRulesActivity extends BaseActivity {

    public static final String GROUP_PARAM = "GROUP_PARAM";
    // Upper bound on phone rows; updateAddPhoneButton hides the add button once the container
    // holds this many.
    private static final int MAX_PHONES = 10;
    private static final String CONTENT_ID_PARAM = "CONTENT_ID_PARAM";
    private TextView groupNameView;
    private GroupPlayConditions groupPlayConditions;
    private String contentId;
    private View addPhoneButton;
    private LinearLayout phonesContainer;
    // Read by onPrepareOptionsMenu; while false the done action is not inflated, so it cannot be
    // tapped during a request.
    private boolean isDoneButtonVisible = true;
    private CreateGroupTask createGroupTask;
    private UpdateGroupTask updateGroupTask;
    private ScrollView scrollView;
    // Row whose contact button was tapped last; onActivityResult writes the picked number into it
    // and ignores pick results while it is null.
    private PhoneEditText currentPhoneEditText;
    // Chooses in CreateGroupTask between presetting an auto-reply rule and creating a group, and
    // whether the new group is added to PlayRulesActivity.
    private PlayRulesActivity.Mode mode = PlayRulesActivity.Mode.DEFAULT;

    // Opens the screen for a new group tied to contentId; mode is passed under the literal "mode"
    // key that onCreate reads back.
    public static void startCreate(Activity context, String contentId, PlayRulesActivity.Mode mode) {
        Intent intent = new Intent(context, CreateGroupRulesActivity.class);
        intent.putExtra(CONTENT_ID_PARAM, contentId);
        intent.putExtra("mode", mode);
        context.startActivityForResult(intent, 11);
    }

    // Opens the screen prefilled from an existing group; no content id or mode extra is put here.
    public static void startEdit(Activity context, GroupPlayConditions group) {
        Intent intent = new Intent(context, CreateGroupRulesActivity.class);
        intent.putExtra(GROUP_PARAM, group);
        context.startActivityForResult(intent, PlayRulesActivity.REQUEST_CODE_EDIT_GROUP);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_rules);

        setupActionBar();
        setTitle(R.string.create_group);

        groupNameView = (TextView) findViewById(R.id.group_name);
        // A non-null group here means edit mode; it decides both the initial rows and which task
        // pressDone runs.
        groupPlayConditions = (GroupPlayConditions) getIntent().getSerializableExtra(GROUP_PARAM);
        contentId = getIntent().getStringExtra(CONTENT_ID_PARAM);
        mode = (PlayRulesActivity.Mode) getIntent().getSerializableExtra("mode");

        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        phonesContainer = (LinearLayout) findViewById(R.id.phones_container);
        // Starts from an empty container so its child count equals the number of phone rows added
        // below.
        phonesContainer.removeAllViews();
        addPhoneButton = findViewById(R.id.add_phone);
        addPhoneButton.setOnClickListener(v -> addPhoneLayoutItem(null));

        // A new group starts with one empty row; an edited one gets a row per stored number.
        if (groupPlayConditions == null) {
            addPhoneLayoutItem(null);
        } else {
            initFormData();
        }

        // Taken after the rows are added, since each added row requests focus for its own field.
        groupNameView.requestFocus();

        findViewById(R.id.home_up_button).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btn_done).setOnClickListener(v -> pressDone());

        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
        //Скролим дважды
        scrollView.smoothScrollTo(0, 0);
        // The 250 ms second scroll runs after the 100 ms scrolls that addPhoneLayoutItem posts,
        // returning the view to the top.
        new Handler().postDelayed(() -> scrollView.smoothScrollTo(0, 0), 250);
    }

    private void initFormData() {
        groupNameView.setText(groupPlayConditions.getName());
        // An edited group without numbers still gets one empty row, so the form is never left with
        // none.
        if (groupPlayConditions.getMsisdns() == null || groupPlayConditions.getMsisdns().size() == 0) {
            addPhoneLayoutItem(null);
            return;
        }

        for (Long msisdn : groupPlayConditions.getMsisdns()) {
            addPhoneLayoutItem(msisdn);
        }
    }

    // Appends one phone row, optionally filled with msisdn, wires its delete and contact buttons
    // and focuses it; callers pass null for an empty row.
    public void addPhoneLayoutItem(Long msisdn) {

        final LinearLayout phoneLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.group_phone_item, null);
        phonesContainer.addView(phoneLayout);

        // Deleting the only remaining row just clears its field, so the container keeps at least
        // one row for pressDone to read.
        phoneLayout.findViewById(R.id.delete_button).setOnClickListener(v -> {

            if (phonesContainer.getChildCount() == 1) {
                View txt = phoneLayout.findViewById(R.id.edit_phone);
                ((PhoneEditText) txt).clear();
            } else {
                phonesContainer.removeView(phoneLayout);
                updateAddPhoneButton();
            }

        });

        // Posted with a delay so the scroll happens after the new row is laid out and brings it
        // into view.
        new Handler().postDelayed(
                () -> scrollView.smoothScrollBy(0, 500),
                100

        );

        updateAddPhoneButton();

        final PhoneEditText phoneEditText = (PhoneEditText) phoneLayout.findViewById(R.id.edit_phone);

        phoneEditText.requestFocus();

        phoneEditText.setPrefixStyleRes(R.style.phone_edit_text);

        // Remembers which row asked before picking, because the result arrives later in
        // onActivityResult with no reference to the row.
        phoneEditText.initUserContactsPicker(new ContactPhonePicker() {
            @Override
            public void pickContact() {
                currentPhoneEditText = phoneEditText;
                CreateGroupRulesActivity.this.pickContact();
            }
        });

        if (msisdn != null) {
            phoneEditText.setText(msisdn.longValue());
        }
    }

    private void updateAddPhoneButton() {
        addPhoneButton.setVisibility(phonesContainer.getChildCount() >= MAX_PHONES ? View.GONE : View.VISIBLE);
    }

    private void pressDone() {
        // The progress overlay is visible while a GroupTask runs, so a repeated tap during a
        // request returns here without starting a second one.
        boolean showProgress = findViewById(R.id.progress_bar_dim).getVisibility() != View.VISIBLE;
        if (!showProgress) {
            return;
        }

        List<Long> msisdns = new ArrayList<>();
        String name = groupNameView.getText().toString();
        // A new group is sent with id -1 and an empty code; for edits the stored id and code are
        // carried into the group UpdateGroupTask sends.
        Long id = groupPlayConditions == null ? -1L : groupPlayConditions.getId();
        String code = groupPlayConditions == null ? "" : groupPlayConditions.getCode();

        if (StringUtils.isBlank(name)) {
            showError(R.string.create_group_error_name);
            return;
        }

        // Stops at the first incomplete row, so one bad number blocks saving; the raw digits of
        // each ready row are parsed as a Long.
        for (int i = 0; i < phonesContainer.getChildCount(); i++) {
            View phoneView = phonesContainer.getChildAt(i);
            final PhoneEditText phoneText = (PhoneEditText) phoneView.findViewById(R.id.edit_phone);
            if (!phoneText.isPhoneReady()) {
                showError(R.string.create_group_error_phone);
                return;
            }
            msisdns.add(Long.valueOf(phoneText.getRawPhone()));
        }

        if (!checkDuplicates(msisdns)) {
            return;
        }

        // Only the spaces-removed name is sent to the server, while this object keeps the name as
        // typed.
        final GroupPlayConditions group = new GroupPlayConditions(name, msisdns, id, code);

        // Checked after the numbers, so number errors show first.
        if (!isGroupNameValid(name)) {
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setup(Html.fromHtml(getString(R.string.error_group_name)),
                    R.string.ok,
                    new MessageDialog.ClickListenerAdapter() {
                        @Override
                        public void onClickRight() {
                            dialog.hide();
                        }
                    })
                    .show();

            return;
        }

        if (groupPlayConditions == null) {
            createGroupTask = new CreateGroupTask(group);
            createGroupTask.execute();
        } else {
            updateGroupTask = new UpdateGroupTask(group);
            updateGroupTask.execute();
        }
    }

    // Returns false after showing one message that lists each repeated number, formatted, on its
    // own line.
    private boolean checkDuplicates(List<Long> msisdns) {
        Set<Long> duplicates = Utils.findDuplicates(msisdns);
        if (!duplicates.isEmpty()) {
            String errorStr = getString(R.string.create_group_phone_duplicate_error);
            for (Long duplicate : duplicates) {
                errorStr += PhoneUtils.formatPhone(duplicate + "") + "\n";
            }

            showError(errorStr);
            return false;
        }
        return true;
    }

    // Accepts only Latin letters, digits and spaces, case-insensitively: "Team 7" passes, while
    // "Team-7" fails at the hyphen. An empty string passes, but pressDone rejects blank names
    // earlier.
    private static boolean isGroupNameValid(String s) {
        s = s.toLowerCase();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            boolean result = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == ' ';
            if (!result) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Inflated on each prepare only while the flag is set, so showDoneButton's invalidate call
        // adds or removes the done action.
        if (isDoneButtonVisible) {
            getMenuInflater().inflate(R.menu.activity_create_group_action_bar, menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.done:
                pressDone();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Toggles the keyboard for the focused view and the done action together; invalidating the
    // menu makes onPrepareOptionsMenu rerun with the new flag.
    private void showDoneButton(boolean show) {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (show) {
                imm.showSoftInput(view, 0);
            } else {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        isDoneButtonVisible = show;
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onStop() {
        // Both task fields go to stopTask when the screen stops, whichever one ran.
        stopTask(createGroupTask);
        stopTask(updateGroupTask);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only an accepted pick while a row is remembered; every other result goes to
        // BaseActivity.
        if (103 == requestCode && Activity.RESULT_OK == resultCode && currentPhoneEditText != null) {
            String number = Utils.parseNumber(data, this);
            number = normalizePhone(number);
            // normalizePhone turns null into "", which fails this check and shows the format toast.
            if (!number.startsWith("380")) {
                Toast.makeText(this, getString(R.string.phone_format_error), Toast.LENGTH_LONG).show();
            } else {
                // A number passing the check is written digits-only into the remembered row.
                currentPhoneEditText.setUnFormattedPhone(number);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Strips non-digits, then makes the result start with 38. For example, "(050) 123-45-67"
    // becomes "0501234567", which starts with 0, so "38" is prefixed to give "380501234567".
    // Digits starting with "80" get "3" prefixed, digits starting with "38" are kept, and anything
    // else gets "38" prefixed. Null gives an empty string.
    private String normalizePhone(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "").trim().startsWith("0") ? "38" + phone.replaceAll("\\D", "").trim() :
                phone.replaceAll("\\D", "").trim().startsWith("80") ? "3" + phone.replaceAll("\\D", "").trim() :
                        phone.replaceAll("\\D", "").trim().startsWith("38") ? phone.replaceAll("\\D", "").trim() : "38" + phone.replaceAll("\\D", "").trim();
    }

    // Shared base for both requests: the progress overlay it sets is what pressDone checks to
    // ignore repeated taps, and the done action is hidden for the request's duration.
    private abstract class GroupTask extends GudokAsyncTask<Void> {
        GroupPlayConditions group;

        GroupTask(GroupPlayConditions group) {
            super(CreateGroupRulesActivity.this, false, false);
            setProgressView(R.id.progress_bar_dim);
            this.group = group;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDoneButton(false);
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            // WRONG_PARAMETERS gets a phone-number message, and other codes fall back to
            // GudokAsyncTask handling. Either way the done action returns so the user can correct
            // and retry.
            if (resultStatus == StatusCode.WRONG_PARAMETERS) {
                errorMessage(R.string.wrong_msisdn_error);
            } else {
                super.onError(resultStatus);
            }
            showDoneButton(true);
        }
    }

    // Saves edits to an existing group, identified by its code and id, with spaces removed from
    // the name.
    private class UpdateGroupTask extends GroupTask {

        UpdateGroupTask(GroupPlayConditions group) {
            super(group);
        }

        @Override
        protected Void onProcess() throws ApiException {
            getApi().updateGroupPlayConditions(getToken(),
                    group.getCode(),
                    group.getId(),
                    deleteBlanks(group.getName()),
                    group.getMsisdns());
            return null;
        }

        /**
         * Returns the edited group under GROUP_PARAM with RESULT_OK, so the caller can read back
         * its new values.
         */
        @Override
        protected void onSuccess(Void aVoid) {
            Intent intent = new Intent();
            intent.putExtra(GROUP_PARAM, group);
            CreateGroupRulesActivity.this.setResult(RESULT_OK, intent);
            CreateGroupRulesActivity.this.finish();
        }
    }

    // Creates a group for contentId; in AUTO_REPLY mode it presets a rule instead and keeps no
    // server result.
    public class CreateGroupTask extends GroupTask {
        private GroupPlayConditions result;

        CreateGroupTask(GroupPlayConditions group) {
            super(group);
        }

        @Override
        protected Void onProcess() throws ApiException {

            if (mode == PlayRulesActivity.Mode.AUTO_REPLY) {
                getApi().presetGroupPlayRule(getToken(),
                        contentId,
                        deleteBlanks(group.getName()),
                        group.getMsisdns());
            } else {
                result = getApi().createGroupPlayConditions(getToken(),
                        contentId,
                        deleteBlanks(group.getName()),
                        group.getMsisdns());
            }

            return null;
        }

        @Override
        protected void onSuccess(Void aVoid) {
            CreateGroupRulesActivity.this.setResult(RESULT_OK);
            // Only DEFAULT mode adds to PlayRulesActivity, preferring the server's returned group
            // over the local one, which still carries id -1.
            if (mode == PlayRulesActivity.Mode.DEFAULT) {
                PlayRulesActivity.addGroup((result != null) ? result : group);
            }
            CreateGroupRulesActivity.this.finish();
        }
    }

    @NonNull
    private String deleteBlanks(String string) {
        return string.replace(" ", "");
    }
}
