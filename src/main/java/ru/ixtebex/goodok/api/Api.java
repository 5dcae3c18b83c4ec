/*
 * Wraps the Kotlin Client so that each call builds its own header map, optionally adds the
 * X-ACCESS-TOKEN header, creates a Client for the base URL and delegates exactly one request. No
 * Client is kept between calls. The only per-instance state is the base URL chosen when the
 * instance is built. Token handling differs by method: some always put the header, most put it
 * only for a non-null token, one only for a non-blank token, and several calls, such as the
 * catalogue, search and login calls, send no header at all.
 */
package ru.ixtebex.goodok.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import ru.ixtebex.api.kotlin.AuthResponse;
import ru.ixtebex.api.kotlin.Category;
import ru.ixtebex.api.kotlin.Client;
import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.api.kotlin.GroupPlayConditions;
import ru.ixtebex.api.kotlin.Monetization;
import ru.ixtebex.api.kotlin.Offer;
import ru.ixtebex.api.kotlin.Page;
import ru.ixtebex.api.kotlin.PageRingtones;
import ru.ixtebex.api.kotlin.PlayMode;
import ru.ixtebex.api.kotlin.PlayRules;
import ru.ixtebex.api.kotlin.ResponsePresent;
import ru.ixtebex.api.kotlin.ResponsePurchase;
import ru.ixtebex.api.kotlin.StarHitsPage;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.BuildConfig;

public class Api {
    /**
     * Paging values offered to callers. Nothing in this class applies them itself.
     */
    public static final int RESULT_PER_PAGE = 30;
    public static final int FIRST_PAGE = 1;

    /**
     * Header name carrying the session token. It is added only by methods that take a token.
     */
    private static final String X_ACCESS_TOKEN = "X-ACCESS-TOKEN";

    /**
     * Base URL passed to every Client this instance builds. It is fixed at construction.
     */
    private final String uriBase;

    public static Api buildApi() {
        // When the system property goodok.api.url is set, it overrides the base URL from
        // BuildConfig. Because each call returns a new instance, a changed property takes effect
        // at the next buildApi.
        return new Api(System.getProperty("goodok.api.url", BuildConfig.FB_GOODOK_AUTH_API_URL));
    }

    /**
     * Outside this package, only subclasses can call this; other callers go through buildApi.
     */
    protected Api(String uriBase) {
        this.uriBase = uriBase;
    }

    public Page<Category> getCategories(Integer page, Integer perPage) throws ApiException {
        // The map stays empty, so categories are fetched without a token. The boxed page and
        // perPage values are passed to the Client unchanged, nulls included.
        Map<String, String> headers = new HashMap<String, String>();

        Client client = Client.build(headers, uriBase);
        return client.getCategories(page, perPage);
    }

    /**
     * Загружает страницу с контентом данной категории
     *
     * @param categoryId Идентификатор категории {@link Category#getId()}
     */
    @NonNull
    public Page<Content> getContentCategory(String categoryId, Integer page, Integer perPage)
            throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();

