/*
 * Shows a non-cancelable dialog with two weekday pickers for choosing the from and to days of a
 * play rule, then passes the chosen zero-based indexes to an OnDoneListener. The create factory
 * packs the start days, the rule being edited, all rules and the listener into the arguments,
 * which onCreate unpacks before onViewCreated builds the pickers. Each picker change keeps from no
 * later than to and re-runs checkChosenDays. That check greys out an end day already claimed by
 * another day-of-week rule and disables Done while either end is claimed.
 */
package ru.ixtebex.goodok.ui

import android.graphics.Color
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.shawnlin.numberpicker.NumberPicker
import ru.ixtebex.api.kotlin.PlayMode
import ru.ixtebex.goodok.R
import ru.ixtebex.goodok.screens.PlayRulesActivity

class DatePlayRuleDialogFragment : BaseDialogFragment() {
    companion object {
        private const val ARG_FROM = "arg_from"
        private const val ARG_TO = "arg_to"
        private const val ARG_DONE_LISTENER = "arg_done_listener"
        private const val ARG_PLAY_RULE = "arg_play_rule"
        private const val ARG_PLAY_RULE_LIST = "arg_play_rules"

        @JvmStatic
        fun create(
            from: Int?,
            to: Int?,
            playRule: PlayRulesActivity.Rule,
            playRuleList: Array<PlayRulesActivity.Rule>,
            doneListener: OnDoneListener
        ): DatePlayRuleDialogFragment {
            val fragment = DatePlayRuleDialogFragment()
            val args = Bundle()
            args.putParcelable(ARG_DONE_LISTENER, doneListener)
            args.putSerializable(ARG_PLAY_RULE, playRule)
            args.putSerializable(ARG_PLAY_RULE_LIST, playRuleList)
            // A null from or to is left out of the bundle, so getInt in onCreate falls back to 0
            // and that picker opens on the first weekday.
            if (from != null) args.putInt(ARG_FROM, from)
            if (to != null) args.putInt(ARG_TO, to)
            fragment.arguments = args
            return fragment
        }

        // A day is unavailable if another day-of-week rule already covers it
        internal fun checkIsDayAvailable(
            day: Int,
            playRule: PlayRulesActivity.Rule,
            playRuleList: Array<PlayRulesActivity.Rule>
        ): Boolean {
            // The rule being edited is excluded by its code, so its own stored days never block
            // it. Ranges are inclusive: if another rule covers days 2 to 4, days 2, 3 and 4 give
            // false and day 5 gives true. With no other day-of-week rules, every day is available.
            val dayOfWeekRules = playRuleList
                .filter { it.mode == PlayMode.DAY_OF_WEEK }
                .filter { it.code != playRule.code }
            for (rule in dayOfWeekRules)
                if (day >= rule.dayFrom && day <= rule.dayTo) return false
            return true
        }
    }

    private var mFrom: Int = 0
    private var mTo: Int = 0
    private lateinit var mDoneListener: OnDoneListener
    private lateinit var mDayOfWeekFrom: NumberPicker
    private lateinit var mDayOfWeekTo: NumberPicker
    private lateinit var mDoneView: View
    private lateinit var mPlayRuleList: Array<PlayRulesActivity.Rule>
    private lateinit var mPlayRule: PlayRulesActivity.Rule

    /**
     * The listener travels inside the arguments bundle as a Parcelable, and writeToParcel stores
     * nothing, so no listener state survives parceling.
     */
    abstract class OnDoneListener : Parcelable {
        abstract fun onDone(from: Int, to: Int)

        override fun writeToParcel(dest: Parcel?, flags: Int) {}

        override fun describeContents(): Int {
            return 0;
        }

