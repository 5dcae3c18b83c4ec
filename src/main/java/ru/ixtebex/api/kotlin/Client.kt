/*
 * Wraps a Retrofit-generated GoodokService behind one method per server operation, plus a
 * standalone raw GET download. build assembles the service from a Jackson mapper that tolerates
 * unknown JSON fields, a header map that gains User-Agent and Accept-Language, an OkHttp client,
 * the endpoint and a log level. Each instance method packs its arguments and this client into a
 * call object and passes that to handleError. It then returns the response's content, converts the
 * response to a page, casts it, or discards it. Missing list content becomes an empty list, and a
 * missing purchase becomes an ApiException.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.databind.DeserializationFeature
import com.squareup.okhttp.Request
import java.io.File
import java.io.InputStream
import org.jetbrains.anko.AnkoLogger
import retrofit.RestAdapter
import ru.ixtebex.api.kotlin.ext.getDefaultObjectMapper
import ru.ixtebex.api.kotlin.ext.getHeadersSetter
import ru.ixtebex.api.kotlin.ext.getJacksonConverter
import ru.ixtebex.api.kotlin.ext.getOkClient
import ru.ixtebex.api.kotlin.ext.getOkHttpClient
import ru.ixtebex.api.kotlin.helper.ApiException
import ru.ixtebex.goodok.App
import ru.ixtebex.goodok.BuildConfig
import ru.ixtebex.goodok.R

/**
 * The constructor is public, so any GoodokService can be injected directly; only build applies the
 * headers, converter and logging setup.
 */