        Client client = Client.build(headers, uriBase);
        return client.getContentCategory(categoryId, page, perPage);
    }

    @Nullable
    public StarHitsPage getStarHits() throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        Client client = Client.build(headers, uriBase);
        return client.getStarHits();
    }

    /**
     * Every filter is passed through as given. SearchIntentService calls this with only the text
     * filter set and the others null or false.
     */
    @NonNull
    public Page<Content> searchContent(Integer page, Integer perPage, String artist, String text,
                                       Monetization version, boolean artistNamePrecise) throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        Client client = Client.build(headers, uriBase);
        return client.searchContent(page, perPage, artist, text, version, artistNamePrecise);
    }

    @NonNull
    public String buyRingtone(@NonNull String token, int contentId, String necId)
            throws ApiException {

        final Map<String, String> headers = new HashMap<String, String>();
        // Here the token is put without a null check, unlike the null-guarded methods further
        // down.
        headers.put(X_ACCESS_TOKEN, token);
        Client client = Client.build(headers, uriBase);
        return client.buyRingtone(contentId, necId);
    }

    public void buyAlbum(String token, String code) {
        final Map<String, String> headers = new HashMap<String, String>();
        // The token header is put even when the token is null.
        headers.put(X_ACCESS_TOKEN, token);
        Client client = Client.build(headers, uriBase);
        client.buyAlbum(code);
    }

    @NonNull
    public PageRingtones listRingtones(@NonNull String msisdn, Integer page, Integer perPage)
            throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        Client client = Client.build(headers, uriBase);
        return client.listRingtones(msisdn, page, perPage);
    }

    /**
     * Takes int paging, unlike the Integer overloads, so a page value can never be null here.
     */
    public PageRingtones getCopiableRingtones(@NonNull String msisdn, int page, int perPage)
            throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        Client client = Client.build(headers, uriBase);
        return client.getCopiableRingtones(msisdn, page, perPage);

    }

    public void deleteRingtone(@NonNull String token, String contentCode) throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        // Like buyRingtone, the header is put unconditionally.
        headers.put(X_ACCESS_TOKEN, token);
        Client client = Client.build(headers, uriBase);
        client.deleteRingtone(contentCode);
    }

    public void deleteAlbum(String token, String code) throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        // A null token just leaves the header out of the request.
        if (token != null) {
            headers.put(X_ACCESS_TOKEN, token);
        }
        Client client = Client.build(headers, uriBase);
        client.deleteAlbum(code);
    }

    @Nullable
    public GroupPlayConditions createGroupPlayConditions(String token, String contentId,
                                                         String groupName, List<Long> msisdns) throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        if (token != null) {
            headers.put(X_ACCESS_TOKEN, token);
        }
        final Client client = Client.build(headers, uriBase);
        final List<String> msisdnsStr = new ArrayList<String>();
        // Each phone number is converted to its decimal string, e.g. [12345L] becomes ["12345"].
        // The list must be non-null, and a null element fails at toString.
        for (Long l : msisdns) {
            msisdnsStr.add(l.toString());
        }
        return client.createGroupPlayConditions(contentId, groupName, msisdnsStr);
    }

    @Nullable
    public GroupPlayConditions updateGroupPlayConditions(String token, String contentId,
                                                         @NonNull Long groupId, String groupName,
                                                         List<Long> msisdns) throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        if (token != null) {
            headers.put(X_ACCESS_TOKEN, token);
        }
        final Client client = Client.build(headers, uriBase);
        final List<String> msisdnsStr = new ArrayList<String>();
        for (Long l : msisdns) {
            msisdnsStr.add(l.toString());
        }
        return client.updateGroupPlayConditions(contentId, groupId, groupName, msisdnsStr);
    }

    @NonNull
    public List<GroupPlayConditions> getGroupPlayConditions(String token) throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        // isNotBlank also drops an empty or whitespace-only token, which the plain null checks
        // elsewhere would still send.
        if (StringUtils.isNotBlank(token)) {
            headers.put(X_ACCESS_TOKEN, token);
        }
        final Client client = Client.build(headers, uriBase);
        return client.getGroupPlayConditions();
    }

    public void deleteGroupPlayConditions(String token, long groupId) {
        final Map<String, String> headers = new HashMap<String, String>();
        if (token != null) {
            headers.put(X_ACCESS_TOKEN, token);
        }
        final Client client = Client.build(headers, uriBase);
        client.deleteGroupPlayConditions(groupId);
    }

    /**
     * The Client receives interval before day, which is the reverse of this method's parameter
     * order.
     */
    public void createPlayRules(String token, @NonNull String melodyCode, @NonNull PlayMode playMode,
                                @Nullable List<Integer> day, @Nullable String interval, @Nullable List<Long> groupIds)
            throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        if (token != null) {
            headers.put(X_ACCESS_TOKEN, token);
        }
        final Client client = Client.build(headers, uriBase);
        client.createPlayRules(melodyCode, playMode, interval, day, groupIds);
    }

    /**
     * As in createPlayRules, interval and day swap places when passed on. The setting string is
     * forwarded unchanged.
     */
    public void updatePlayRules(String token, @NonNull String melodyCode, @NonNull String setting,
                                @NonNull PlayMode playMode, @Nullable List<Integer> day,
                                @Nullable String interval, @Nullable List<Long> groupIds)
            throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        if (token != null) {
            headers.put(X_ACCESS_TOKEN, token);
        }
        final Client client = Client.build(headers, uriBase);
        client.updatePlayRules(melodyCode, setting, playMode, interval, day, groupIds);
    }

    /**
     * Sends the whole list of content codes in one call. getDefaultPlayContent reads the list
     * back.
     */
    public void setDefaultPlayContent(String token, List<String> contentCodes) {
        final Map<String, String> headers = new HashMap<String, String>();
        if (token != null) {
            headers.put(X_ACCESS_TOKEN, token);
        }
        final Client client = Client.build(headers, uriBase);
        client.setDefaultPlayContent(contentCodes);
    }

    @NonNull
    public List<PlayRules> getPlayRules(String token) throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        if (token != null) {
            headers.put(X_ACCESS_TOKEN, token);
        }
        final Client client = Client.build(headers, uriBase);
        return client.getPlayRules();
    }

    public void deletePlayRules(String token, String melodyCode) {
        final Map<String, String> headers = new HashMap<String, String>();
        if (token != null) {
            headers.put(X_ACCESS_TOKEN, token);
        }
        final Client client = Client.build(headers, uriBase);
        client.deletePlayRules(melodyCode);
    }

    public List<String> getDefaultPlayContent(String token) {
        final Map<String, String> headers = new HashMap<String, String>();
        if (token != null) {
            headers.put(X_ACCESS_TOKEN, token);
        }
        final Client client = Client.build(headers, uriBase);
        return client.getDefaultPlayContent();
    }

    /**
     * Login uses an empty header map; msisdn and password go straight to the Client.
     */
    public AuthResponse auth(String msisdn, String password) throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        final Client client = Client.build(headers, uriBase);
        return client.auth(msisdn, password);
    }

    /**
     * Like auth, this runs without a token header.
     */
    public String recoveryPassword(String msisdn) throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        final Client client = Client.build(headers, uriBase);
        return client.recoveryPassword(msisdn);
    }

    /**
     * Forwards the same argument reordering as createPlayRules: interval is passed before day.
     */
    public void presetPlayRule(@Nullable String token, @NotNull String melodyCode, @NonNull PlayMode playMode,
                               @Nullable List<Integer> day, @Nullable String interval, @Nullable List<Long> groupIds)
            throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();

        if (token != null) {
            headers.put(X_ACCESS_TOKEN, token);
        }
        final Client client = Client.build(headers, uriBase);
        client.presetPlayRule(melodyCode, playMode, interval, day, groupIds);
    }

    /**
     * Unlike the group-conditions methods, these phone numbers are passed as Long values without
     * string conversion.
     */
    public void presetGroupPlayRule(@Nullable String token, @NotNull String melodyCode, @NotNull String groupName,
                                    @NotNull List<Long> phoneNumbers) throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();

        if (token != null) {
            headers.put(X_ACCESS_TOKEN, token);
        }
        final Client client = Client.build(headers, uriBase);
        client.presetGroupPlayRule(melodyCode, groupName, phoneNumbers);
    }

    public List<String> getDefaultTones(@Nullable String token, @NonNull String msisdn) {
        final Map<String, String> headers = new HashMap<String, String>();

        if (token != null) {
            headers.put(X_ACCESS_TOKEN, token);
        }
        final Client client = Client.build(headers, uriBase);

        return client.getDefaultTones(msisdn);
    }

    /**
     * The flag picks between two Client calls: true calls setDefaultToneOn, false calls
     * setDefaultToneOff, both for the same number and melody.
     */
    public void setDefaultTone(@Nullable String token, @NonNull String msisdn,
                               @NonNull String melodyCode, boolean on) {
        final Map<String, String> headers = new HashMap<String, String>();

        if (token != null) {
            headers.put(X_ACCESS_TOKEN, token);
        }
        final Client client = Client.build(headers, uriBase);
        if (on) {
            client.setDefaultToneOn(msisdn, melodyCode);
        } else {
            client.setDefaultToneOff(msisdn, melodyCode);
        }
    }

    /**
     * Builds a throwaway instance just to test whether its runtime type is ApiStub.
     */
    public static boolean isStub() {
        return buildApi() instanceof ApiStub;
    }

    /**
     * Sends a local file through the Client. The token header is added only when the token is
     * non-null.
     */
    public void uploadGudok(@Nullable String token, File file) throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        if (token != null) {
            headers.put(X_ACCESS_TOKEN, token);
        }
        final Client client = Client.build(headers, uriBase);
        client.uploadGudok(file);
    }

    /**
     * Static, so it ignores the base URL and headers and fetches the given absolute URI as a
     * stream.
     */
    public static InputStream executeGet(String uri) {
        return Client.executeGet(uri);
    }

    public Offer getOffer(String token) throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        // The token header is put unconditionally, as in the purchase calls. postOffer does the
        // same.
        headers.put(X_ACCESS_TOKEN, token);
        final Client client = Client.build(headers, uriBase);
        return client.getOffer();
    }

    public Offer postOffer(String token) throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put(X_ACCESS_TOKEN, token);
        final Client client = Client.build(headers, uriBase);
        return client.postOffer();
    }

    public ResponsePresent sendPresent(String token, @NonNull String toMsisdn,
                                       @NonNull String fromMsisdn, String contentCode, Boolean isAuth)
            throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        // isAuth is unboxed here, so it must not be null. With true, the token is sent and
        // presentTrack is called. With false, no header is sent and presentRequest is called
        // instead.
        if (isAuth) {
            headers.put(X_ACCESS_TOKEN, token);
            return Client.build(headers, uriBase).presentTrack(toMsisdn, fromMsisdn, contentCode);
        } else {
            return Client.build(headers, uriBase).presentRequest(toMsisdn, fromMsisdn, contentCode);
        }
    }

    /**
     * Sent without a token. reqID and code are forwarded as given.
     */
    public void sendPresentConfirm(@NonNull Integer reqID, @NonNull String code)
            throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        final Client client = Client.build(headers, uriBase);
        client.presentConfirm(reqID, code);
    }

    /**
     * Runs without a token header; msisdn and contentCode are forwarded to purchaseCodeRequest.
     */
    public ResponsePurchase postPurchaseCodeRequest(@NonNull String msisdn, @NonNull String contentCode)
            throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        return Client.build(headers, uriBase).purchaseCodeRequest(msisdn, contentCode);
    }

    /**
     * Also sends no token. The id and confirmation code are passed to purchaseRequest, and nothing
     * is returned to the caller.
     */
    public void postPurchaseRequest(@NonNull Integer id, @NonNull String confirmCode) throws ApiException {
        final Map<String, String> headers = new HashMap<String, String>();
        Client.build(headers, uriBase).purchaseRequest(id, confirmCode);
    }
}
