/*
 * Fakes the backend API with generated or fixed data, for running the app without a server. Each
 * override ignores its arguments, usually waits one to three seconds to mimic network latency, and
 * then builds model objects from shared private helpers. Those helpers pick random ids, names,
 * image links and melody links through a single random(int) routine. Image links come from one of
 * two lists, chosen by a probe request made on the first randomImageUrl call and cached in a
 * static field that every instance shares. A few methods always throw ApiException so that callers
 * take their error paths.
 */
package ru.ixtebex.goodok.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

import ru.ixtebex.api.kotlin.Album;
import ru.ixtebex.api.kotlin.AuthResponse;
import ru.ixtebex.api.kotlin.Category;
import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.api.kotlin.ContentI;
import ru.ixtebex.api.kotlin.GroupPlayConditions;
import ru.ixtebex.api.kotlin.Image;
import ru.ixtebex.api.kotlin.ImageVersion;
import ru.ixtebex.api.kotlin.Monetization;
import ru.ixtebex.api.kotlin.Offer;
import ru.ixtebex.api.kotlin.Page;
import ru.ixtebex.api.kotlin.PageRingtones;
import ru.ixtebex.api.kotlin.PersonalContent;
import ru.ixtebex.api.kotlin.PlayMode;
import ru.ixtebex.api.kotlin.PlayRules;
import ru.ixtebex.api.kotlin.Size;
import ru.ixtebex.api.kotlin.StarHitsPage;
import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.api.kotlin.UnknownContent;
import ru.ixtebex.api.kotlin.Version;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.util.Utils;

class ApiStub extends Api {
    private static final String TAG = ApiStub.class.getName();

    /**
     * Cached result of the image-host probe, shared by all instances: null until randomImageUrl
     * first runs, then true or false for the life of the process.
     */
    static Boolean lurkAvailable;

    ApiStub(String uri) {
        super(uri);
    }

    @Override
    @NonNull
    public Page<Content> searchContent(Integer page, Integer perPage, String artist, String text, Monetization version, boolean artistNamePrecise) throws ApiException {
        Utils.sleep(2000);
        List<Content> list = new ArrayList<>();
        int seed = 10;
        // The bound adds a new random(5) on every check, so the loop always passes i = 0..14 and
        // stops at the first later i that reaches the bound, never beyond 19.
        for (int i = 0; i < 15 + random(5); i++) {
            Map<ImageVersion, Image> image = new HashMap<>();
            image.put(ImageVersion.DEFAULT, new Image(randomImageUrl(), new Size(128, 128)));
            list.add(new Content(seed++, new HashMap<Monetization, Version>(), false, new Date(), randomName(), "artist", null, "text", randomMelodyUrl(), image));
        }
        return new Page<>(list, false);
    }

