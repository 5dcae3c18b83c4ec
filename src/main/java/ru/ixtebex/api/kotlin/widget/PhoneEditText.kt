/*
 * Keeps a phone field in one format while it is edited. Each change is cut down to digits, brought
 * to the 38 country code, trimmed to RAW_PHONE_LENGTH, formatted and written back, and then the
 * listener learns whether the number is complete. The setters below all pass through the same
 * watcher, so text set in code is normalized too.
 */
package ru.ixtebex.api.kotlin.widget

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.TextAppearanceSpan
import android.util.AttributeSet
import android.view.MotionEvent
import ru.ixtebex.goodok.R
import ru.ixtebex.goodok.screens.ContactPhonePicker

private const val PREFIX = "38"

/**
 * Phone field that keeps its text as "+38 (0XX) XXX-XX-XX" while typed; the "+38" stays and takes
 * the prefix style. With a contacts picker, a tap on the end icon starts it.
 */
class PhoneEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    fun interface EditTextActions {
        fun onPhoneChanged(isPhoneReady: Boolean)
    }

    private var prefixStyleRes = 0
    private var actions: EditTextActions? = null
    private var contactsPicker: ContactPhonePicker? = null
    /**
     * Set while the watcher rewrites the text, so the nested afterTextChanged that replace
     * triggers returns at once.
     */
    private var formatting = false

    init {
        inputType = InputType.TYPE_CLASS_PHONE
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (formatting) return
                formatting = true
                val formatted = formatPhone(normalize(digits(s)))
                if (formatted != s.toString()) {
                    s.replace(0, s.length, formatted)
                    // The cursor moves to the end, because the rewrite loses its old place.
                    setSelection(s.length)
                }
                // Every old TextAppearanceSpan is removed first, so restyling does not stack
                // spans.
                s.getSpans(0, s.length, TextAppearanceSpan::class.java).forEach { s.removeSpan(it) }
                if (prefixStyleRes != 0) {
                    // The span covers PREFIX.length + 1 = 3 characters: the plus sign and 38.
                    s.setSpan(TextAppearanceSpan(context, prefixStyleRes), 0, PREFIX.length + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                formatting = false
                // Called after formatting is cleared, so a listener that edits the text gets it
                // formatted again.
                actions?.onPhoneChanged(isPhoneReady())
            }
        })
    }

    private fun digits(text: CharSequence) = text.replace("\\D".toRegex(), "")

    /**
     * Examples: 380671234567 stays as it is, 80671234567 gains a 3, 0671234567 becomes
     * 380671234567, and 3067 loses its 3 and becomes 38067.
     */
    private fun normalize(digits: String) = when {
        digits.startsWith(PREFIX) -> digits
        digits.startsWith("80") -> "3$digits"
        else -> PREFIX + digits.removePrefix("3")
    }.take(RAW_PHONE_LENGTH)

    fun getRawPhone() = digits(text ?: "")

    /**
     * The count includes the 38 of the country code.
     */
    fun isPhoneReady() = getRawPhone().length == RAW_PHONE_LENGTH

    fun setText(phone: Long) = setText(phone.toString())

    fun setUnFormattedPhone(phone: String) = setText(phone)

    /**
     * Empty text normalizes to 38, so the field shows the prefix again.
     */
    fun clear() = setText("")

    fun setPrefixStyleRes(styleRes: Int) {
        prefixStyleRes = styleRes
        // Setting the same text again runs the watcher, which applies the new style.
        setText(text)
    }

    fun setEditTextActions(actions: EditTextActions) {
        this.actions = actions
    }

    fun initUserContactsPicker(picker: ContactPhonePicker) {
        contactsPicker = picker
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.phone_contacts_picker, 0)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val picker = contactsPicker
        // An ACTION_UP inside the right padding, where the picker icon is drawn, opens the picker
        // and consumes the touch.
        if (picker != null && event.action == MotionEvent.ACTION_UP && event.x >= width - totalPaddingRight) {
            picker.pickContact()
            return true
        }
        return super.onTouchEvent(event)
    }
}
