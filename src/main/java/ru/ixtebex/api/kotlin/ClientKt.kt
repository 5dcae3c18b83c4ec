/*
 * Turns API calls into results or ApiException and builds request helpers. handleError runs the
 * call body, turns an ERROR response into an ApiException carrying the server's code, and maps
 * RetrofitError and other exceptions to ApiException through the wrapException overloads. The
 * top-level isMustToBeUpdated flag is shared state between calls: once an update is demanded,
 * handleError throws before invoking the body.
 */
@file:JvmName("ClientKt")

package ru.ixtebex.api.kotlin

import android.content.Context
import android.os.Build

import java.net.UnknownHostException

import retrofit.RetrofitError

import ru.ixtebex.api.kotlin.helper.ApiException
import ru.ixtebex.goodok.BuildConfig
import ru.ixtebex.goodok.util.PreferencesAdapter

/**
 * Set to true by handleError and never cleared in this file, so the blocked state lasts for the
 * process unless other code resets it.
 */
var isMustToBeUpdated = false

internal fun <T> handleError(body: () -> IResponse<T>): IResponse<T> {
    if (isMustToBeUpdated) {
        throw ApiException(StatusCode.MUST_TO_BE_UPDATED)
    }
    try {
        val response = body()

        if (response.status == ResponseStatus.ERROR) {
            val error = response.error

            if (error != null) {
                throw ApiException(error.code)
            }

            // An ERROR response with no error object still fails, with the generic INTERNAL_ERROR
            // code.
            throw ApiException(StatusCode.INTERNAL_ERROR)
        } else return response
    } catch (e: ApiException) {
        // once the server demands an update, every later call fails without a request
        if (StatusCode.MUST_TO_BE_UPDATED == e.statusCode) {
            isMustToBeUpdated = true
        }

        // Rethrown unchanged so the server's own status code reaches the caller instead of being
        // re-wrapped below.
        throw e
    } catch (e: RetrofitError) {
        // This separate catch is needed because extension calls resolve by static type: inside the
        // Exception catch, a RetrofitError would get the generic INTERNAL_ERROR wrapper instead of
        // the kind-aware one.
        throw e.wrapException()
    } catch (e: Exception) {
        throw e.wrapException()
    }

}

/**
 * Produces "package/versionName build versionCode/Android release/uid.timestamp", with uid and
 * timestamp read from stored preferences.
 */
fun getUserAgent(context: Context): String =
        context.getPackageName() + "/" + BuildConfig.VERSION_NAME + " build " + BuildConfig.VERSION_CODE + "/" +
                "Android " + Build.VERSION.RELEASE + "/" + PreferencesAdapter.getUid(context) + "." + PreferencesAdapter.getTimestamp(context)

// keeps only mobile items when the content supports that distinction
internal fun<T> IResponse<List<T>>.convertToPage() = (content ?: ArrayList<T>())
        .let { items -> Page<T>(if (!items.isEmpty() && items[0] is IMobile) items.filter { (it as IMobile).isMobile() } else items, last_page ?: true) }


fun RetrofitError.wrapException(): Throwable {
    // Checked before kind, so an unresolvable host is always IO_ERROR.
    if (cause is UnknownHostException) {
        return ApiException(StatusCode.IO_ERROR, this)
    }

    // HTTP and NETWORK failures count as I/O problems; Retrofit's other kinds, conversion and
    // unexpected, become INTERNAL_ERROR.
    val wrapCode = when (kind) {
        RetrofitError.Kind.HTTP -> StatusCode.IO_ERROR
        RetrofitError.Kind.NETWORK -> StatusCode.IO_ERROR
        else -> StatusCode.INTERNAL_ERROR
    }
    return ApiException(wrapCode, this)
}

fun Exception.wrapException(): Throwable = ApiException(StatusCode.INTERNAL_ERROR, this)
