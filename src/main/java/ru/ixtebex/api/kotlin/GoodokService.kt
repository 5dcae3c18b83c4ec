/*
 * Declares the HTTP API of a ringtone service for Retrofit 1 as a synchronous Kotlin interface.
 * Each method maps to one request whose path, query and body come from its annotations, and it
 * returns the decoded response type directly. Callers therefore block until the reply arrives, and
 * failures arrive as thrown Retrofit errors rather than as return values. Subscriber routes either
 * take an msisdn path segment or use the literal segment _ in its place, and the paging calls
 * share the page and per_page query parameters.
 */
package ru.ixtebex.api.kotlin

import retrofit.http.DELETE
import retrofit.http.GET
import retrofit.http.Multipart
import retrofit.http.POST
import retrofit.http.PUT
import retrofit.http.Part
import retrofit.http.Path
import retrofit.http.Query
import retrofit.mime.TypedFile

interface GoodokService {

    @POST("/auth")
    fun auth(@retrofit.http.Body requestParam: AuthRequestParam): AuthRequestResponse

    @GET("/offer")
    fun getOffer(): ResponseOffer

    @GET("/abonents/{msisnd}/content")
    fun listRingtones(@Path("msisnd") msisdn: String, @Query("page") page: Int, @Query("per_page") perPage: Int): ResponseAlbumContent

    /**
     * Sends the file as one multipart part named user_content[audio], with the TypedFile supplying
     * both the bytes and the content type.
     */
    @POST("/abonents/_/user_content")
    @Multipart
    fun uploadGudok(@Part("user_content[audio]") melodyFile: TypedFile): PurchaseContent

    @GET("/abonents/{msisdn}/copiable_content")
    fun getCopiableRingtones(@Path("msisdn") msisdn: String, @Query("page") page: Int, @Query("per_page") perPage: Int): ResponseAlbumContent

    @GET("/abonents/_/default_play_rules")
    fun getDefaultPlayContents(): ResponseDefaultPlayContent

    @GET("/star_hits_page")
    fun getStarHits(): ResponseStarHits

    /**
     * Retrofit leaves out query parameters whose value is null, so a null artist, text, versions
     * or artist_predicate drops that filter from the URL. The default for artistPredicate applies
     * only to Kotlin callers.
     */
    @GET("/content/search")
    fun searchContent(@Query("page") page: Int, @Query("per_page") perPage: Int, @Query("artist") artist: String?, @Query("text") text: String?, @Query("versions") version: String?, @Query("artist_predicate") artistPredicate: String? = null): ResponseContent

    @GET("/categories")
    fun getCategories(@Query("page") page: Int, @Query("per_page") perPage: Int): ResponseCategory

    @GET("/categories/{categoryId}/content")
    fun getContentCategory(@Path("categoryId") categoryId: String, @Query("page") page: Int, @Query("per_page") perPage: Int): ResponseContent

    @PUT("/abonents/_/default_play_rules")
    fun setDefaultPlayRules(@retrofit.http.Body defaultContent: RequestDefaultPlayContent): ResponseDefaultPlayContent

    @GET("/abonents/_/play_rules")
    fun getPlayRules(): ResponsePlayRules

    @POST("/abonents/{msisdn}/present_tracks")
    fun presentTracks(@Path("msisdn") msisdn: String, @retrofit.http.Body requestParam: RequestPresentTracks): ResponsePresent

    /**
     * Creation posts to a melody's play_rule collection, while updatePlayRules below puts to one
     * rule addressed by setting_id. Both send the same UpdatePlayRulesRequest body.
     */
    @POST("/abonents/_/content/{melody_code}/play_rule")
    fun createPlayRules(@Path("melody_code") melodyCode: String, @retrofit.http.Body requestParam: UpdatePlayRulesRequest): EmptyResponse

    @PUT("/abonents/_/content/{melody_code}/play_rule/{setting_id}")
    fun updatePlayRules(@Path("melody_code") melodyCode: String, @Path("setting_id") setting: String, @retrofit.http.Body requestParam: UpdatePlayRulesRequest): EmptyResponse

