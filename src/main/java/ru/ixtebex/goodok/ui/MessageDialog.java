/*
 * The constructor finds the text view and both buttons once. setup then fills in the text and, for
 * each button, either hides it or sets its label and click handler. messageBox is the one-call
 * form: it parses the string resource as HTML, shows only a right OK button, and uses a listener
 * that does nothing.
 */
package ru.ixtebex.goodok.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ru.ixtebex.goodok.R;

/**
 * A message with up to two buttons. A button press closes the dialog, then calls the listener.
 */
public class MessageDialog extends Dialog {

    private final TextView textView;
    private final Button buttonLeft;
    private final Button buttonRight;

    public MessageDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        textView = (TextView) findViewById(R.id.message_text);
        buttonLeft = (Button) findViewById(R.id.message_button_left);
        buttonRight = (Button) findViewById(R.id.message_button_right);
    }

    public static void messageBox(Activity activity, int messageId) {
        // Html.fromHtml turns markup in the string resource into formatting, so plain strings must
        // not contain unescaped '<' or '&'.
        new MessageDialog(activity)
                .setup(Html.fromHtml(activity.getString(messageId)), 0, R.string.ok, new ClickListenerAdapter())
                .show();
    }

    /**
     * A single button, the right one.
     */
    public MessageDialog setup(CharSequence text, int rightButton, ClickListener listener) {
        // A left text of 0 hides the left button.
        return setup(text, 0, rightButton, listener);
    }

    /**
     * A button whose text resource is 0 is not shown.
     */
    public MessageDialog setup(CharSequence text, int leftButton, int rightButton, ClickListener listener) {
        textView.setText(text);
        // The method references capture this listener now. A press runs its method after dismiss.
        setupButton(buttonLeft, leftButton, listener::onClickLeft);
        setupButton(buttonRight, rightButton, listener::onClickRight);
        return this;
    }

    public MessageDialog setTextRightColorRes(int colorRes) {
        buttonRight.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        return this;
    }

    private void setupButton(Button button, int textRes, Runnable action) {
        // For example, setup(text, 0, R.string.ok, listener) hides the left button and shows the
        // right one labelled with R.string.ok.
        if (textRes == 0) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            button.setText(textRes);
            button.setOnClickListener(v -> {
                // dismiss runs before the action, so a listener that opens another dialog does so
                // while this one is already closing.
                dismiss();
                action.run();
            });
        }
    }

    public interface ClickListener {
        void onClickLeft();

        void onClickRight();
    }

    /**
     * Pass it as is when a press should only close the dialog. Subclass it to handle just one
     * button.
     */
    public static class ClickListenerAdapter implements ClickListener {
        @Override
        public void onClickLeft() {
        }

        @Override
        public void onClickRight() {
        }
    }
}
