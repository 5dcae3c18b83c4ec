package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.databind.DeserializationFeature
import com.squareup.okhttp.Request
import java.io.File
import java.io.InputStream
import org.jetbrains.anko.AnkoLogger
import retrofit.RestAdapter
import ru.ixtebex.api.kotlin.ext.defaultObjectMapper
import ru.ixtebex.api.kotlin.ext.getHeadersSetter
import ru.ixtebex.api.kotlin.ext.getJacksonConverter
import ru.ixtebex.api.kotlin.ext.getOkClient
import ru.ixtebex.api.kotlin.ext.getOkHttpClient
import ru.ixtebex.api.kotlin.helper.ApiException
import ru.ixtebex.goodok.App
import ru.ixtebex.goodok.BuildConfig
import ru.ixtebex.goodok.R

class Client(val api: GoodokService) : AnkoLogger {
    companion object {

        @JvmStatic
        fun build(headers: MutableMap<String, String>, endPoint:String): Client {
            // Unknown JSON properties are ignored, so fields added to server responses do not make
            // parsing fail.
            val objectMapper = defaultObjectMapper.apply {
                configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            }
            // Map.put overwrites any User-Agent or Accept-Language the caller supplied, and the
            // caller's own map is modified, not a copy.
            headers.put("User-Agent", getUserAgent(App.getContext()))
            headers.put("Accept-Language", App.getContext().getString(R.string.accept_languages))
            val adapter = RestAdapter.Builder()
                    .setEndpoint(endPoint)
                    .setLogLevel(BuildConfig.FB_GOODOK_API_LOG_LEVEL)
                    .setClient(getOkClient(true))
                    .setConverter(getJacksonConverter(objectMapper))
                    .setRequestInterceptor(getHeadersSetter(headers))
                    .build()
            val goodokService = adapter.create(GoodokService::class.java)
            return Client(goodokService)
        }

        @JvmStatic
        fun executeGet(uri: String): InputStream {
            val client = getOkHttpClient(true)
            val request = Request.Builder().url(uri).build()
            try {
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    // The caller owns this stream and must close it, because the OkHttp response
                    // body stays open until the stream is closed.
                    return response.body().byteStream()
                } else {
                    throw ApiException(StatusCode.INTERNAL_ERROR)
                }
            } catch (e: Exception) {
                throw ApiException(StatusCode.IO_ERROR, e)
            }
        }
    }

    fun getCategories(page: Int, perPage: Int): Page<Category>? {
        // Passing ::apiFun hands handleError the call itself, not its result, so the request runs
        // inside handleError. Every method below follows this pattern.
        fun apiFun() = api.getCategories(page, perPage)
        val response = handleError(::apiFun)
        // Result may be null, which is why this method alone returns Page<Category>? while the
        // other page getters do not.
        return response.convertToPage()
    }

    fun getContentCategory(categoryId: String, page: Int, perPage: Int): Page<Content> {
        fun apiFun() = api.getContentCategory(categoryId, page, perPage)
        val response = handleError(::apiFun)
        return response.convertToPage()
    }

    fun getStarHits(): StarHitsPage? {
        fun apiFun() = api.getStarHits()
        return handleError(::apiFun).content as StarHitsPage?
    }

    fun createGroupPlayConditions(contentId: String?, groupName: String, msisdns: List<String>): GroupPlayConditions? {
        fun apiFun() = api.createGroupPlayConditions(groupName, msisdns)
        return handleError(::apiFun).content as GroupPlayConditions?
    }

    fun updateGroupPlayConditions(contentId: String?, groupId: Long, groupName: String, msisdns: List<String>): GroupPlayConditions? {
        fun apiFun() = api.updateGroupPlayConditions(groupId, groupName, msisdns)
        return handleError(::apiFun).content as GroupPlayConditions?
    }

    fun getGroupPlayConditions(): List<GroupPlayConditions> {
        fun apiFun() = api.getGroupPlayConditions()
        // Null content becomes an empty list, so callers never see null here.
        val content = handleError(::apiFun).content as List<GroupPlayConditions>?
        return content ?: ArrayList<GroupPlayConditions>()
    }

    fun deleteGroupPlayConditions(groupId: Long) {
        fun apiFun() = api.deleteGroupPlayConditions(groupId)
        handleError(::apiFun)
    }

    fun createPlayRules(melodyCode: String, playMode: PlayMode, interval: String?, day: List<Int>?, groupIds: List<Long>?) {
        fun apiFun() = api.createPlayRules(melodyCode, playMode, interval, day, groupIds)
        handleError(::apiFun)
    }

    fun updatePlayRules(melodyCode: String, setting: String, playMode: PlayMode, interval: String?, day: List<Int>?, groupIds: List<Long>?) {
        fun apiFun() = api.updatePlayRules(melodyCode, setting, playMode, interval, day, groupIds)
        handleError(::apiFun)
    }

    fun getPlayRules(): List<PlayRules> {
        fun apiFun() = api.getPlayRules()
        val content = handleError(::apiFun).content as List<PlayRules>?
        return content ?: ArrayList<PlayRules>()
    }

    fun deletePlayRules(melodyCode: String) {
        fun apiFun() = api.deletePlayRules(melodyCode)
        handleError(::apiFun)
    }

    fun setDefaultPlayContent(contentCodes: List<String>) {
        fun apiFun() = api.setDefaultPlayContent(contentCodes)
        handleError(::apiFun)
    }

    fun getDefaultPlayContent(): List<String>? {
        fun apiFun() = api.getDefaultPlayContent()
        return handleError(::apiFun).content as List<String>?
    }

    fun setDefaultToneOn(msisdn: String, melodyCode: String) {
        fun apiFun() = api.setDefaultToneOn(msisdn, melodyCode)
        handleError(::apiFun).content
    }

    fun setDefaultToneOff(msisdn: String, melodyCode: String) {
        fun apiFun() = api.setDefaultToneOff(msisdn, melodyCode)
        handleError(::apiFun).content
    }

    fun searchContent(page: Int, perPage: Int, artist: String?, text: String?, version: Monetization?, artistNamePrecise: Boolean = false): Page<Content> {
        // The flag only chooses between two endpoints with identical arguments. The default false
        // uses the non-precise search.
        val response = if (artistNamePrecise) {
            fun apiFun() = api.searchContentPrecise(page, perPage, artist, text, version)
            handleError(::apiFun)
        } else {
            fun apiFun() = api.searchContent(page, perPage, artist, text, version)
            handleError(::apiFun)
        }
        return response.convertToPage()
    }

    fun buyRingtone(contentId: Int, necId: String): String {
        fun apiFun() = api.buyRingtone(contentId, necId)
        val response = handleError(::apiFun)
        // A response without a Purchase is reported as INTERNAL_ERROR, so the result is always a
        // non-null uid.
        val responseBuyContent = (response.content as Purchase?) ?: throw ApiException(StatusCode.INTERNAL_ERROR)
        return responseBuyContent.uid
    }

    fun buyAlbum(code: String) {
        fun apiFun() = api.buyAlbum(code)
        handleError(::apiFun)
    }

    fun listRingtones(msisdn: String, page: Int, perPage: Int): PageRingtones {
        if (msisdn == null) {
            throw ApiException(StatusCode.NO_MSISDN_IN_REQUEST)
        }
        fun apiFun() = api.listRingtones(msisdn, page, perPage)
        val response = handleError(::apiFun)
        // The response must be a ResponseAlbumContent; any other type fails this cast with
        // ClassCastException instead of an ApiException.
        return (response as ResponseAlbumContent).convertToPageRingtone()
    }

    fun getCopiableRingtones(msisdn: String, page: Int, perPage: Int): PageRingtones {
        fun apiFun() = api.getCopiableRingtones(msisdn, page, perPage)
        val response = handleError(::apiFun)
        return (response as ResponseAlbumContent).convertToPageRingtone()
    }

    fun deleteRingtone(contentCode: String) {
        fun apiFun() = api.deleteRingtone(contentCode)
        handleError(::apiFun)
    }

    fun deleteAlbum(code: String) {
        fun apiFun() = api.deleteAlbum(code)
        handleError(::apiFun)
    }

    fun auth(msisdn: String, password: String): AuthResponse {
        fun apiFun() = api.auth(msisdn, password)
        val response = handleError(::apiFun)
        with(response as AuthRequestResponse) {
            // The second field is true only for OK_AND_OFFER_SHOULD_BE_SHOWN. Every other status
            // that got past handleError yields false.
            return AuthResponse(content, status == ResponseStatus.OK_AND_OFFER_SHOULD_BE_SHOWN)
        }
    }

    fun recoveryPassword(msisdn: String): String {
        fun apiFun() = api.recoveryPassword(msisdn)
        val response = handleError(::apiFun)
        // Null content is returned as an empty string, so callers can't tell a missing value from
        // an empty one.
        return (response as RecoveryPasswordRequestResponse).content ?: ""
    }

    fun presetPlayRule(melodyCode: String, playMode: PlayMode, interval: String?, day: List<Int>?, groupIds: List<Long>?) {
        fun apiFun() = api.presetPlayRule(melodyCode, playMode, interval, day, groupIds)
        handleError(::apiFun)
    }

    fun presetGroupPlayRule(melodyCode: String, groupName: String, phoneNumbers: List<Long>) {
        fun apiFun() = api.presetGroupPlayRule(melodyCode, groupName, phoneNumbers)
        handleError(::apiFun)
    }

    fun getDefaultTones(msisdn: String): List<String> {
        fun apiFun() = api.getDefaultTones(msisdn)
        val response = handleError(::apiFun)
        with(response as ResponseDefaultTones) {
            // Null content becomes an empty list, matching the other list getters.
            return content ?: ArrayList<String>()
        }
    }

    fun uploadGudok(file: File) {
        fun apiFun() = api.uploadGudok(file)
        handleError(::apiFun)
    }

    fun getOffer(): Offer? {
        fun apiFun() = api.getOffer()
        val response = handleError(::apiFun)
        return response.content as Offer?
    }

    fun postOffer(): Offer? {
        fun apiFun() = api.postOffer()
        val response = handleError(::apiFun)
        return response.content as Offer?
    }

    fun presentTrack(toMsisdn: String, msisdn: String, contentCode: String): ResponsePresent {
        // The service takes the sender first, so this swaps the order of the first two parameters;
        // keep the swap if either signature changes.
        fun apiFun() = api.presentTrack(msisdn, toMsisdn, contentCode)
        // The whole response is returned rather than its content, so the caller can read fields
        // besides the content.
        return handleError(::apiFun) as ResponsePresent
    }

    fun presentRequest(toMsisdn: String, fromMsisdn: String, contentCode: String): ResponsePresent {
        fun apiFun() = api.presentRequest(toMsisdn, fromMsisdn, contentCode)
        return handleError(::apiFun) as ResponsePresent
    }

    fun presentConfirm(reqID: Int, code: String) {
        fun apiFun() = api.presentConfirm(reqID, code)
        handleError(::apiFun)
    }

    fun purchaseCodeRequest(msisdn: String, contentCode: String): ResponsePurchase {
        fun apiFun() = api.purchaseCodeRequest(msisdn, contentCode)
        // As with presentTrack, the full response is returned; the cast throws if the service
        // yields a different type.
        return handleError(::apiFun) as ResponsePurchase
    }

    fun purchaseRequest(id: Int, confirmCode: String): ResponsePurchase {
        fun apiFun() = api.purchaseRequest(id, confirmCode)
        return handleError(::apiFun) as ResponsePurchase
    }
}