    @Override
    @NonNull
    public PageRingtones listRingtones(@NonNull String msisdn, @Nullable Integer page, @Nullable Integer perPage) throws ApiException {
        Utils.sleep(1000);
        List<Album> albums = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            albums.add(new Album("code " + Math.random(), "name", true, new Date(), "10 руб", 13, getRandomContentFromAlbum()));
        }
        return new PageRingtones(albums, getRandomContents(), getRandomPersonalContents(), getRandomUnknownContent(), true);
    }

    private List<UnknownContent> getRandomUnknownContent() {
        List<UnknownContent> list = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            int x = (int) (10000 * Math.random());
            // Half the time the period and consent date are null, so the screens are exercised
            // both with and without them.
            Integer tarificationPeriod = Math.random() < 0.5 ? null : 17;
            Date consentToUse = Math.random() < 0.5 ? null : new Date();
            list.add(new UnknownContent("unknown" + x, randomMelodyUrl(), "name unknown " + x, "artist unknown" + x, consentToUse, 11, "Руб", "11 руб", tarificationPeriod));

        }
        return list;
    }


    @Override
    public void deleteRingtone(@NonNull String token, String contentCode) throws ApiException {
        delay();

    }

    @Override
    public void deleteAlbum(String token, String code) throws ApiException {
        delay();
    }

    @Override
    public Page<Category> getCategories(Integer page, Integer perPage) throws ApiException {
        Utils.sleep(1000);
        Log.e(TAG, "getCategories  page " + page);
        List<Category> categories = new ArrayList<>();
        categories.add(new Category("Выбор звезды", randomImageUrl(), randomImageUrl()));
        categories.add(new Category("Хиты", randomImageUrl(), randomImageUrl()));
        categories.add(new Category("Автоответчик", randomImageUrl(), randomImageUrl()));
        categories.add(new Category("Поп музыка", randomImageUrl(), randomImageUrl()));
        categories.add(new Category("Шансон", randomImageUrl(), randomImageUrl()));
        categories.add(new Category("Классика", randomImageUrl(), randomImageUrl()));
        boolean isLast = false;
        return new Page<>(categories, isLast);
    }

    @Override
    @Nullable
    public StarHitsPage getStarHits() throws ApiException {

        return new StarHitsPage("Егор Крид представляет подборку своих любимых треков", randomImageUrl(), randomImageUrl(), getRandomContents());

    }

    @Override
    @NonNull
    public Page<Content> getContentCategory(String categoryId, Integer page, Integer perPage) throws ApiException {
        // Waits one second rather than the two that delay() uses.
        delay(1);
        Log.e(TAG, "get content category page " + page);
        return new Page<>(getRandomContents(), false);
    }

    @Override
    public PageRingtones getCopiableRingtones(@NonNull String msisdn, int page, int perPage) throws ApiException {
        delay();
        return listRingtones(null, 1, 1);
    }

    @Override
    public GroupPlayConditions createGroupPlayConditions(String token, String melodyCode, String groupName, List<Long> msisdns) throws ApiException {
        delay();
        // The group id and the last field are random values from 0 to 9, so repeated creates can
        // return the same id.
        return new GroupPlayConditions(groupName, msisdns, random(10), random(10) + "");
    }

    @Override
    public GroupPlayConditions updateGroupPlayConditions(String token, String contentId, @NonNull Long groupId, String groupName, List<Long> phones) throws ApiException {
        delay();
        // Keeps the caller's group id so that the updated group matches the one being edited.
        return new GroupPlayConditions(groupName, phones, groupId, random(10) + "");
    }

    @Override
    public List<GroupPlayConditions> getGroupPlayConditions(String token) throws ApiException {
        Log.w("###", "getGroupPlayConditions");
        delay();
        // Always two groups with ids 1 and 2 and the same single phone number; the names are
        // random, so they change between calls.
        return Arrays.asList(new GroupPlayConditions("name" + random(100), Collections.singletonList(79191234567L), 1L, random(100) + ""), new GroupPlayConditions("name" + random(100), Collections.singletonList(79191234567L), 2L, random(100) + ""));
    }

    @Override
    public void deleteGroupPlayConditions(String token, long id) {

        delay();
    }

    @Override
    @NonNull
    public List<PlayRules> getPlayRules(String token) throws ApiException {
        List<Long> groupIds = new ArrayList<Long>();
        groupIds.add(1L);
        groupIds.add(2L);
        groupIds.add(3L);
        groupIds.add(4L);
        groupIds.add(5L);
        PlayRules groupRules = new PlayRules(Collections.singletonList("1"), "setting", PlayMode.GROUP, "0001", Collections.singletonList(1), groupIds);
        PlayRules timeOfDayRules = new PlayRules(Collections.singletonList("1"), "setting", PlayMode.TIME_OF_DAY, "0012", Collections.singletonList(1), groupIds);
        return Arrays.asList(groupRules, timeOfDayRules);
    }

    @Override
    public void createPlayRules(String token, @NonNull String melodyCode, @NonNull PlayMode playMode, @Nullable List<Integer> dayWeekNumber, @Nullable String interval, @Nullable List<Long> groupIds) throws ApiException {
        delay();
    }

    @Override
    public void updatePlayRules(String token, @NonNull String melodyCode, @NonNull String setting, @NonNull PlayMode playMode, @Nullable List<Integer> dayWeekNumber,
                                @Nullable String interval, @Nullable List<Long> groupIds) throws ApiException {
        delay();

    }

    @Override
    public void presetGroupPlayRule(@Nullable String token, @NotNull String melodyCode, @NotNull String groupName, @NotNull List<Long> phoneNumbers) throws ApiException {
        delay();
    }

    @Override
    public void deletePlayRules(String token, String melodyCode) {
        delay();
    }

    @Override
    public List<String> getDefaultPlayContent(String token) {
        delay();
        // Double-brace initialisation creates an anonymous ArrayList subclass holding one code.
        return new ArrayList<String>() {{
            add("121212");
        }};
    }


    @Override
    public AuthResponse auth(String msisdn, String password) {
        // Succeeds for any credentials with a fixed token and no delay.
        return new AuthResponse("xxxxxx", true);
    }

    @Override
    public void presetPlayRule(@Nullable String token, @NotNull String melodyCode, @NonNull PlayMode playMode, @Nullable List<Integer> dayWeekNumber, @Nullable String interval, @Nullable List<Long> groupIds) throws ApiException {
        delay();
    }

    @Override
    public void uploadGudok(@Nullable String token, File file) throws ApiException {
        delay();
    }

    @Override
    @NonNull
    public String buyRingtone(@NonNull String msisdn, int id, String consentToUse) throws ApiException {
        // Always fails with FORBIDDEN, so a purchase can never succeed against this class.
        throw new ApiException(StatusCode.FORBIDDEN, null);
    }

    /**
     * Five rounds of four monetization mixes (all three, DEFAULT, BONUS, TRY) give 20 contents.
     */
    private List<Content> getRandomContents() {
        List<Content> list = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            list.add(createContent(Monetization.DEFAULT, Monetization.BONUS, Monetization.TRY));
            list.add(createContent(Monetization.DEFAULT));
            list.add(createContent(Monetization.BONUS));
            list.add(createContent(Monetization.TRY));
        }
        return list;
    }

    private Content createContent(Monetization...monetizations) {
        Map<ImageVersion, Image> images = new HashMap<>();
        images.put(ImageVersion.DEFAULT, new Image(randomImageUrl(), new Size(128, 128)));
        // Ids fall in 0..9999 and are drawn independently, so duplicate ids within one list are
        // possible.
        int x = (int) (10000 * Math.random());
        Map<Monetization, Version> monetizationMap = new HashMap<>();
        // Every requested monetization maps to an identical Version; with no arguments the map
        // stays empty.
        for (Monetization m : monetizations) {
            monetizationMap.put(m, new Version("1", 100, "r", 32, 8, "85 ₽", 10));
        }
        return new Content(x, monetizationMap, false, new Date(), "name " + x, "artist", "cccc", "text " + x, randomMelodyUrl(), images);
    }

    private List<PersonalContent> getRandomPersonalContents() {
        List<PersonalContent> list = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            Map<ImageVersion, Image> images = new HashMap<>();
            images.put(ImageVersion.DEFAULT, new Image(randomImageUrl(), new Size(128, 128)));
            int x = (int) (10000 * Math.random());
            Integer tarificationPeriod = Math.random() < 0.5 ? null : 17;
            Date consentToUse = Math.random() < 0.5 ? null : new Date();
            // The price string is fixed, and the second field is a random number from 0 to 99
            // turned into text.
            list.add(new PersonalContent(x, random(100) + "", randomMelodyUrl(), consentToUse, "11 руб", tarificationPeriod));

        }
        return list;
    }

    private List<ContentI> getRandomContentFromAlbum() {
        List<ContentI> list = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            Map<ImageVersion, Image> images = new HashMap<>();
            images.put(ImageVersion.DEFAULT, new Image(randomImageUrl(), new Size(128, 128)));
            // nextInt covers the whole int range, so the suffix added to names may be negative.
            int x = new Random().nextInt();
            list.add(new ContentI(randomName() + x, "artist", "text " + x, randomMelodyUrl(), images));
        }
        return list;
    }

    @Override
    public List<String> getDefaultTones(@Nullable String msisdn, @NonNull String groupId) {
        // Always empty, whatever the group.
        return new ArrayList<>();
    }


    @Override
    public String recoveryPassword(String msisdn) throws ApiException {
        // Always fails with NOT_SUBSCRIBER, so password recovery never succeeds here.
        throw new ApiException(StatusCode.NOT_SUBSCRIBER, null);
    }

    private static String randomName() {
        String[] names = {"Мелодия 1", "Мелодия 2", "Мелодия 3", "Мелодия ещё"};
        // random(4) yields 0 to 3, a valid index into the four names.
        return names[random(names.length)];
    }

    private static String randomImageUrl() {
        // Probe the primary image host once and fall back to the second list if it is unreachable
        if (lurkAvailable == null) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("http://lurkmore.so/images/a/a4/19742.jpg")
                    .build();
            try {
                Response response = client.newCall(request).execute();
                // Any non-2xx status counts as unavailable, just as an IOException does.
                lurkAvailable = response.isSuccessful();
                // Closes the body to release the connection, since only the status code is needed.
                response.body().close();
            } catch (IOException e) {
                lurkAvailable = false;
                e.printStackTrace();
            }
        }

        String[] urls1 = {
                "http://lurkmore.so/images/a/a4/19742.jpg",
                "http://lurkmore.so/images/d/dc/Cthulhu_grimdark.jpg",
                "http://lurkmore.so/images/thumb/d/da/Leontiev.jpg/250px-Leontiev.jpg",
                "http://lurkmore.so/images/8/88/Shevchuk_orly.jpg",
                "http://lurkmore.so/images/1/13/Kirkorsamebanko.jpg",
                "http://lurkmore.so/images/7/79/Radonezh.jpg",
                "http://lurkmore.so/images/9/9b/Slowpoke.png",
                "http://lurkmore.so/images/a/a1/Fug_rip.jpg",
                "http://lurkmore.so/images/0/0e/Meloman.JPG",
                "http://cdn.topwar.ru/uploads/posts/2014-12/thumbs/1418712797_01.jpg"
        };
        String[] urls2 = {"http://music-fantasy.ru/files/styles/medium/public/pictures/lesson-naumenko-aleev-9-klass-poster.jpg?itok=o6vIs-qS"};
        // Unboxing is safe here because the probe above has always assigned the field by this
        // point.
        String[] urls = lurkAvailable ? urls1 : urls2;
        return urls[random(urls.length)];
    }

    private static String randomMelodyUrl() {
        String[] urls = {
                "http://z80.i-demo.pl/MISTER_BEEP-Psionic_activity.mp3",
                "http://media.chipmusic.org/music/2011/03/mister-beep_spring-is-coming.mp3",
                "http://z80.i-demo.pl/Shiru-Fase_Dos.mp3",
                "http://z80.i-demo.pl/Shiru-Time_Attack.mp3",
                "http://z80.i-demo.pl/David_Whittaker-Brave_Starr.mp3",
                "http://z80.i-demo.pl/Mister_Beep-Automatic_Girlfriend.mp3",
                "http://z80.i-demo.pl/Manuel_Cubeda-Freddy_Hardest.mp3"
        };
        return urls[random(urls.length)];
    }


    /**
     * Gives a value from 0 to i-1: the remainder of nextInt by i lies strictly between -i and i,
     * and abs folds negatives in, for example -7 % 4 = -3 becomes 3. i must be positive, because i
     * = 0 throws ArithmeticException. Zero comes out half as often as each other value, because it
     * is the only result that one remainder alone produces.
     */
    private static int random(int i) {
        return Math.abs(new Random().nextInt() % i);
    }

    /**
     * Two-second pause; an interrupt ends it early and is swallowed, which also clears the
     * thread's interrupt flag.
     */
    private void delay() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ignored) {
        }
    }

    private void delay(int seconds) {
        try {
            // seconds * 1000 is int arithmetic; the only caller passes 1.
            Thread.sleep(seconds * 1000);
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public Offer getOffer(String token) throws ApiException {
        delay();
        // getOffer reports false and postOffer reports true, so a post appears to switch the offer
        // state, but nothing is stored between the calls.
        return new Offer(false, new Date(), "service");
    }

    @Override
    public Offer postOffer(String token) throws ApiException {
        delay();
        return new Offer(true, new Date(), "service");
    }
}
