/*
 * Shows an offer document from the app assets in a WebView and, when the done flag is set, lets
 * the user accept it by posting the stored token through an OfferTask. A successful post sets
 * RESULT_OK and finishes the screen. The flag defaults to true, so both startForResult entry
 * points, which add no extra, show the done button. onDestroy cancels the latest task.
 */
package ru.ixtebex.goodok.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.os.AsyncTaskCompat
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import ru.ixtebex.api.kotlin.Offer
import ru.ixtebex.goodok.R
import ru.ixtebex.goodok.ui.BaseActivity
import ru.ixtebex.goodok.ui.GudokAsyncTask
import ru.ixtebex.goodok.util.FontFactory
import ru.ixtebex.goodok.util.PreferencesAdapter

class OfferActivity : BaseActivity() {

    private var mOfferTask: OfferTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer)
        findViewById(R.id.home_up_button).setOnClickListener { onBackPressed() }
        (findViewById(R.id.title) as TextView).apply { typeface = FontFactory.REGULAR; setText(R.string.offer_title) }
        // A missing extra counts as true, so only start(context, false) skips making the done
        // button visible.
        if (intent.getBooleanExtra(ARG_WITH_DONE, true)) {
            findViewById(R.id.btn_done).apply {
                setOnClickListener {
                    // Each tap builds a new task and overwrites mOfferTask, so onDestroy can
                    // cancel only the most recent one.
                    mOfferTask = OfferTask(this@OfferActivity)
                    AsyncTaskCompat.executeParallel(mOfferTask)
                }
                visibility = View.VISIBLE
            }
        }
        (findViewById(R.id.offer_view) as WebView).apply { loadUrl("file:///android_asset/" + getString(R.string.offer_url)) }
    }

    override fun onBackPressed() {
        // Leaving the offer to be accepted (by back or the up button) clears the stored token, so
        // the offer screen is never left with it still saved; reading it from Info keeps it.
        if (intent.getBooleanExtra(ARG_WITH_DONE, true)) PreferencesAdapter.setToken(this, null)
        super.onBackPressed()
    }

    override fun onDestroy() {
        if (null != mOfferTask)
            mOfferTask!!.cancel(true)
        super.onDestroy()
    }

    private class OfferTask(private val activity: Activity) : GudokAsyncTask<Offer>(activity, true, false) {

        override fun onProcess(): Offer {
            return api.postOffer(PreferencesAdapter.getToken(activity))
        }

        override fun onSuccess(result: Offer?) {
            // The result is set before finish so a caller started through startForResult receives
            // RESULT_OK in onActivityResult.
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }

    companion object {

        private const val ARG_WITH_DONE = "arg_with_done"

        @JvmStatic
        fun start(context: Context, withDone: Boolean) {
            context.startActivity(Intent(context, OfferActivity::class.java).apply { putExtra(ARG_WITH_DONE, withDone) })
        }

        @JvmStatic
        fun startForResult(context: Activity, requestCode: Int) {
            context.startActivityForResult(Intent(context, OfferActivity::class.java), requestCode)
        }

        @JvmStatic
        fun startForResult(fragment: Fragment, requestCode: Int) {
            // Starting from the fragment sends the result to the fragment's own onActivityResult
            // rather than to its host activity.
            fragment.startActivityForResult(Intent(fragment.context, OfferActivity::class.java), requestCode)
        }
    }
}
