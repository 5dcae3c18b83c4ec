/*
 * Base for menu fragments: a task-cancel helper that ignores any exception, null task included,
 * and the host activity cast to MainActivity.
 */
package ru.ixtebex.goodok.fragment;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import ru.ixtebex.goodok.screens.MainActivity;

public abstract class SlideMenuFragment extends Fragment {

    protected void stopTask(AsyncTask asyncTask) {
        try {
            asyncTask.cancel(true);
        } catch (Exception e) {
        }
    }

    public MainActivity getMainActivity() {
        return ((MainActivity) getActivity());
    }
}
