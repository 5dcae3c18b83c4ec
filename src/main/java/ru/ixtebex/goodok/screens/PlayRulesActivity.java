/*
 * Lets the user choose when a piece of content plays: with no rule, in an hour range, on a weekday
 * range with a time window, or for one caller group. On creation the activity loads the group
 * list, and that load's success starts the play-rules load; setupRule then fills the form from the
 * rule that already holds this content code, or from a blank rule in auto-reply mode. Selector
 * clicks set playMode, updateRuleSelector shows the matching panel, and updateDoneButtonStatus
 * gates the done button. Done presets, deletes, or creates/updates the rule through background
 * tasks, and onStop passes each task field to stopTask. Hours and days already used by other
 * content's rules are checked by the checkIs... methods.
 */
package ru.ixtebex.goodok.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ixtebex.api.kotlin.GroupPlayConditions;
import ru.ixtebex.api.kotlin.Monetization;
import ru.ixtebex.api.kotlin.PlayMode;
import ru.ixtebex.api.kotlin.PlayRules;
import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.ui.BaseActivity;
import ru.ixtebex.goodok.ui.DatePlayRuleDialogFragment;
import ru.ixtebex.goodok.ui.GroupMenuDialog;
import ru.ixtebex.goodok.ui.GudokAsyncTask;
import ru.ixtebex.goodok.ui.MessageDialog;
import ru.ixtebex.goodok.ui.TimePlayRuleDialogFragment;
import ru.ixtebex.goodok.ui.views.BasePopupMenu;

/**
 * The form state lives in playRules, which the dialogs and popups edit. startPlayRules keeps the
 * rule as it was loaded, for the unsaved-changes check and the update-or-create choice.
 */
