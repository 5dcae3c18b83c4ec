/*
 * A task runs in three steps. onPreExecute prepares the views and the progress display on the main
 * thread. doInBackground calls the subclass's onProcess and turns an ApiException into a stored
 * status. onPostExecute hides the progress and calls onSuccess or onError, depending on whether a
 * status was stored. mErrorStatus is the only state that passes from the worker thread to the main
 * thread. A cancelled task ends in onCancelled, which only hides the progress, so neither callback
 * runs. Subclasses can override onError to handle a few statuses and pass the rest to super.
 */
package ru.ixtebex.goodok.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.api.Api;
import ru.ixtebex.goodok.screens.UpdateActivity;
import ru.ixtebex.goodok.util.PreferencesAdapter;
import ru.ixtebex.goodok.util.Utils;

/**
 * A screen's server call: onProcess runs off the main thread, then onSuccess or onError runs on
 * it. While it runs, the progress view (or, when asked for, a progress dialog) shows and the
 * error layout hides.
 *
 * Errors show in a MessageDialog when showMessageBoxOnError is set or the screen has no error
 * layout; otherwise the error layout (R.id.error_layout, with its R.id.error_text_view and
 * R.id.refreshErrorButton) shows.
 */
public abstract class GudokAsyncTask<T> extends AsyncTask<Void, Void, T> {

    private static final String TAG = GudokAsyncTask.class.getName();

    private final Activity mActivity;
    private final boolean mShowProgressDialog;
    /**
     * Protected and not final, so a subclass can change it before an error is reported.
     */
    protected boolean showMessageBoxOnError;

    private View mProgressView;
    private View mErrorLayout;
    private View mRefreshErrorButton;
    private ProgressDialog mProgressDialog;
    /**
     * Null means success. doInBackground writes it and onPostExecute reads it, and AsyncTask runs
     * these two one after the other.
     */
    private StatusCode mErrorStatus;

    public GudokAsyncTask(Activity activity) {
        // Defaults: a progress dialog, and errors shown in a message box.
        this(activity, true);
    }

    public GudokAsyncTask(Activity activity, boolean showProgressDialog) {
        this(activity, showProgressDialog, true);
    }

    public GudokAsyncTask(Activity activity, boolean showProgressDialog, boolean showMessageBoxOnError) {
        mActivity = activity;
        mShowProgressDialog = showProgressDialog;
        this.showMessageBoxOnError = showMessageBoxOnError;
        // The views are looked up at construction, so the task must be created after the
        // activity's setContentView. On a screen without these ids both views are null, and errors
        // fall back to a dialog.
        setErrorLayout(activity.findViewById(R.id.error_layout), activity.findViewById(R.id.refreshErrorButton));
    }

    protected abstract T onProcess() throws ApiException;

    protected abstract void onSuccess(T result);

    protected Api getApi() {
        return Api.buildApi();
    }

    protected String getToken() {
        return PreferencesAdapter.getToken(mActivity);
    }

    protected String getMsisdn() {
        return PreferencesAdapter.getMsisdn(mActivity);
    }

    /**
     * Looked up when called. Call it before execute so that onPreExecute can show the view.
     */
    protected void setProgressView(int id) {
        mProgressView = mActivity.findViewById(id);
    }

    protected void setProgressView(View progressView) {
        mProgressView = progressView;
    }

    /**
     * Null views mean the errors of this task show in a dialog.
     */
    protected void setErrorLayout(View errorLayout, View refreshErrorButton) {
        mErrorLayout = errorLayout;
        mRefreshErrorButton = refreshErrorButton;
    }

    @Override
    protected void onPreExecute() {
        if (mErrorLayout != null) {
            mErrorLayout.setVisibility(View.GONE);
        }
        if (mProgressView != null) {
            mProgressView.setVisibility(View.VISIBLE);
        }
        if (mShowProgressDialog) {
            // The dialog can be cancelled. Backing out of it cancels the task with interrupt, so
            // onCancelled runs in place of onPostExecute.
            mProgressDialog = ProgressDialog.show(mActivity, null, null, true, true, dialog -> cancel(true));
        }
    }

    @Override
    protected T doInBackground(Void... params) {
        try {
            // Runs on the worker thread, so onProcess must not touch views.
            return onProcess();
        } catch (ApiException e) {
            Log.e(TAG, "request failed: " + e.getStatusCode(), e);
            mErrorStatus = e.getStatusCode();
            // If onProcess returns null without throwing, that still counts as success, so
            // onSuccess must accept a null result.
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        hideProgress();
        // For example, an ApiException with IO_ERROR leaves mErrorStatus set, so onError shows the
        // network message instead of calling onSuccess.
        if (mErrorStatus == null) {
            onSuccess(result);
        } else {
            onError(mErrorStatus);
        }
    }

    @Override
    protected void onCancelled() {
        hideProgress();
    }

    /**
     * Used by both onPostExecute and onCancelled. The dialog field is cleared so a second call
     * does not dismiss it again.
     */
    private void hideProgress() {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * A rejected or missing sign-in logs out; an app the server no longer serves opens the update
     * screen; any other status shows its message.
     */
    protected void onError(StatusCode resultStatus) {
        // Only called from onPostExecute with a non-null status. Switching on a null enum throws
        // NullPointerException.
        switch (resultStatus) {
            case MUST_TO_BE_UPDATED:
                // The update screen opens on top of the current screen, which stays open.
                mActivity.startActivity(new Intent(mActivity, UpdateActivity.class));
                break;
            case WRONG_ACCESS_TOKEN:
            case FORBIDDEN:
                // Logout happens first, and the not-authorised message is still reported on the
                // same activity.
                Utils.logout(mActivity);
                errorMessage(R.string.not_authorised);
                break;
            case IO_ERROR:
                errorMessage(R.string.error_network);
                break;
            default:
                errorMessage(R.string.error_unknown);
                break;
        }
    }

    protected void errorMessage(int msgId) {
        // The one- and two-argument constructors set showMessageBoxOnError, so their errors always
        // go to a dialog. Only the three-argument constructor with false uses the error layout,
        // and only when the layout was found.
        if (showMessageBoxOnError || mErrorLayout == null) {
            showErrorDialog(mActivity.getString(msgId));
        } else {
            mErrorLayout.setVisibility(View.VISIBLE);
            if (mRefreshErrorButton != null) {
                mRefreshErrorButton.setVisibility(View.VISIBLE);
            }
            final TextView errorText = (TextView) mErrorLayout.findViewById(R.id.error_text_view);
            if (errorText != null) {
                // The error text is looked up inside the error layout, so a screen without
                // R.id.error_text_view shows the layout with its old text.
                errorText.setText(msgId);
            }
        }
    }

    /**
     * Skipped once the screen is closing.
     */
    protected void showErrorDialog(String message) {
        // A dialog on a finishing activity could not stay shown, so the message is dropped.
        if (!mActivity.isFinishing()) {
            new MessageDialog(mActivity).setup(message, 0, R.string.ok, new MessageDialog.ClickListenerAdapter()).show();
        }
    }

    public static void cancelIfDidNotFinish(AsyncTask asyncTask, boolean mayInterruptIfRunning) {
        // A task counts as FINISHED only after onPostExecute or onCancelled. Pending and running
        // tasks are cancelled, and null is ignored.
        if (asyncTask != null && asyncTask.getStatus() != Status.FINISHED) {
            asyncTask.cancel(mayInterruptIfRunning);
        }
    }
}