class Client(val api: GoodokService) : AnkoLogger {
    companion object {

        @JvmStatic
        fun build(headers: MutableMap<String, String>, endPoint:String): Client {
            // With this feature off, JSON carrying fields the model classes lack still
            // deserializes instead of throwing, so extra server fields do not break parsing.
            val objectMapper = getDefaultObjectMapper().apply {
                configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            }
            // The caller's map is modified in place: these two entries overwrite any same-named
            // keys already in it and stay there after build returns.
            headers.put("User-Agent", getUserAgent(App.getContext()))
            headers.put("Accept-Language", App.getContext().getString(R.string.accept_languages))
            val adapter = RestAdapter.Builder()
                    .setEndpoint(endPoint)
                    .setLogLevel(BuildConfig.FB_GOODOK_API_LOG_LEVEL)
                    .setClient(getOkClient(true))
                    .setConverter(getJacksonConverter(objectMapper))
                    .setRequestInterceptor(getHeadersSetter(headers))
                    .build()
            // The adapter creates a runtime implementation of the GoodokService interface whose
            // methods issue the HTTP calls.
            val goodokService = adapter.create(GoodokService::class.java)
            return Client(goodokService)
        }

        @JvmStatic
        fun executeGet(uri: String): InputStream {
            val client = getOkHttpClient(true)
            // The request is built before the try block, so any exception thrown while building it
            // reaches the caller unwrapped rather than as an ApiException.
            val request = Request.Builder().url(uri).build()
            try {
                // execute is synchronous and blocks the calling thread until the response arrives
                // or the call fails.
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    // The body stream is returned still open; the caller owns it and must close it
                    // to release the connection.
                    return response.body().byteStream()
                } else {
                    // The body is closed so the connection is released. Every non-successful
                    // status maps to the same INTERNAL_ERROR, so a 404 and a 500 look identical to
                    // callers.
                    response.body().close()
                    throw ApiException(StatusCode.INTERNAL_ERROR)
                }
            } catch (e: ApiException) {
                // Rethrowing here keeps the ApiException from the else branch from being caught
                // below and rewrapped as IO_ERROR.
                throw e
            } catch (e: Exception) {
                // Any other failure, such as a network error during execute, is wrapped as
                // IO_ERROR with the original exception attached as the cause.
                throw ApiException(StatusCode.IO_ERROR, e)
            }
        }
    }

    fun getCategories(page: Int, perPage: Int): Page<Category>? {
        // Passing the call object hands handleError the call itself, not its result, so the request
        // runs inside handleError. Every method below follows this pattern.
        val response = handleError(CategoriesApiFunReference(CategoriesApiFun(this, page, perPage)))
        return response.convertToPage()
    }

    fun getContentCategory(categoryId: String, page: Int, perPage: Int): Page<Content> {
        val response = handleError(ContentCategoryApiFunReference(ContentCategoryApiFun(this, categoryId, page, perPage)))
        return response.convertToPage()
    }

    fun getStarHits(): StarHitsPage? {
        // A null content is passed straight through to the caller as null.
        return handleError(StarHitsApiFunReference(StarHitsApiFun(this))).content
    }

    fun createGroupPlayConditions(contentId: String?, groupName: String, msisdns: List<String>): GroupPlayConditions? {
        return handleError(CreateGroupPlayConditionsApiCallReference(CreateGroupPlayConditionsApiCall(this, groupName, msisdns))).content
    }

    fun updateGroupPlayConditions(contentId: String?, groupId: Long, groupName: String, msisdns: List<String>): GroupPlayConditions? {
        return handleError(UpdateGroupPlayConditionsFunRef(UpdateGroupPlayConditionsApiFun(this, groupId, groupName, msisdns))).content
    }

    fun getGroupPlayConditions(): List<GroupPlayConditions> {
        val content = handleError(GroupPlayConditionsApiFunReference(GroupPlayConditionsApiFun(this))).content
        // A null content becomes a new empty list, so callers can iterate the result without a
        // null check.
        return content ?: ArrayList<GroupPlayConditions>()
    }

    fun deleteGroupPlayConditions(groupId: Long) {
        handleError(DeleteGroupPlayConditionsApiCallReference(DeleteGroupPlayConditionsApiCall(this, groupId)))
    }

    fun createPlayRules(melodyCode: String, playMode: PlayMode, interval: String?, day: List<Int>?, groupIds: List<Long>?) {
        handleError(CreatePlayRulesApiCallReference(CreatePlayRulesApiCall(this, melodyCode, playMode, interval, day, groupIds)))
    }

    fun updatePlayRules(melodyCode: String, setting: String, playMode: PlayMode, interval: String?, day: List<Int>?, groupIds: List<Long>?) {
        handleError(UpdatePlayRulesApiRef(UpdatePlayRulesApiFun(this, melodyCode, setting, playMode, interval, day, groupIds)))
    }

    fun getPlayRules(): List<PlayRules> {
        val content = handleError(PlayRulesApiFunReference(PlayRulesApiFun(this))).content
        return content ?: ArrayList<PlayRules>()
    }

    fun deletePlayRules(melodyCode: String) {
        handleError(DeletePlayRulesApiCallReference(DeletePlayRulesApiCall(this, melodyCode)))
    }

    fun setDefaultPlayContent(contentCodes: List<String>) {
        handleError(SetDefaultPlayContentFunRef(SetDefaultPlayContentApiFun(this, contentCodes)))
    }

    fun getDefaultPlayContent(): List<String>? {
        return handleError(DefaultPlayContentApiFunReference(DefaultPlayContentApiFun(this))).content
    }

    fun setDefaultToneOn(msisdn: String, melodyCode: String) {
        handleError(SetDefaultToneOnFunRef(SetDefaultToneOnApiFun(this, msisdn, melodyCode)))
    }

    fun setDefaultToneOff(msisdn: String, melodyCode: String) {
        handleError(SetDefaultToneOffFunRef(SetDefaultToneOffApiFun(this, msisdn, melodyCode)))
    }

    /**
     * The flag selects between two different call types. For example, searchContent(0, 20, "x",
     * null, null) uses SearchContentDefaultApiFun, and passing true uses SearchContentApiFun.
     */
    fun searchContent(page: Int, perPage: Int, artist: String?, text: String?, version: Monetization?, artistNamePrecise: Boolean = false): Page<Content> {
        val response = if (artistNamePrecise) {
            handleError(SearchContentFunRef(SearchContentApiFun(this, page, perPage, artist, text, version)))
        } else {
            handleError(SearchContentDefaultFunRef(SearchContentDefaultApiFun(this, page, perPage, artist, text, version)))
        }
        return response.convertToPage()
    }

    fun buyRingtone(contentId: Int, necId: String): String {
        val response = handleError(BuyRingtoneApiCallReference(BuyRingtoneApiCall(this, contentId, necId)))
        // A null content becomes INTERNAL_ERROR. A non-null content of another type fails the cast
        // with a ClassCastException, not an ApiException.
        val responseBuyContent = (response.content as Purchase?) ?: throw ApiException(StatusCode.INTERNAL_ERROR)
        return responseBuyContent.uid
    }

    fun buyAlbum(code: String) {
        handleError(BuyAlbumApiCallReference(BuyAlbumApiCall(this, code)))
    }

    fun listRingtones(msisdn: String?, page: Int, perPage: Int): PageRingtones {
        // The check runs before any request is made, so a null msisdn fails without any network
        // traffic.
        if (msisdn == null) {
            throw ApiException(StatusCode.NO_MSISDN_IN_REQUEST)
        }
        val response = handleError(ListRingtonesCallReference(ListRingtonesCall(this, msisdn, page, perPage)))
        // The handled response must actually be a ResponseAlbumContent; any other type fails here
        // with a ClassCastException.
        return (response as ResponseAlbumContent).convertToPageRingtone()
    }

    fun getCopiableRingtones(msisdn: String, page: Int, perPage: Int): PageRingtones {
        val response = handleError(CopiableRingtonesApiFunReference(CopiableRingtonesApiFun(this, msisdn, page, perPage)))
        return (response as ResponseAlbumContent).convertToPageRingtone()
    }

    fun deleteRingtone(contentCode: String) {
        handleError(DeleteRingtoneApiCallReference(DeleteRingtoneApiCall(this, contentCode)))
    }

    fun deleteAlbum(code: String) {
        handleError(DeleteAlbumApiCallReference(DeleteAlbumApiCall(this, code)))
    }

    fun auth(msisdn: String, password: String): AuthResponse {
        val response = handleError(AuthApiCallReference(AuthApiCall(this, msisdn, password)))
        with(response) {
            // The offer flag is true only when the status equals OK_AND_OFFER_SHOULD_BE_SHOWN;
            // every other status, including a plain success, yields false.
            return AuthResponse(content, status == ResponseStatus.OK_AND_OFFER_SHOULD_BE_SHOWN)
        }
    }

    fun recoveryPassword(msisdn: String): String {
        val response = handleError(RecoveryPasswordApiFunReference(RecoveryPasswordApiFun(this, msisdn)))
        // A null content is turned into an empty string, so a missing value and an empty one
        // cannot be told apart.
        return response.content ?: ""
    }

    fun presetPlayRule(melodyCode: String, playMode: PlayMode, interval: String?, day: List<Int>?, groupIds: List<Long>?) {
        handleError(PresetPlayRuleCallReference(PresetPlayRuleCall(this, melodyCode, playMode, interval, day, groupIds)))
    }

    fun presetGroupPlayRule(melodyCode: String, groupName: String, phoneNumbers: List<Long>) {
        handleError(PresetGroupPlayRuleCallReference(PresetGroupPlayRuleCall(this, melodyCode, groupName, phoneNumbers)))
    }

    fun getDefaultTones(msisdn: String): List<String> {
        val response = handleError(DefaultTonesApiFunReference(DefaultTonesApiFun(this, msisdn)))
        with(response) {
            // Null content becomes an empty list, as in getPlayRules and getGroupPlayConditions.
            return content ?: ArrayList<String>()
        }
    }

    fun uploadGudok(file: File) {
        handleError(UploadGudokApiRef(UploadGudokApiFun(this, file)))
    }

    fun getOffer(): Offer? {
        val response = handleError(OfferApiFunReference(OfferApiFun(this)))
        return response.content
    }

    fun postOffer(): Offer? {
        val response = handleError(PostOfferCallReference(PostOfferCall(this)))
        return response.content
    }

    fun presentTrack(toMsisdn: String, msisdn: String, contentCode: String): ResponsePresent {
        // PresentTrackCall receives msisdn before toMsisdn, the reverse of this method's parameter
        // order, whereas presentRequest passes toMsisdn first.
        val apiFun = PresentTrackCallReference(PresentTrackCall(this, msisdn, toMsisdn, contentCode))
        // The returned value is cast to ResponsePresent; a response of any other type throws
        // ClassCastException.
        return handleError(apiFun) as ResponsePresent
    }

    fun presentRequest(toMsisdn: String, fromMsisdn: String, contentCode: String): ResponsePresent {
        return handleError(PresentRequestCallReference(PresentRequestCall(this, toMsisdn, fromMsisdn, contentCode))) as ResponsePresent
    }

    fun presentConfirm(reqID: Int, code: String) {
        handleError(PresentConfirmCallReference(PresentConfirmCall(this, reqID, code)))
    }

    fun purchaseCodeRequest(msisdn: String, contentCode: String): ResponsePurchase {
        val apiFun = PurchaseCodeRequestCallReference(PurchaseCodeRequestCall(this, msisdn, contentCode))
        // As with presentTrack, the result is cast, so the handled response must be a
        // ResponsePurchase.
        return handleError(apiFun) as ResponsePurchase
    }

    fun purchaseRequest(id: Int, confirmCode: String): ResponsePurchase {
        // The same cast applies here, with the request id and confirmation code packed into
        // PurchaseRequestCall in that order.
        return handleError(PurchaseRequestFunRef(PurchaseRequestCall(this, id, confirmCode))) as ResponsePurchase
    }
}