public class PlayRulesActivity extends BaseActivity {
    /**
     * Intent extra for the content code; the start helpers below are the way to set it.
     */
    private static final String ARG_CONTENT_CODE = "content-code";
    public static final String ARG_MODE = "mode";
    public static final String ARG_MONETIZATION = "MONETIZATION";
    /**
     * Request code used by presetPlayRules; the caller gets back RESULT_OK with the monetization
     * extra from finishAndContinuePreset.
     */
    public static final int PRESET_PLAY_RULES_REQUEST_CODE = 1000;
    /**
     * Returned by Rule.getDay for a null day name, so a rule whose days were never set reports
     * this from getDayFrom and getDayTo.
     */
    private static final int DAY_NOT_SELECTED = -1;
    /**
     * Read by updateAddGroupButtonVisibility to hide the add button and pick the hint text.
     */
    private static final int GROUPS_LIMIT = 5;  // Всего 5 групп
    /**
     * This limit and the next one are read only by isPlayRulesLimitOk; auto-reply mode closes
     * early only when both are reached.
     */
    private static final int GROUP_RULES_LIMIT = 5;       // Всего 5 группированных правил
    private static final int DATE_TIME_RULES_LIMIT = 3;   // Всего 3 правила по дате/времени
    /**
     * Static hand-off for a group created on another screen: addGroup stores it, and the next
     * onResume of any instance adds its row once and clears it.
     */
    private static GroupPlayConditions pendingNewGroup;
    private String contentCode;
    private Mode mode;
    private Monetization monetization;
    /**
     * Working rule edited by the dialogs; replaced by setupRule once rules load.
     */
    private Rule playRules;
    /**
     * Snapshot compared in closeScreen and read by CreateOrUpdatePlayRulesTask to see whether the
     * mode changed.
     */
    private Rule startPlayRules;
    private View mItemNone;
    private View mItemTime;
    private View mItemDay;
    private View mItemGroup;
    private View mPanelTime;
    private View mPanelDayOfWeekTime;
    private View mPanelDay;
    private View mPanelGroup;
    private TextView mTxtTimeFrom;
    private TextView mTxtTimeTo;
    private TextView mTxtDayOfWeekDate;
    private TextView mTxtDayOfWeekTime;
    private LinearLayout groupContainer;
    private View mDoneView;
    /**
     * Mirrors the done view's enabled state; pressDone returns early while it is false.
     */
    private boolean isDoneButtonEnabled;
    /**
     * Null stands for "no rule". Rule objects use PlayMode.DEFAULT for the same case, and
     * Rule.equals treats the two as equal.
     */
    private PlayMode playMode = null;
    public static final int REQUEST_CODE_EDIT_GROUP = 101;
    private LoadRulesTask loadRulesTask;
    private CreateOrUpdatePlayRulesTask createPlayRulesTask;
    private DeletePlayRulesTask deletePlayRulesTask;
    private PresetPlayRulesTask presetPlayRulesTask;
    private DeleteGroupTask deleteGroupTask;
    /**
     * One checkbox per group row. onCheckboxChanged uses it to keep at most one checked, and
     * LoadRulesTask uses it to disable busy groups.
     */
    private Set<CheckBox> checkboxes = new HashSet<>();
    /**
     * Ids of groups used by rules of other content. It stays null until rules load, so rows added
     * earlier start enabled.
     */
    private Set<Long> busyGroups;
    private GetGroupsTask getGroupsTask;
    private View contentView;
    /**
     * Every loaded rule as a Rule. It stays null until LoadRulesTask succeeds, and while null the
     * checkIs... methods report every value as available.
     */
    private List<Rule> playRulesList;
    /**
     * Groups shown as rows, in load order; onResume appends pending groups and DeleteGroupTask
     * removes deleted ones.
     */
    private final List<GroupPlayConditions> loadedGroups = new ArrayList<>();
    private View buttonAddGroup;
    private TextView groupLimitHint;
    /**
     * Maps the clicked selector item to playMode; a view that is none of the four returns before
     * the panels are touched.
     */
    private View.OnClickListener mItemsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mItemNone) {
                playMode = null;
            } else if (v == mItemTime) {
                playMode = PlayMode.TIME_OF_DAY;
            } else if (v == mItemDay) {
                playMode = PlayMode.DAY_OF_WEEK;
            } else if (v == mItemGroup) {
                playMode = PlayMode.GROUP;
            } else {
                return;
            }
            updateRuleSelector();
        }
    };
    /**
     * Weekday names, filled on first use by getWeekdays.
     */
    private List<String> weekdays;

    /**
     * Opens the editor for the content's existing rule; no result is returned.
     */
    public static void start(Context context, String contentCode) {
        Intent intent = new Intent(context, PlayRulesActivity.class);
        intent.putExtra(ARG_CONTENT_CODE, contentCode);
        intent.putExtra(ARG_MODE, Mode.DEFAULT);
        context.startActivity(intent);
    }

    /**
     * Opens the screen in auto-reply mode for a result. The monetization object rides along and is
     * handed back unchanged on success.
     */
    public static void presetPlayRules(Activity context, String contentCode, Monetization monetization) {
        Intent intent = new Intent(context, PlayRulesActivity.class);
        intent.putExtra(ARG_CONTENT_CODE, contentCode);
        intent.putExtra(ARG_MODE, Mode.AUTO_REPLY);
        intent.putExtra(ARG_MONETIZATION, monetization);
        context.startActivityForResult(intent, PRESET_PLAY_RULES_REQUEST_CODE);
    }

    /**
     * Stores the group for the next onResume, because this screen may not be in the foreground
     * when the group is made.
     */
    public static void addGroup(GroupPlayConditions group) {
        pendingNewGroup = group;
    }

    /**
     * DEFAULT edits the rule that already holds the content code. AUTO_REPLY starts from a blank
     * rule, presets it, and reports back through setResult.
     */
    public enum Mode {
        DEFAULT,
        AUTO_REPLY
    }

    /**
     * Loaded once from resources. Rule maps names to codes by position, so this array must line up
     * index for index with R.array.weekdays_int.
     */
    private List<String> getWeekdays() {
        if (weekdays == null) {
            weekdays = Arrays.asList(getResources().getStringArray(R.array.weekdays));
        }
        return weekdays;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_rules);

        setupActionBar();

        setTitle(R.string.play_rules_title);

        Intent intent = getIntent();
        contentCode = intent.getStringExtra(ARG_CONTENT_CODE);
        mode = (Mode)intent.getSerializableExtra(ARG_MODE);
        monetization = (Monetization)intent.getSerializableExtra(ARG_MONETIZATION);
        playRules = new Rule(contentCode);
        // The Rule copy constructor gives the snapshot its own content-code list but shares the
        // groups list.
        startPlayRules = new Rule(playRules);

        mItemNone = findViewById(R.id.rule_none);
        mItemNone.setOnClickListener(mItemsClickListener);
        mItemTime = findViewById(R.id.rule_time);
        mItemTime.setOnClickListener(mItemsClickListener);
        mItemDay = findViewById(R.id.rule_day_of_week);
        mItemDay.setOnClickListener(mItemsClickListener);
        mItemGroup = findViewById(R.id.rule_group);
        mItemGroup.setOnClickListener(mItemsClickListener);

        mPanelTime = findViewById(R.id.panel_time);
        mPanelDay = findViewById(R.id.panel_day);
        mPanelGroup = findViewById(R.id.panel_group);

        mTxtTimeFrom = (TextView)findViewById(R.id.txt_from);
        // A blank rule has empty interval strings, so both time fields start empty and TIME_OF_DAY
        // starts incomplete.
        mTxtTimeFrom.setText(playRules.getIntervalFromStr());
        mTxtTimeTo = (TextView)findViewById(R.id.txt_to);
        mTxtTimeTo.setText(playRules.getIntervalToStr());

        mTxtDayOfWeekDate = (TextView)findViewById(R.id.txt_day_of_week_date);
        mTxtDayOfWeekTime = (TextView)findViewById(R.id.txt_day_of_week_time);
        mDoneView = findViewById(R.id.btn_done);
        mDoneView.setOnClickListener(v -> PlayRulesActivity.this.pressDone());

        groupContainer = (LinearLayout)findViewById(R.id.group_item_container);
        // Group rows come only from the loads, so any rows in the layout are dropped.
        groupContainer.removeAllViews();

        contentView = findViewById(R.id.content_view);
        // The retry button reloads groups, and that load's success reloads the rules again.
        findViewById(R.id.refreshErrorButton).setOnClickListener(v -> startLoadGroups());

        buttonAddGroup = findViewById(R.id.add_group);
        groupLimitHint = (TextView) findViewById(R.id.groups_limit_hint);

        mPanelDayOfWeekTime = findViewById(R.id.panel_day_of_week_time);
        // Opens the time-window dialog seeded with the current strings. On done, the new "hh:mm"
        // ends are stored and the label shows the all-day text for 00:00–23:59 or a from–to text
        // otherwise.
        mPanelDayOfWeekTime.setOnClickListener(v -> {
            String from = playRules.getIntervalFromStr();
            String to = playRules.getIntervalToStr();

            Fragment fragment = TimePlayRuleDialogFragment.create(from, to, (@NonNull String newFrom, @NonNull String newTo) -> {
                String txtTime;
                if (newFrom.equalsIgnoreCase("00:00") && newTo.equalsIgnoreCase("23:59")) {
                    txtTime = getString(R.string.all_day);
                } else {
                    txtTime = getString(R.string.days_of_week_time_text, newFrom, newTo);
                }
                playRules.setIntervalFrom(newFrom);
                playRules.setIntervalTo(newTo);
                mTxtDayOfWeekTime.setText(txtTime);
            });
            getSupportFragmentManager().beginTransaction().add(fragment, "dialog").commitAllowingStateLoss();
        });
        // The dialog takes zero-based indexes, so one is subtracted from the stored day codes;
        // nothing is preselected when no start day is set.
        findViewById(R.id.panel_day_of_week_date).setOnClickListener(v -> {
            Integer from = null;
            Integer to = null;
            int dayFrom = playRules.getDayFrom();
            if (dayFrom != DAY_NOT_SELECTED) {
                from = dayFrom - 1;
                to = playRules.getDayTo() - 1;
            }
            // Throws a NullPointerException if pressed before LoadRulesTask has set playRulesList.
            Rule[] rules = playRulesList.toArray(new Rule[playRulesList.size()]);
            Fragment fragment = DatePlayRuleDialogFragment.create(from, to, playRules, rules,
                    new DatePlayRuleDialogFragment.OnDoneListener() { @Override public void onDone(int fromIndex, int toIndex) {
                        String dayFromName;
                        String dayToName;
                        String txt;
                        // When one day is picked for both ends, the label shows that single name;
                        // otherwise a from–to text.
                        if (fromIndex == toIndex) {
                            dayFromName = getWeekdays().get(fromIndex);
                            dayToName = dayFromName;
                            txt = dayFromName;
                        } else {
                            dayFromName = getWeekdays().get(fromIndex);
                            dayToName = getWeekdays().get(toIndex);
                            txt = getString(R.string.days_of_week_date_text, dayFromName, dayToName);
                        }
                        playRules.setDayFrom(dayFromName);
                        playRules.setDayTo(dayToName);
                        // Picking days resets the window to the whole day and reveals the time
                        // panel so it can be narrowed. The time label keeps its old text.
                        playRules.setIntervalFrom("00:00");
                        playRules.setIntervalTo("23:59");
                        mTxtDayOfWeekDate.setText(txt);
                        mPanelDayOfWeekTime.setVisibility(View.VISIBLE);
                        updateDoneButtonStatus();
                    }});
            getSupportFragmentManager().beginTransaction().add(fragment, "dialog").commitAllowingStateLoss();
        });

        findViewById(R.id.home_up_button).setOnClickListener(v -> onBackPressed());
        // loadedGroups is empty here, so this only shows the add button and the five-left hint,
        // and adds no rows.
        updateAddGroupButtonVisibility(true);
        startLoadGroups();
    }


    /**
     * Done is disabled only when the chosen mode lacks input: a missing day end, no checked group,
     * or, for TIME_OF_DAY, no from/to pair. With no mode, done is always enabled. Example:
     * TIME_OF_DAY with an empty "to" field makes getSelectedDayInterval return null, so done is
     * disabled.
     */
    private void updateDoneButtonStatus() {
        boolean incompleteDay = playMode == PlayMode.DAY_OF_WEEK && (playRules.getDayFrom() == DAY_NOT_SELECTED
                || playRules.getDayTo() == DAY_NOT_SELECTED);
        boolean incompleteGroup = playMode == PlayMode.GROUP && getSelectedGroups().isEmpty();
        boolean incompleteTime = playMode == PlayMode.TIME_OF_DAY && getSelectedDayInterval() == null;
        enableDoneButton(!(incompleteDay || incompleteGroup || incompleteTime));
    }

    /**
     * Works like a radio group: checking one box unchecks all others, while unchecking leaves none
     * checked, which disables done in GROUP mode.
     */
    private void onCheckboxChanged(CheckBox checkBox) {
        if (checkBox.isChecked()) {
            for (CheckBox cb : checkboxes) {
                if (cb != checkBox) {
                    cb.setChecked(false);
                }
            }
        }
        updateDoneButtonStatus();
    }

    private void enableDoneButton(boolean enable) {
        isDoneButtonEnabled = enable;
        mDoneView.setEnabled(enable);
        // Makes the options menu rebuild against the new state.
        supportInvalidateOptionsMenu();
    }

    private void closeScreen() {
        // Leaves without asking in auto-reply mode, when the form still equals the loaded rule, or
        // when GROUP mode is chosen.
        if (mode == Mode.AUTO_REPLY || startPlayRules.equals(getSelectedRule())) {
            finish();
        } else {
            if (playMode == PlayMode.GROUP) {
                finish();
            } else {
                MessageDialog dialog = new MessageDialog(this);
                // The left button saves through create/update, which finishes on success; the
                // right button discards and finishes.
                dialog.setup(Html.fromHtml(getString(R.string.warning_close_rules)), R.string.ok, R.string.btn_cancel,
                        new MessageDialog.ClickListenerAdapter() {
                            @Override
                            public void onClickLeft() {
                                dialog.dismiss();
                                startCreateOrUpdatePlayRules();
                            }

                            @Override
                            public void onClickRight() {
                                dialog.dismiss();
                                finish();
                            }
                        }).show();
            }
        }
    }

    @Override
    protected void onStop() {
        // Each task field holds the latest run, because every start method overwrites it.
        stopTask(getGroupsTask);
        stopTask(deleteGroupTask);
        stopTask(loadRulesTask);
        stopTask(deletePlayRulesTask);
        stopTask(createPlayRulesTask);
        stopTask(presetPlayRulesTask);

        super.onStop();
    }

    /**
     * Reads the hour from the first two characters, so "08:00" gives 8. Text shorter than four
     * characters gives -1. Because buildTimeArray puts hour h at index h, the result also serves
     * as the popup's preselected index.
     */
    private static int getSelectedTimeIndex(TextView txt) {
        String val;
        if (txt.getText().length() < 4) {
            val = null;
        } else {
            val = txt.getText().toString().substring(0, 2);
        }
        return val == null ? -1 : Integer.parseInt(val);
    }

    /**
     * Offers the 24 "hh:00" starts, with checkIsTimeFromAvailable as the availability checker.
     */
    public void onClickTimeFrom(View view) {
        int selectedIndex = getSelectedTimeIndex(mTxtTimeFrom);
        new BasePopupMenu(PlayRulesActivity.this, mTxtTimeFrom) {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                mTxtTimeFrom.setText(item.getTitle().toString());
                // A "to" value is set once the text is longer than three characters. It is cleared
                // when the new start makes it unavailable, which disables done.
                if ((mTxtTimeTo.getText().length() > 3) && !checkIsTimeToAvailable(mTxtTimeTo.getText().toString())) {
                    mTxtTimeTo.setText("");
                }
                PlayRulesActivity.this.updateDoneButtonStatus();
                return true;
            }
        }.init(buildTimeArray("00"), selectedIndex, PlayRulesActivity.this::checkIsTimeFromAvailable).show();
    }

    /**
     * Offers the 24 "hh:59" ends, checked against the chosen start by checkIsTimeToAvailable.
     */
    public void onClickTimeTo(View view) {
        int selectedIndex = getSelectedTimeIndex(mTxtTimeTo);
        new BasePopupMenu(PlayRulesActivity.this, mTxtTimeTo) {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                mTxtTimeTo.setText(item.getTitle().toString());
                PlayRulesActivity.this.updateDoneButtonStatus();
                return true;
            }
        }.init(buildTimeArray("59"), selectedIndex, PlayRulesActivity.this::checkIsTimeToAvailable).show();
    }

    @Deprecated
    public void onClickDayWeek(final View view) {
        final TextView txt;
        final BasePopupMenu.AvailableChecker checker;
        if (view.getId() == R.id.panel_day_of_week_date) {
            txt = mTxtDayOfWeekDate;
            checker = PlayRulesActivity.this::checkIsDayFromAvailable;
        } else if (view.getId() == R.id.panel_day_of_week_time) {
            txt = mTxtDayOfWeekTime;
            checker = PlayRulesActivity.this::checkIsDayToAvailable;
        } else {
            return;
        }
        String selectedDayFrom = txt.getText().toString();
        // When the label matches no weekday name, the popup preselects the first entry.
        int selectedIndex = 0;
        for (int i = 0; i < getWeekdays().size(); i++) {
            String day = getWeekdays().get(i);
            if (day.equalsIgnoreCase(selectedDayFrom)) {
                selectedIndex = i;
                break;
            }
        }
        new BasePopupMenu(PlayRulesActivity.this, txt) {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String day = item.getTitle().toString();
                txt.setText(day);
                if (txt == mTxtDayOfWeekDate) {
                    playRules.setDayFrom(day);
                } else {
                    playRules.setDayTo(day);
                }
                PlayRulesActivity.this.updateDoneButtonStatus();
                return true;
            }
        }.init(getWeekdays(), selectedIndex, checker).show();
    }

    public void onClickCreateGroup(View view) {
        // The new group comes back through addGroup and onResume.
        CreateGroupRulesActivity.startCreate(this, contentCode, mode);
    }

    /**
     * Отображает диалог действий с группой: редактировать/удалить
     * @param groupView представление группы
     */
    private void showSettingsDialog(final View groupView) {
        // Edit opens the group editor with the row's tag; delete runs a DeleteGroupTask bound to
        // this row.
        new GroupMenuDialog(this).setup(new GroupMenuDialog.Listener() {
            @Override
            public void onEditClick(GroupMenuDialog dialog) {
                CreateGroupRulesActivity.startEdit(PlayRulesActivity.this, (GroupPlayConditions) groupView.getTag());
                dialog.dismiss();
            }

            @Override
            public void onDeleteClick(GroupMenuDialog dialog) {
                deleteGroupTask = new DeleteGroupTask(groupView);
                deleteGroupTask.execute();
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Обновляет выбор режима правила и видимость панелей
     */
    private void updateRuleSelector() {
        // The item for the current mode gets a different background from the white of the other
        // three.
        mItemNone.setBackgroundColor(playMode == null ? 0xFFF5F5F5 : Color.WHITE);
        mItemTime.setBackgroundColor(playMode == PlayMode.TIME_OF_DAY ? 0xFFF5F5F5 : Color.WHITE);
        mItemDay.setBackgroundColor(playMode == PlayMode.DAY_OF_WEEK ? 0xFFF5F5F5 : Color.WHITE);
        mItemGroup.setBackgroundColor(playMode == PlayMode.GROUP ? 0xFFF5F5F5 : Color.WHITE);
        mPanelTime.setVisibility(playMode == PlayMode.TIME_OF_DAY ? View.VISIBLE : View.GONE);
        mPanelDay.setVisibility(playMode == PlayMode.DAY_OF_WEEK ? View.VISIBLE : View.GONE);
        mPanelGroup.setVisibility(playMode == PlayMode.GROUP ? View.VISIBLE : View.GONE);

        // Each mode's selector mark follows its panel's visibility; the no-rule mark shows only
        // when playMode is null.
        findViewById(R.id.selector_none).setVisibility(playMode == null ? View.VISIBLE : View.GONE);
        findViewById(R.id.selector_time).setVisibility(mPanelTime.getVisibility());
        findViewById(R.id.selector_day).setVisibility(mPanelDay.getVisibility());
        findViewById(R.id.selector_group).setVisibility(mPanelGroup.getVisibility());
        updateDoneButtonStatus();
    }

    /**
     * Построение массива времени
     *
     * @param minutes - избираемые минуты
     * @return Возвращает массив, где каждый элемент представлен в виде 'hh:mm'
     */
    private static List<String> buildTimeArray(String minutes) {
        // Index equals hour. For example, "59" gives "00:59" through "23:59".
        List<String> times = new ArrayList<>();
        for (int hour = 0; hour < 24; hour++) {
            String time = (hour < 10 ? "0" + hour : String.valueOf(hour)) + ":" + minutes;
            times.add(time);
        }
        return times;
    }

    private void updateGroupView(GroupPlayConditions group) {
        // Matches the row by group id from the row's tag. With no match nothing changes.
        View groupView = null;
        for (int i = 0; i < groupContainer.getChildCount(); i++) {
            if (group.getId() == ((GroupPlayConditions) groupContainer.getChildAt(i).getTag()).getId()) {
                groupView = groupContainer.getChildAt(i);
                break;
            }
        }
        if (groupView != null) {
            ((TextView) groupView.findViewById(R.id.group_name)).setText(group.getName());
            // The new tag makes later edits, deletes and selection reads see the updated group.
            groupView.setTag(group);
        }
    }

    private void addGroupView(GroupPlayConditions group) {
        // Each row is added to the container before it is filled.
        final View groupView = getLayoutInflater().inflate(R.layout.group_item_rule, null);
        LinearLayout groupContainer = (LinearLayout) findViewById(R.id.group_item_container);
        groupContainer.addView(groupView);
        ((TextView) groupView.findViewById(R.id.group_name)).setText(group.getName());
        groupView.setTag(group);
        groupView.findViewById(R.id.dots_button).setOnClickListener(v -> showSettingsDialog(groupView));
        final CheckBox cbSelected = (CheckBox) groupView.findViewById(R.id.group_check_box);
        // Initial check state comes from the current playRules groups.
        cbSelected.setChecked(isGroupInRule(group));
        cbSelected.setOnClickListener(v -> onCheckboxChanged(cbSelected));
        // A group used by another content's rule is disabled. Before rules load busyGroups is
        // null, so the row starts enabled until LoadRulesTask updates the checkboxes set.
        cbSelected.setEnabled(busyGroups == null || !busyGroups.contains(group.getId()));
        checkboxes.add(cbSelected);
        cbSelected.setTag(group);
    }

    /**
     * @return id отмеченных групп
     */
    private List<Long> getSelectedGroups() {
        // Reads each row's checkbox in row order and collects the ids of checked rows.
        List<Long> groups = new ArrayList<>();
        for (int i = 0; i < groupContainer.getChildCount(); i++) {
            View groupView = groupContainer.getChildAt(i);
            boolean isGroupSelected = ((CheckBox) groupView.findViewById(R.id.group_check_box)).isChecked();
            if (isGroupSelected) {
                groups.add(((GroupPlayConditions) groupView.getTag()).getId());
            }
        }
        return groups;
    }

    /**
     * Builds a four-character "HHHH" string from the start and end hours, the form the API calls
     * and Rule's constructor read. In DAY_OF_WEEK mode the ends come from playRules, otherwise
     * from the time fields. Example: "08:00" and "17:59" give "0817"; any end shorter than
     * required gives null.
     */
    private String getSelectedDayInterval() {
        String selectedInterval;
        if (playMode == PlayMode.DAY_OF_WEEK) {
            String from = playRules.intervalFrom;
            String to = playRules.intervalTo;
            if (from != null && to != null && from.length() >= 2 && to.length() >= 2) {
                selectedInterval = from.substring(0, 2) + to.substring(0, 2);
            } else {
                selectedInterval = null;
            }
        } else {
            if (mTxtTimeFrom.getText().length() >= 3 && mTxtTimeTo.getText().length() >= 3) {
                selectedInterval = mTxtTimeFrom.getText().toString().substring(0, 2) + mTxtTimeTo.getText().toString().substring(0, 2);
            } else {
                selectedInterval = null;
            }
        }
        return selectedInterval;
    }

    private Rule getSelectedRule()
    {
        // Builds a snapshot of the form for comparison with startPlayRules; playMode may be null
        // here.
        Rule rule = new Rule(contentCode);
        rule.playMode = playMode;
        String interval = getSelectedDayInterval();
        // Converts the interval back as the loaded rules hold it. For example, "0817" gives "08:00"
        // and "17:59". With no interval both ends are empty.
        rule.intervalFrom = interval != null ? interval.substring(0, 2) + ":00" : "";
        rule.intervalTo = interval != null ? interval.substring(2, 4) + ":59" : "";
        // Groups are read from the checkboxes whatever the mode, but Rule.equals compares them
        // only in GROUP mode.
        rule.groups = getSelectedGroups();
        rule.dayFrom = playRules.dayFrom;
        rule.dayTo = playRules.dayTo;
        return rule;
    }

    private void pressDone() {
        // Also guards calls made while a task has disabled done.
        if (!isDoneButtonEnabled) {
            return;
        }
        // Auto-reply always presets, even with no mode chosen. Otherwise no mode deletes the
        // content's rule, and any mode saves it.
        if (mode == Mode.AUTO_REPLY) {
            presetPlayRulesTask = new PresetPlayRulesTask();
            presetPlayRulesTask.execute();
        } else if (playMode == null) {
            startDeletePlayRules();
        } else {
            startCreateOrUpdatePlayRules();
        }
    }

    /**
     * Linear scan of the current rule's group ids; false when the rule or its list is null.
     */
    private boolean isGroupInRule(GroupPlayConditions group) {
        boolean found = false;
        if (playRules != null && playRules.getGroupIds() != null) {
            for (Long groupId : playRules.getGroupIds()) {
                if (groupId == group.getId()) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    private void updateAddGroupButtonVisibility(boolean addGroups) {
        // The add button shows only while fewer than GROUPS_LIMIT groups are loaded.
        boolean isLimitOk = loadedGroups.size() < GROUPS_LIMIT;
        if (buttonAddGroup != null) {
            buttonAddGroup.setVisibility(isLimitOk ? View.VISIBLE : View.GONE);
        }

        String textHint = getString(R.string.groups_limit_hint_over);

        // Picks the hint by slots left. For example, 3 loaded groups leave 2, which selects the
        // 2–4 text with "2". Zero or a negative count keeps the over-limit text.
        int rest = GROUPS_LIMIT - loadedGroups.size();
        switch (rest) {
            case 1:
                textHint = getString(R.string.groups_limit_hint_1);
                break;
            case 2:
            case 3:
            case 4:
                textHint = getString(R.string.groups_limit_hint_234, String.valueOf(rest));
                break;
            case 5:
                textHint = getString(R.string.groups_limit_hint_5);
                break;
            default:
        }

        // Appends a row for every loaded group. The callers that pass true have just emptied the
        // container, so rows are not doubled.
        if (addGroups) {
            for (GroupPlayConditions group : loadedGroups) {
                addGroupView(group);
            }
        }

        groupLimitHint.setText(textHint);

        // In auto-reply mode the hint is hidden, but the add button still follows the limit.
        if (mode == Mode.AUTO_REPLY) {
            groupLimitHint.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adds the group's row and list entry once, then clears the hand-off. The visibility
        // refresh passes false because the row already exists.
        if (pendingNewGroup != null) {
            addGroupView(pendingNewGroup);
            loadedGroups.add(pendingNewGroup);
            pendingNewGroup = null;
        }
        updateAddGroupButtonVisibility(false);
    }

    /**
     * Hands the monetization object back so the caller can continue its flow.
     */
    private void finishAndContinuePreset() {
        Intent intent = new Intent();
        intent.putExtra(PlayRulesActivity.ARG_MONETIZATION, monetization);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Counts DAY_OF_WEEK and TIME_OF_DAY rules together, and GROUP rules apart; other modes are
     * not counted. It returns true if either count is under its limit. Example: 3 date/time and 2
     * group rules give false || true, so true.
     */
    private boolean isPlayRulesLimitOk(List<PlayRules> playRules) {
        int dateAndTimeRulesCount = 0;
        int groupRulesCount = 0;
        for (PlayRules rule : playRules) {
            switch (rule.getMode()) {
                case DAY_OF_WEEK:
                case TIME_OF_DAY:
                    dateAndTimeRulesCount += 1;
                    break;
                case GROUP:
                    groupRulesCount += 1;
                    break;
            }
        }
        return (dateAndTimeRulesCount < DATE_TIME_RULES_LIMIT) || (groupRulesCount < GROUP_RULES_LIMIT);
    }

    /**
     * A null rule becomes a blank one. Both the working rule and the snapshot are replaced, then
     * the views for the rule's mode are filled.
     */
    private void setupRule(Rule rule) {
        contentView.setVisibility(View.VISIBLE);
        if (rule == null) {
            rule = new Rule(contentCode);
        }
        playRules = rule;
        startPlayRules = new Rule(rule);

        switch (rule.getMode()) {
            case DAY_OF_WEEK:
                String txtDate, txtTime;
                playMode = PlayMode.DAY_OF_WEEK;
                String dayFrom = rule.getDayFromStr();
                String dayTo = rule.getDayToStr();
                // The same start and end day shows a single name, matching the day dialog's
                // labels.
                if (dayFrom.equalsIgnoreCase(dayTo)) {
                    txtDate = dayFrom;
                } else {
                    txtDate = getString(R.string.days_of_week_date_text, dayFrom, dayTo);
                }
                mTxtDayOfWeekDate.setText(txtDate);

                String intervalFrom = rule.intervalFrom;
                String intervalTo = rule.intervalTo;
                // Same all-day test as the time dialog, so a stored 00:00–23:59 window reads as
                // all-day.
                if (intervalFrom.equalsIgnoreCase("00:00") && intervalTo.equalsIgnoreCase("23:59")) {
                    txtTime = getString(R.string.all_day);
                } else {
                    txtTime = getString(R.string.days_of_week_time_text, intervalFrom, intervalTo);
                }
                mTxtDayOfWeekTime.setText(txtTime);
                mPanelDayOfWeekTime.setVisibility(View.VISIBLE);
                break;
            case TIME_OF_DAY:
                playMode = PlayMode.TIME_OF_DAY;
                mTxtTimeFrom.setText(rule.getIntervalFromStr());
                mTxtTimeTo.setText(rule.getIntervalToStr());
                break;
            case GROUP:
                playMode = PlayMode.GROUP;
                // Rows are rebuilt so that isGroupInRule checks them against the groups of the
                // rule just set.
                groupContainer.removeAllViews();
                checkboxes.clear();
                for (GroupPlayConditions group : loadedGroups) {
                    addGroupView(group);
                }
                break;
            default:
                playMode = null;
                break;
        }
        updateRuleSelector();
        // Done is enabled regardless of completeness; the next selector or input change
        // re-evaluates it.
        enableDoneButton(true);
    }

    @Override
    public void onBackPressed() {
        // Routed through closeScreen so unsaved changes can be offered for saving.
        closeScreen();
    }

    private void startLoadGroups() {
        // Replacing the field lets onStop stop the most recent run.
        getGroupsTask = new GetGroupsTask();
        getGroupsTask.execute();
    }

    private void startCreateOrUpdatePlayRules() {
        createPlayRulesTask = new CreateOrUpdatePlayRulesTask();
        createPlayRulesTask.execute();
    }

    private void startLoadPlayRules() {
        loadRulesTask = new LoadRulesTask();
        loadRulesTask.execute();
    }

    private void startDeletePlayRules() {
        deletePlayRulesTask = new DeletePlayRulesTask();
        deletePlayRulesTask.execute();
    }

    /**
     * A start day is unavailable when its code lies inside any DAY_OF_WEEK rule whose content-code
     * list differs from this rule's, ends included. Example: another rule spanning codes 2 to 4
     * blocks 3 and allows 5.
     */
    final boolean checkIsDayFromAvailable(final String day) {
        if (playRulesList != null) {
            boolean result = true;
            int dayCode = playRules.getDay(day);
            for (Rule rule : playRulesList) {
                if (rule.getMode() == PlayMode.DAY_OF_WEEK && !rule.contentCode.equals(playRules.contentCode)) {
                    int from = rule.getDayFrom();
                    int to = rule.getDayTo();
                    boolean isAvailable = (dayCode < from || dayCode > to);
                    if (!isAvailable) {
                        result = false;
                        break;
                    }
                }
            }
            return result;
        } else {
            return true;
        }

    }

    /**
     * Needs a chosen start day; otherwise every day passes. An end before the start fails. Against
     * each other rule ending at or after the start, the end passes when it is before that rule's
     * start, or at or past its end. Example: start 2 and another rule 4..5: end 3 passes, end 4
     * fails, end 6 passes.
     */
    final boolean checkIsDayToAvailable(String day) {
        if (playRulesList != null && playRules.getDayFrom() != DAY_NOT_SELECTED) {
            boolean result = true;
            int fromVal = playRules.getDayFrom();
            int toVal = playRules.getDay(day);

            if (toVal >= fromVal) {
                for (Rule rule : playRulesList) {
                    if (rule.getMode() == PlayMode.DAY_OF_WEEK && !rule.contentCode.equals(playRules.contentCode)) {
                        int to = rule.getDayTo();
                        if (to >= fromVal) {
                            int from = rule.getDayFrom();
                            boolean isAvailable = (toVal < from || toVal >= to) && (toVal < from || to >= from);
                            if (!isAvailable) {
                                result = false;
                                break;
                            }
                        }
                    }
                }
            } else {
                result = false;
            }
            return result;
        } else {
            return true;
        }

    }

    /**
     * Expects "hh:00" or "hh:59"; "08:00" gives 8 and "17:59" gives 17. Any other string that is
     * not a bare number makes parseInt throw.
     */
    private static int timeStr2val(String time) {
        time = time.replace(":00","").replace(":59","");
        return Integer.parseInt(time);
    }

    /**
     * A start hour is unavailable when another content's TIME_OF_DAY rule has from <= hour < to.
     * Example: a rule 08–17 blocks 8 and 16 and allows 7 and 17.
     */
    final boolean checkIsTimeFromAvailable(String time) {
        if (playRulesList != null) {
            boolean result = true;
            int timeVal = timeStr2val(time);
            for (Rule rule : playRulesList) {
                if (rule.getMode() == PlayMode.TIME_OF_DAY && !rule.contentCode.equals(playRules.contentCode)) {
                    int from = timeStr2val(rule.getIntervalFromStr());
                    int to = timeStr2val(rule.getIntervalToStr());
                    boolean isAvailable = (timeVal < from || timeVal >= to);
                    if (!isAvailable) {
                        result = false;
                        break;
                    }
                }
            }
            return result;
        } else {
            return true;
        }
    }

    /**
     * Needs a chosen start, read as an hour; otherwise every end passes. An end hour of at least
     * the start, or of 0, goes on to the conflict test against other rules ending at or after the
     * start; any other end fails.
     */
    final boolean checkIsTimeToAvailable(String time) {
        if (playRulesList != null && mTxtTimeFrom != null && mTxtTimeFrom.getText().length() >= 4) {
            boolean result = true;
            int fromVal = getSelectedTimeIndex(mTxtTimeFrom);
            int timeVal = timeStr2val(time);
            if (timeVal >= fromVal || timeVal <= 0) {
                for (Rule rule : playRulesList) {
                    if (rule.getMode() == PlayMode.TIME_OF_DAY && !rule.contentCode.equals(playRules.contentCode)) {
                        int to = timeStr2val(rule.getIntervalToStr());
                        if (to >= fromVal) {
                            int from = timeStr2val(rule.getIntervalFromStr());
                            boolean isAvailable = (timeVal < from || timeVal >= to) && (timeVal < from || to >= from);
                            if (!isAvailable) {
                                result = false;
                                break;
                            }
                        }
                    }
                }
            } else {
                result = false;
            }
            return result;
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An edit result refreshes the matching row's name and tag.
        if (requestCode == REQUEST_CODE_EDIT_GROUP) {// редактирование группы
            if (data != null && resultCode == RESULT_OK) {
                GroupPlayConditions group = (GroupPlayConditions) data.getSerializableExtra("GROUP_PARAM");
                updateGroupView(group);
            }
        } else if (mode == Mode.AUTO_REPLY) {
            if (resultCode == RESULT_OK) {
                finishAndContinuePreset();
            } else {
                finish();
            }
        }
    }

    /**
     * Gathers group ids from every rule whose code list lacks this content code. It reads
     * playRulesList, so it must run after that list is set.
     */
    private Set<Long> getBusyGroupIds() {
        Set<Long> result = new HashSet<>();
        for (Rule rule : playRulesList) {
            if (rule.groups != null && !rule.getCode().contains(contentCode)) {
                result.addAll(rule.groups);
            }
        }
        return result;
    }

    /**
     * Inner class because it needs the activity's resources and weekday names. Times are held as
     * "hh:00"/"hh:59" strings, days as weekday names, and setting as the server id of an existing
     * rule.
     */
    public class Rule implements Serializable {

        private final List<String> contentCode = new ArrayList<>();
        private PlayMode playMode;
        private String intervalFrom;
        private String intervalTo;
        private List<Long> groups;
        private String dayFrom;
        private String dayTo;
        private String setting;

        /**
         * Blank rule: DEFAULT mode, empty intervals and an empty group list. The day names stay
         * null, so the day getters return DAY_NOT_SELECTED; setting stays null, so saving creates
         * rather than updates.
         */
        Rule(String code) {
            contentCode.add(code);
            playMode = PlayMode.DEFAULT;
            intervalFrom = "";
            intervalTo = "";
            groups = new ArrayList<>();
        }

        Rule(ru.ixtebex.api.kotlin.PlayRules playRules) {
            contentCode.addAll(playRules.getCode());
            playMode = playRules.getMode();
            // Splits the server's four-digit interval: "0817" becomes "08:00" and "17:59".
            if (playRules.getInterval() != null) {
                intervalFrom = playRules.getInterval().substring(0, 2) + ":00";
                intervalTo = playRules.getInterval().substring(2, 4) + ":59";
            } else {
                intervalFrom = "";
                intervalTo = "";
            }

            // The first day entry is the start, or 1 when the list is missing or empty. The second
            // is the end, or the start again when absent.
            int serverDayFrom = (playRules.getDay() != null && !playRules.getDay().isEmpty()) ? playRules.getDay().get(0) : 1;
            int serverDayTo = (playRules.getDay() != null && playRules.getDay().size() > 1) ? playRules.getDay().get(1) : serverDayFrom;
            int dayNumberFrom = 0;

            // Finds the code's position in weekdays_int and uses that position in the weekday
            // names.
            for (int code : getResources().getIntArray(R.array.weekdays_int)) {
                if (code == serverDayFrom) {
                    break;
                }
                dayNumberFrom++;
            }
            int dayNumberTo = 0;
            for (int code : getResources().getIntArray(R.array.weekdays_int)) {
                if (code == serverDayTo) {
                    break;
                }
                dayNumberTo++;
            }
            dayFrom = getWeekdays().get(dayNumberFrom);
            dayTo = getWeekdays().get(dayNumberTo);
            groups = playRules.getGroup_ids();
            if (groups == null) {
                groups = new ArrayList<>();
            }
            setting = playRules.getSetting();
        }

        Rule(Rule rule) {
            // The content-code list is copied into this rule's own list; the groups list is shared
            // with the source rule.
            contentCode.addAll(rule.contentCode);
            playMode = rule.playMode;
            intervalFrom = rule.intervalFrom;
            intervalTo = rule.intervalTo;
            dayFrom = rule.dayFrom;
            dayTo = rule.dayTo;
            groups = rule.groups;
            setting = rule.setting;
        }

        public PlayMode getMode() {
            return playMode;
        }

        public List<String> getCode() {
            return contentCode;
        }

        List<Long> getGroupIds() {
            return groups;
        }

        private String getIntervalFromStr() {
            return intervalFrom;
        }

        private String getIntervalToStr() {
            return intervalTo;
        }

        private String getDayFromStr() {
            return dayFrom;
        }

        private String getDayToStr() {
            return dayTo;
        }

        private void setDayFrom(String day) {
            dayFrom = day;
        }

        private void setDayTo(String day) {
            dayTo = day;
        }

        public void setIntervalFrom(String intervalFrom)
        {
            this.intervalFrom = intervalFrom;
        }

        public void setIntervalTo(String intervalTo) {
            this.intervalTo = intervalTo;
        }

        /**
         * Turns a weekday name into its position in the names, then returns the code at that
         * position in weekdays_int. For example, the name at index 2 returns weekdays_int[2]. A
         * null name returns DAY_NOT_SELECTED.
         */
        private int getDay(String dayStr) {
            if (dayStr != null) {
                int i = 0;
                for (String day : getWeekdays()) {
                    if (day.equals(dayStr)) {
                        break;
                    }
                    i++;
                }
                return getResources().getIntArray(R.array.weekdays_int)[i];
            } else {
                return DAY_NOT_SELECTED;
            }
        }

        public int getDayFrom() {
            return getDay(this.dayFrom);
        }

        public int getDayTo() {
            return getDay(this.dayTo);
        }

        @Override
        public boolean equals(Object o) {
            boolean result = true;
            if (o == null) {
                result = false;
            } else {
                if (o == this) {
                    result = true;
                } else {
                    if (!(o instanceof Rule)) {
                        result = false;
                    } else {
                        Rule other = (Rule) o;
                        // Null and DEFAULT modes count as equal in either order. A rule with a
                        // null mode equals nothing else, not even another rule with a null mode.
                        if ((playMode == null && other.playMode == PlayMode.DEFAULT)
                                || (other.playMode == null && playMode == PlayMode.DEFAULT)) {
                            result = true;
                        } else if (playMode == null) {
                            result = false;
                        } else {
                            if (other.playMode != playMode) {
                                result = false;
                            } else {
                                // With equal modes only that mode's fields are compared; two
                                // DEFAULT rules are equal. Content codes and setting are never
                                // compared.
                                switch (playMode) {
                                    case DAY_OF_WEEK:
                                        if (!other.dayFrom.equals(dayFrom) || !other.dayTo.equals(dayTo)) {
                                            result = false;
                                        }
                                        break;
                                    case TIME_OF_DAY:
                                        if (!other.intervalFrom.equals(intervalFrom) || !other.intervalTo.equals(intervalTo)) {
                                            result = false;
                                        }
                                        break;
                                    case GROUP:
                                        result = other.groups.equals(groups);
                                        break;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }
    }

    //
    //  Tasks:
    //

    /**
     * Создание/обновление регламента
     *
     * Изначально существует две ситуации:
     * 1. Создание нового регламента
     * 2. Переключение регламента (т.е., первоначально был один регламент - другой)
     */
    private class CreateOrUpdatePlayRulesTask extends GudokAsyncTask<Void> {
        CreateOrUpdatePlayRulesTask() {
            // Errors are not drawn into a page layout; done is disabled while running and
            // re-enabled on error.
            super(PlayRulesActivity.this, false, false);
            setProgressView(R.id.progress_bar_dim);
            setErrorLayout(null, null);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            enableDoneButton(false);
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            super.onError(resultStatus);
            enableDoneButton(true);
        }

        @Override
        protected Void onProcess() throws ApiException {
            // Sends two day codes, start then end, which are DAY_NOT_SELECTED when unset.
            List<Integer> days = new ArrayList<>();
            days.add(playRules.getDayFrom());
            days.add(playRules.getDayTo());
            if (playRules.setting != null && startPlayRules.getMode() == playMode) {//правило уже есть и режим не поменялся - обновление, а не создание
                // Both calls read the interval and selected groups from the live form at run time.
                getApi().updatePlayRules(getToken(), contentCode, playRules.setting, playMode, days, getSelectedDayInterval(), getSelectedGroups());
            } else {//иначе (нет setting или режим другой) - создание
                getApi().createPlayRules(getToken(), contentCode, playMode, days, getSelectedDayInterval(), getSelectedGroups());
            }
            return null;
        }

        @Override
        protected void onSuccess(Void aVoid) {
            finish();//закрываем activity и всё
        }
    }

    private class DeletePlayRulesTask extends GudokAsyncTask<Void> {
        /**
         * Same progress and error handling as the create task; success closes the screen.
         */
        DeletePlayRulesTask() {
            super(PlayRulesActivity.this, false, false);
            setProgressView(R.id.progress_bar_dim);
            setErrorLayout(null, null);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            enableDoneButton(false);
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            super.onError(resultStatus);
            enableDoneButton(true);
        }

        @Override
        protected Void onProcess() throws ApiException {
            // Removes the content's rule, which is what "no rule" means here.
            getApi().deletePlayRules(getToken(), contentCode);
            return null;
        }

        @Override
        protected void onSuccess(Void aVoid) {
            finish();
        }
    }

    private class LoadRulesTask extends GudokAsyncTask<List<ru.ixtebex.api.kotlin.PlayRules>> {
        /**
         * Failures show no message box; auth errors close the screen in onError.
         */
        LoadRulesTask() {
            super(PlayRulesActivity.this, false, false);
            setProgressView(R.id.progress_bar_dim);
            showMessageBoxOnError = false;
        }

        @Override
        protected List<ru.ixtebex.api.kotlin.PlayRules> onProcess() throws ApiException {
            return getApi().getPlayRules(getToken());
        }

        /**
         * Returns the first server rule whose code list holds the content code, or a blank rule.
         */
        private Rule findRule(List<ru.ixtebex.api.kotlin.PlayRules> playRules, String contentCode) {
            for (ru.ixtebex.api.kotlin.PlayRules playRule : playRules) {
                if (playRule != null && playRule.getCode().contains(contentCode)) {
                    return new Rule(playRule);
                }
            }
            return new Rule(contentCode);
        }

        @Override
        protected void onSuccess(List<ru.ixtebex.api.kotlin.PlayRules> playRules) {
            playRulesList = new ArrayList<>();
            // Auto-reply closes and passes the result on only when both rule limits are reached;
            // the default mode always fills the form.
            if (isPlayRulesLimitOk(playRules) || mode != Mode.AUTO_REPLY) {
                for (ru.ixtebex.api.kotlin.PlayRules playRule : playRules) {
                    playRulesList.add(new Rule(playRule));
                }
                // Now that busy groups are known, rows added before this point are disabled where
                // needed.
                busyGroups = getBusyGroupIds();
                for (CheckBox cb : checkboxes) {
                    GroupPlayConditions group = (GroupPlayConditions)cb.getTag();
                    cb.setEnabled((group == null) || !busyGroups.contains(group.getId()));
                }
                final Rule rule;
                // Auto-reply always starts from a blank rule, even when the content already has
                // one.
                if (mode == Mode.DEFAULT) {
                    rule = findRule(playRules, contentCode);
                } else {
                    rule = new Rule(contentCode);
                }
                setupRule(rule);
            } else {
                finishAndContinuePreset();
            }
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            // Forbidden or bad-token results close the screen, and the base handling still runs.
            if (resultStatus == StatusCode.FORBIDDEN || resultStatus == StatusCode.WRONG_ACCESS_TOKEN) {
                finish();
            }
            super.onError(resultStatus);
        }
    }

    private class DeleteGroupTask extends GudokAsyncTask<Void> {
        /**
         * Row and group are captured when the task is made, so later edits to the row tag do not
         * change what is deleted.
         */
        private final View groupView;
        private final GroupPlayConditions group;

        DeleteGroupTask(final View groupView) {
            super(PlayRulesActivity.this, false, false);
            setProgressView(R.id.progress_bar_dim);
            setErrorLayout(null, null);

            this.groupView = groupView;
            group = (GroupPlayConditions) groupView.getTag();
        }

        @Override
        protected Void onProcess() throws ApiException {
            getApi().deleteGroupPlayConditions(getToken(), group.getId());
            return null;
        }

        @Override
        protected void onSuccess(Void aVoid) {
            // Drops the captured group from the list, removes its row, and refreshes the add
            // button and hint.
            loadedGroups.remove(group);
            groupContainer.removeView(groupView);
            updateAddGroupButtonVisibility(false);
        }
    }

    private class GetGroupsTask extends GudokAsyncTask<List<GroupPlayConditions>> {
        /**
         * First step of the load chain; its success starts the rules load.
         */
        GetGroupsTask() {
            super(PlayRulesActivity.this, false, false);
            setProgressView(R.id.progress_bar_dim);
            showMessageBoxOnError = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Done stays disabled until setupRule enables it after the rules load.
            enableDoneButton(false);
        }

        @Override
        protected List<GroupPlayConditions> onProcess() throws ApiException {
            return getApi().getGroupPlayConditions(getToken());
        }

        @Override
        protected void onSuccess(List<GroupPlayConditions> groups) {
            loadedGroups.clear();
            loadedGroups.addAll(groups);
            // A refresh after a failed rules load builds the group rows afresh.
            groupContainer.removeAllViews();
            checkboxes.clear();
            // Rows are added right after the rules task starts; setupRule rebuilds them again when
            // the loaded rule is GROUP.
            startLoadPlayRules();
            updateAddGroupButtonVisibility(true);
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            if (resultStatus == StatusCode.FORBIDDEN) {
                // Forbidden gets its own message; other errors use the base handling.
                errorMessage(R.string.error_rules_preset_only_for_mobile_internet);
            } else {
                super.onError(resultStatus);
            }
        }
    }

    private class PresetPlayRulesTask extends GudokAsyncTask<Void> {
        /**
         * Same progress and error handling as the create task; success returns the monetization to
         * the caller.
         */
        PresetPlayRulesTask() {
            super(PlayRulesActivity.this, false, false);
            setProgressView(R.id.progress_bar_dim);
            setErrorLayout(null, null);
        }

        @Override
        protected Void onProcess() throws ApiException {
            List<Integer> days = new ArrayList<>();
            days.add(playRules.getDayFrom());
            days.add(playRules.getDayTo());
            // Null mode is sent as PlayMode.DEFAULT, because the preset call always needs a mode.
            getApi().presetPlayRule(getToken(), contentCode, playMode == null ? PlayMode.DEFAULT : playMode, days, getSelectedDayInterval(), getSelectedGroups());
            return null;
        }

        @Override
        protected void onSuccess(Void aVoid) {
            finishAndContinuePreset();
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            // Done is re-enabled before the error message so the user can retry.
            enableDoneButton(true);
            if (resultStatus == StatusCode.FORBIDDEN) {
                errorMessage(R.string.error_rules_preset_only_for_mobile_internet);
            } else {
                super.onError(resultStatus);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            enableDoneButton(false);
        }
    }
}
