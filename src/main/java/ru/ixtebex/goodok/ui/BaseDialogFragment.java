/*
 * Adds nothing to DialogFragment; TimePlayRuleDialogFragment extends it.
 */
package ru.ixtebex.goodok.ui;

import android.support.v4.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {
}
