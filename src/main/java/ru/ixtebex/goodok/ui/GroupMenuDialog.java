/*
 * The constructor only removes the title and inflates the layout. The two buttons get their click
 * handlers only in setup, so setup must run before the dialog is shown. Each handler passes the
 * dialog itself to the listener.
 */
package ru.ixtebex.goodok.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import ru.ixtebex.goodok.R;

/**
 * The edit / delete choice for a caller group. The listener decides when the dialog closes.
 */
public class GroupMenuDialog extends Dialog {

    public interface Listener {
        void onEditClick(GroupMenuDialog dialog);

        void onDeleteClick(GroupMenuDialog dialog);
    }

    public GroupMenuDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_group_menu);
    }

    public GroupMenuDialog setup(Listener listener) {
        // Calling setup again replaces both handlers, because setOnClickListener keeps only the
        // last listener.
        findViewById(R.id.btn_edit).setOnClickListener(v -> listener.onEditClick(this));
        findViewById(R.id.btn_delete).setOnClickListener(v -> listener.onDeleteClick(this));
        return this;
    }
}