    @POST("/present_requests")
    fun presentRequests(@retrofit.http.Body requestPresentParam: RequestPresent): ResponsePresent

    @POST("/present_requests/{id}/confirm")
    fun presentRequestsConfirm(@Path("id") reqID: Int, @retrofit.http.Body requestPresentParam: RequestPresentConfirm): ResponsePresent

    /**
     * This call, like postOffer, purchaseRequests and the default tone calls, sends a String
     * supplied by the caller as its body instead of a request object.
     */
    @POST("/content/purchase/{code}")
    fun buyAlbum(@Path("code") necId: String, @retrofit.http.Body emptyString: String): EmptyResponse

    @POST("/offer")
    fun postOffer(@retrofit.http.Body emptyString: String): ResponseOffer

    @GET("/abonents/_/group_play_conditions")
    fun getGroupPlayConditions(): ResponseArrayGroupPlayConditions

    /**
     * Create and update share one request type, and update and delete address a condition group by
     * its Long id in the path.
     */
    @POST("/abonents/_/group_play_conditions")
    fun createGroupPlayConditions(@retrofit.http.Body requestParam: RequestCreateGroupPlayConditions): ResponseGroupPlayConditions

    @PUT("/abonents/_/group_play_conditions/{id}")
    fun updateGroupPlayConditions(@Path("id") groupId: Long, @retrofit.http.Body requestParam: RequestCreateGroupPlayConditions): ResponseGroupPlayConditions

    @DELETE("/abonents/_/group_play_conditions/{id}")
    fun deleteGroupPlayConditions(@Path("id") groupId: Long): ResponseGroupPlayEmptyConditions

    @GET("/password_recovery")
    fun recoveryPassword(@Query("msisdn") msisdn: String): RecoveryPasswordRequestResponse

    /**
     * Unlike the other routes, this path keeps a trailing slash. The confirm call below addresses
     * a purchase request by its numeric id and passes confirmation_code as a query parameter.
     */
    @POST("/purchase_requests/")
    fun purchaseCodeRequests(@retrofit.http.Body requestPurchaseCode: RequestPurchaseCode): ResponsePurchase

    @POST("/purchase_requests/{id}/confirm")
    fun purchaseRequests(@Path("id") id: Int, @Query("confirmation_code") confirmation_code: String, @retrofit.http.Body emptyString: String): ResponsePurchase

    @DELETE("/abonents/_/melodies/{code}")
    fun deleteAlbum(@Path("code") code: String): PurchaseContent

    @POST("/abonents/{msisdn}/content/{code}/play_rule/default_on")
    fun setDefaultToneOn(@Path("msisdn") msisdn: String, @Path("code") code: String, @retrofit.http.Body emptyString: String): EmptyResponse

    @POST("/abonents/{msisdn}/content/{code}/play_rule/default_off")
    fun setDefaultToneOff(@Path("msisdn") msisdn: String, @Path("code") code: String, @retrofit.http.Body emptyString: String): EmptyResponse

    /**
     * Unlike createPlayRules, this route goes under melodies rather than content, though it sends
     * the same request body.
     */
    @POST("/abonents/_/melodies/{melody_code}/preset_play_rule")
    fun presetPlayRule(@Path("melody_code") melodyCode: String, @retrofit.http.Body requestParam: UpdatePlayRulesRequest): EmptyResponse

    @DELETE("/abonents/_/content/{melody_code}/play_rule/off")
    fun deletePlayRules(@Path("melody_code") melodyCode: String): ResponsePlayRules

    @GET("/abonents/{msisdn}/play_rules/default_tones")
    fun getDefaultTones(@Path("msisdn") msisdn: String): ResponseDefaultTones

    @DELETE("/abonents/_/content/{contentCode}")
    fun deleteRingtone(@Path("contentCode") contentCode: String): PurchaseContent

    @POST("/content/{contentId}/purchase/{necId}")
    fun buyRingtone(@Path("contentId") contentId: Int, @Path("necId") necId: String, @retrofit.http.Body emptyString: String): PurchaseContent
}
