/*
 * create puts both bounds into the arguments and keeps the listener in a field. onViewCreated
 * builds two hour pickers and links them so the start never passes the end. It then reads the
 * first two characters of each bound as the starting hour. Done formats both hours, calls the
 * listener and closes the dialog, while Cancel only closes it. With isCancelable false, back and
 * outside touches do nothing, so these two buttons are the only ways to close it.
 */
package ru.ixtebex.goodok.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.shawnlin.numberpicker.NumberPicker
import ru.ixtebex.goodok.R

/**
 * Picks whole hours, as the server keeps them: the start as "HH:00" and the end as "HH:59", so
 * the whole day is "00:00"–"23:59".
 */
class TimePlayRuleDialogFragment : BaseDialogFragment() {
    companion object {
        private const val ARG_FROM = "arg_from"
        private const val ARG_TO = "arg_to"

        /**
         * A blank from or to starts its picker at the whole day's bound.
         */
        @JvmStatic
        fun create(from: String, to: String, doneListener: OnDoneListener): TimePlayRuleDialogFragment {
            val fragment = TimePlayRuleDialogFragment()
            fragment.mDoneListener = doneListener
            val args = Bundle()
            args.putString(ARG_FROM, from)
            args.putString(ARG_TO, to)
            fragment.arguments = args
            return fragment
        }
    }

    // A dialog that the system restores has lost the screen that asked, so its answer goes nowhere.
    private var mDoneListener = OnDoneListener { _, _ -> }
    private lateinit var mTimeFrom: NumberPicker
    private lateinit var mTimeTo: NumberPicker

    fun interface OnDoneListener {
        fun onDone(from: String, to: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NO_TITLE,
            android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar
        )
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_time_play_rule, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // dismissAllowingStateLoss does not throw if the activity has already saved its state.
        view.findViewById<View>(R.id.btn_cancel)!!.setOnClickListener {
            dismissAllowingStateLoss()
        }
        view.findViewById<View>(R.id.btn_done)!!.setOnClickListener {
            // For example, start 9 and end 17 give "09:00" and "17:59".
            mDoneListener.onDone("%02d:00".format(mTimeFrom.value), "%02d:59".format(mTimeTo.value))
            dismissAllowingStateLoss()
        }
        mTimeFrom = view.findViewById<NumberPicker>(R.id.time_from)!!
        mTimeTo = view.findViewById<NumberPicker>(R.id.time_to)!!
        mTimeFrom.minValue = 0
        mTimeFrom.maxValue = 23
        // The label array must have exactly maxValue - minValue + 1 entries, here 24.
        mTimeFrom.displayedValues = Array(24) { "%02d:00".format(it) }
        mTimeFrom.wrapSelectorWheel = false
        // Moving the start above the end pulls the end along: a start of 20 with an end of 18 sets
        // the end to 20.
        mTimeFrom.setOnValueChangedListener { _, _, newVal ->
            if (mTimeTo.value < newVal) mTimeTo.value = newVal
        }
        mTimeTo.minValue = 0
        mTimeTo.maxValue = 23
        mTimeTo.displayedValues = Array(24) { "%02d:59".format(it) }
        mTimeTo.wrapSelectorWheel = false
        // Moving the end below the start pulls the start down with it.
        mTimeTo.setOnValueChangedListener { _, _, newVal ->
            if (mTimeFrom.value > newVal) mTimeFrom.value = newVal
        }
        // "07:00" gives "07" and so 7. A blank string gives null and falls back to 0 (23 for the
        // end). A missing argument throws on the !! operator.
        mTimeFrom.value = arguments!!.getString(ARG_FROM)!!.take(2).toIntOrNull() ?: 0
        mTimeTo.value = arguments!!.getString(ARG_TO)!!.take(2).toIntOrNull() ?: 23
    }
}