        companion object {
            // A dialog restored after the process was killed has lost the screen that asked, so
            // its answer goes nowhere.
            @JvmField
            val CREATOR = object : Parcelable.Creator<OnDoneListener> {
                override fun createFromParcel(source: Parcel) = object : OnDoneListener() {
                    override fun onDone(from: Int, to: Int) {}
                }

                override fun newArray(size: Int) = arrayOfNulls<OnDoneListener>(size)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NO_TITLE,
            android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar
        )
        // Back presses and outside taps are ignored, so only Cancel or Done close the dialog.
        isCancelable = false
        // The arguments must have been set by create, because each double-bang throws when they
        // are null.
        mFrom = arguments!!.getInt(ARG_FROM)
        mTo = arguments!!.getInt(ARG_TO)
        mDoneListener = arguments!!.getParcelable<OnDoneListener>(ARG_DONE_LISTENER)
        mPlayRule =
            arguments!!.getSerializable(ARG_PLAY_RULE) as PlayRulesActivity.Rule
        mPlayRuleList =
            arguments!!.getSerializable(ARG_PLAY_RULE_LIST) as Array<PlayRulesActivity.Rule>
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_date_play_rule, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
        mDoneView = view.findViewById<View>(R.id.btn_done)
        mDoneView.setOnClickListener {
            // These are zero-based picker indexes, not the one-based days that checkIsDayAvailable
            // compares.
            val from = mDayOfWeekFrom.value
            val to = mDayOfWeekTo.value
            mDoneListener.onDone(from, to)
            dismissAllowingStateLoss()
        }
        val weekdays = resources.getStringArray(R.array.weekdays)
        mDayOfWeekFrom = view.findViewById<NumberPicker>(R.id.day_of_week_from)
        mDayOfWeekFrom.minValue = 0
        // The range follows the length of the weekdays string array, giving one index per
        // displayed name.
        mDayOfWeekFrom.maxValue = weekdays.size - 1
        mDayOfWeekFrom.displayedValues = weekdays
        // Without wrapping, the wheel stops at its ends, so scrolling past the last day cannot
        // jump back to the first.
        mDayOfWeekFrom.wrapSelectorWheel = false
        // Moving from past to pushes to up to match, which keeps from no later than to. For
        // example, with to at 2, choosing from 4 moves to up to 4.
        mDayOfWeekFrom.setOnValueChangedListener { _, _, newVal ->
            if (mDayOfWeekTo.value < newVal) mDayOfWeekTo.value = newVal
            // The to picker may have been moved above, which fires no listener of its own.
            checkChosenDays()
        }
        mDayOfWeekTo = view.findViewById(R.id.day_of_week_to) as NumberPicker
        mDayOfWeekTo.minValue = 0
        mDayOfWeekTo.maxValue = weekdays.size - 1
        mDayOfWeekTo.displayedValues = weekdays
        mDayOfWeekTo.wrapSelectorWheel = false
        // This mirrors the from listener: lowering to below from pulls from down to the same
        // index.
        mDayOfWeekTo.setOnValueChangedListener { _, _, newVal ->
            if (mDayOfWeekFrom.value > newVal) mDayOfWeekFrom.value = newVal
            checkChosenDays()
        }
        // The starting days are applied only after both pickers have their ranges and names set.
        mDayOfWeekFrom.value = mFrom
        mDayOfWeekTo.value = mTo
        // Setting a value fires no listener, so the starting days are checked here.
        checkChosenDays()
    }

    private fun checkChosenDays() {
        // Picker values are zero-based, rule days start at 1
        val isFromDayAvailable = checkIsDayAvailable(mDayOfWeekFrom.value + 1, mPlayRule, mPlayRuleList)
        val isToDayAvailable = checkIsDayAvailable(mDayOfWeekTo.value + 1, mPlayRule, mPlayRuleList)
        mDayOfWeekFrom.setTextColor(if (isFromDayAvailable) Color.BLACK else Color.LTGRAY)
        mDayOfWeekTo.setTextColor(if (isToDayAvailable) Color.BLACK else Color.LTGRAY)
        // Done is enabled only when both end days are free, and the grey text shows which end is
        // blocked.
        mDoneView.isEnabled = isFromDayAvailable && isToDayAvailable
    }
}
