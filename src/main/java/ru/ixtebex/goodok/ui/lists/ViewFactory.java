/*
 * Builds the row views for lists of ringtone content and albums, and runs the preview playback
 * started from those rows. A subclass adapter calls createViewForAlbum or createViewForRingtone
 * for each row. These inflate a layout chosen from the item type and listType, fill in texts and
 * icons, and wire the delete, play-settings, "more" and play buttons to the listeners set earlier.
 * Pressing play starts an AudioAsyncTask that downloads the preview in the background and plays it
 * through the one shared AudioPlayer. State changes go back to the list through the abstract
 * setElementsState and notifyDataSetChanged, and gudokListItemPlayed plus each item's
 * containerView let updatePlayProgress find the row to redraw. Listeners and listType must be set
 * before rows are clicked, since the handlers read those fields at click time.
 */
package ru.ixtebex.goodok.ui.lists;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.ixtebex.api.kotlin.Album;
import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.api.kotlin.ContentI;
import ru.ixtebex.api.kotlin.PersonalContent;
import ru.ixtebex.api.kotlin.UnknownContent;
import ru.ixtebex.api.kotlin.Version;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.ui.views.AudioPlayerState;
import ru.ixtebex.goodok.ui.views.PlayButton;
import ru.ixtebex.goodok.util.AudioPlayer;
import ru.ixtebex.goodok.util.ContentDownloader;
import ru.ixtebex.goodok.util.FontFactory;
import ru.ixtebex.goodok.util.Utils;

/**
 * Subclasses supply notifyDataSetChanged and setElementsState; this class calls them after every
 * playback state change so the list redraws its play buttons.
 */
public abstract class ViewFactory {
    private static final String TAG = ViewFactory.class.getName();
    private final Context context;
    private String categoryName;
    private LayoutInflater mInflater;
    /**
     * No list-type switch in this class matches DEFAULT, so under it rows get no delete button and
     * non-answering-machine rows keep "more" hidden.
     */
    private ListType listType = ListType.DEFAULT;
    private OnActionDeleteListener onActionDeleteListener;
    private OnButtonClickListener playButtonClickListener;
    private OnPlaySettingClickListener playSettingsOnclickListener;
    /**
     * Package-visible and read directly by the COPY_GOODOK branch of createViewForAlbum, as well
     * as inside the lambdas built by initMoreButton.
     */
    MoreButtonClickListener moreButtonClickListener;
    /**
     * Consulted only by initTimeToProlong; the PURCHASED_CONTENT paths write their price text
     * directly, so this flag does not hide text there.
     */
    private boolean showTimeToProlong = true;
    /**
     * One player per factory, shared by all rows, so starting a new preview stops whatever the
     * previous row was playing.
     */
    private AudioPlayer player;
    /**
     * Most recently started preview task; a play click cancels it before deciding what to do, and
     * stop() cancels it if unfinished.
     */
    private AudioAsyncTask task;
    /**
     * Item whose preview was last started; set on a play click, cleared when playback completes,
     * and used by updatePlayProgress to find the row.
     */
    private GudokListItem gudokListItemPlayed;

    ViewFactory(Context context) {
        mInflater = LayoutInflater.from(context);
        player = new AudioPlayer(context);
        this.context = context;
    }

    /**
     * Read when a CONTENT row is built, to decide whether the row uses the answering-machine
     * layout (no icon, "more" shown).
     */
    void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * Always inflates a fresh view. Footer items get the footer layout, and non-album items go to
     * createViewForRingtone with no convertView. Albums get a header with name, prolong text, an
     * arrow matching isExpanded and a background. The expanded styling matches the child rows that
     * createViewForRingtone builds for ALBUM_CONTENT_ITEM.
     */
    View createViewForAlbum(GudokListItem gudokListItem, boolean isExpanded, ViewGroup parent) {
        View view;

        if (gudokListItem.isFooter()) {
            view = getFooterView(parent);
        } else {
            if (!gudokListItem.isAlbum()) {
                view = createViewForRingtone(gudokListItem, null, parent);
            } else {
                view = mInflater.inflate(R.layout.list_item_album, parent, false);

                TextView name = textView(view, R.id.name);
                name.setText(context.getString(R.string.album_name, gudokListItem.getAlbum().getName()));
                TextView timeToProlongView = textView(view, R.id.time_to_prolong);
                View buttonMore = view.findViewById(R.id.button_more);

                Album album = gudokListItem.getAlbum();

                // A purchased list shows price, period and prolong date together; other lists go
                // through initTimeToProlong, which may hide the text or show only the date.
                if (listType == ListType.PURCHASED_CONTENT)
                    timeToProlongView.setText(getPriceAndProlongString(gudokListItem.getAlbum()));
                else
                    initTimeToProlong(timeToProlongView, album.getTimeToProlong(), album.getPriceText(), album.getTarificationPeriod());

                ImageView groupIndicator = (ImageView) view.findViewById(R.id.help_group_indicator);
                groupIndicator.setImageResource(isExpanded ? R.drawable.ic_arrow_list_up : R.drawable.ic_arrow_list_down);

                // The delete click is wired for every album whatever the list type; the listener
                // null check makes it a no-op until one is set.
                View deleteView = view.findViewById(R.id.delete_view);
                deleteView.setOnClickListener(v -> {
                    if (onActionDeleteListener != null)
                        onActionDeleteListener.delete(gudokListItem.getAlbum());
                });

                ImageView shadow = (ImageView) view.findViewById(R.id.title_shadow);
                View rootLayout = view.findViewById(R.id.root_layout);
                if (isExpanded) {
                    if (shadow != null)
                        shadow.setImageResource(R.drawable.transparent_gradient_album);
                    if (rootLayout != null)
                        rootLayout.setBackgroundResource(R.color.album_bckg);
                } else {
                    if (shadow != null)
                        shadow.setImageResource(R.drawable.transparent_gradien);
                    if (rootLayout != null)
                        rootLayout.setBackgroundResource(android.R.color.white);
                }

                View buttonPlaySettings = view.findViewById(R.id.play_settings);
                initPlayRulesSetting(gudokListItem, buttonPlaySettings);

                // Only COPY_GOODOK changes the header here: play settings are hidden, and "more"
                // is shown and passes the album; other list types keep the inflated defaults.
                switch (listType) {
                    case COPY_GOODOK: {
                        if (buttonPlaySettings != null)
                            buttonPlaySettings.setVisibility(View.GONE);
                        buttonMore.setVisibility(View.VISIBLE);
                        buttonMore.setOnClickListener(v -> moreButtonClickListener.onClick(album));
                    }
                    break;
                }
            }
        }

        return view;
    }

    /**
     * Always inflates a new view; convertView is not reused, and its being non-null only triggers
     * cancelDisplayTask before the icon load. The type switch fills the texts and collects
     * imageUrl, expanded and isAon, and these are applied after the switch. The finished view is
     * tagged with the item and stored in its containerView.
     */
    View createViewForRingtone(GudokListItem gudokListItem, View convertView, ViewGroup parent) {
        View view;

        if (gudokListItem.isFooter()) {
            view = getFooterView(parent);
        } else {
            // Personal content uses the purchased layout in every list type; other items use it
            // only in a purchased list.
            boolean isPurchased = gudokListItem.getType() == ListItemType.PERSONAL_CONTENT || listType == ListType.PURCHASED_CONTENT;
            int layoutId = isPurchased ? R.layout.list_item_content_purchased : R.layout.list_item_content;
            view = mInflater.inflate(layoutId, parent, false);

            TextView priceAndTimeToProlongView;

            TextView titleView;
            TextView artistView;
            TextView titleStarHits = null,
                    artistStarHits = null;

            Content content = gudokListItem.getContent();
            PersonalContent personalContent = gudokListItem.getPersonalContent();

            priceAndTimeToProlongView = textView(view, R.id.price_and_prolong);
            titleView = textView(view, R.id.content_item_title);
            artistView = textView(view, R.id.content_item_artist);
            ImageView artistShadow = (ImageView) view.findViewById(R.id.artist_shadow),
                    titleShadow = (ImageView) view.findViewById(R.id.title_shadow);

            View buttonPlayRulesSettings = view.findViewById(R.id.play_settings);


            ImageView imageView = (ImageView) view.findViewById(R.id.content_item_icon);
            ImageView imageDefaultNote = (ImageView) view.findViewById(R.id.note_default_icon);

            boolean expanded = false;
            boolean isAon = false;
            String imageUrl = null;
            // Done before the type switch so every row starts with a visible play button;
            // UNKNOWN_CONTENT without titles hides it again below.
            initPlayButton(gudokListItem, view);

            switch (gudokListItem.getType()) {
                // Rows inside an opened album take their texts from the album content item and get
                // the expanded styling; no play-settings handler is attached.
                case ALBUM_CONTENT_ITEM: {
                    ContentI albumContentItem = gudokListItem.getAlbumContentItem();
                    titleView.setText(albumContentItem.getName());
                    artistView.setText(albumContentItem.getArtist());
                    imageUrl = albumContentItem.getIconImageUrl();
                    expanded = true;
                }
                break;
                case CONTENT: {
                    titleView.setText(gudokListItem.getContent().getName());
                    String artist = content.getArtist();
                    if (artistView != null)
                        artistView.setText(artist);
                    imageUrl = content.getIconImageUrl();
                    initPlayRulesSetting(gudokListItem, buttonPlayRulesSettings);

                    // answering machine category: no icon, "more" button is shown instead
                    isAon = categoryName != null &&
                            categoryName.toLowerCase().contains("\u0430\u0432\u0442\u043e\u043e\u0442\u0432\u0435\u0442\u0447\u0438\u043a");

                    if (isAon) {
                        imageView.setVisibility(View.GONE);
                        if (imageDefaultNote != null) imageDefaultNote.setVisibility(View.GONE);
                        initMoreButton(view, true, content);
                    }

                    // Only a purchased list writes price text for CONTENT; in other lists the view
                    // keeps whatever the layout holds.
                    if (listType == ListType.PURCHASED_CONTENT)
                        priceAndTimeToProlongView.setText(getPriceAndProlongString(content));
                }
                break;
                // Personal content has no artist line, and its price text follows the same
                // purchased/initTimeToProlong split as an album header.
                case PERSONAL_CONTENT: {
                    artistView.setVisibility(View.GONE);
                    imageUrl = personalContent.getIconImageUrl();
                    initPlayRulesSetting(gudokListItem, buttonPlayRulesSettings);

                    Date timeToProlong = personalContent.getTimeToProlong();
                    if (listType == ListType.PURCHASED_CONTENT) {
                        String text = getPriceAndProlongString(personalContent.getPriceText(), personalContent.getTarificationPeriod(), personalContent.getTimeToProlong());
                        priceAndTimeToProlongView.setText(text);
                    } else
                        initTimeToProlong(priceAndTimeToProlongView, timeToProlong, personalContent.getPriceText(), personalContent.getTarificationPeriod());
                }
                break;
                case UNKNOWN_CONTENT: {
                    PlayButton playButton = (PlayButton) view.findViewById(R.id.content_item_play);
                    initPlayRulesSetting(gudokListItem, buttonPlayRulesSettings);

                    UnknownContent unknownContent = gudokListItem.getUnknownContent();
                    // Titles appear only when name and artist are both non-null; the price text is
                    // written in that case regardless of list type. Otherwise the play button is
                    // hidden, the explanatory text goes into the multi-line artist field, and the
                    // title is blanked.
                    boolean showTitles = unknownContent != null && unknownContent.getName() != null && unknownContent.getArtist() != null;

                    if (showTitles) {
                        artistView.setText(unknownContent.getArtist());
                        artistView.setSingleLine(false);
                        titleView.setText(unknownContent.getName());
                        String text = getPriceAndProlongString(unknownContent.getPriceText(), unknownContent.getTarificationPeriod(), unknownContent.getTimeToProlong());
                        priceAndTimeToProlongView.setText(text);
                    } else {
                        playButton.setVisibility(View.GONE);
                        artistView.setText(context.getString(R.string.unknown_content_text));
                        artistView.setSingleLine(false);
                        titleView.setText("");
                    }
                }
            }

            View rootLayout = view.findViewById(R.id.root_layout);
            // Only ALBUM_CONTENT_ITEM sets expanded, so album child rows share the album
            // background and every other row gets white.
            if (expanded) {
                if (titleShadow != null)
                    titleShadow.setImageResource(R.drawable.transparent_gradient_album);
                if (artistShadow != null)
                    artistShadow.setImageResource(R.drawable.transparent_gradient_album);
                if (rootLayout != null)
                    rootLayout.setBackgroundResource(R.color.album_bckg);
            } else {
                if (titleShadow != null)
                    titleShadow.setImageResource(R.drawable.transparent_gradien);
                if (artistShadow != null)
                    artistShadow.setImageResource(R.drawable.transparent_gradien);
                if (rootLayout != null)
                    rootLayout.setBackgroundResource(android.R.color.white);
            }

            // Non-answering-machine rows hide "more" here; the COPY_GOODOK branch below shows it
            // again for plain content.
            if (!isAon) {
                initMoreButton(view, false, null);
            }

            // Icon loading errors are only logged, so a failed image never prevents the row from
            // being returned.
            if (convertView != null)
                ImageLoader.getInstance().cancelDisplayTask(imageView);
            try {
                ImageLoader.getInstance().displayImage(imageUrl, imageView);
            } catch (Throwable e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // The tag lets code holding just the row view get back its GudokListItem.
            view.setTag(gudokListItem);

            View deleteView = view.findViewById(R.id.delete_view);
            // INVISIBLE rather than GONE keeps the button's space; only the
            // PURCHASED_CONTENT/FAVORITE branch below makes it visible.
            deleteView.findViewById(R.id.delete_button).setVisibility(View.INVISIBLE);
            // Each shadow copies the visibility of its text, so the hidden artist line of personal
            // content also hides its shadow.
            if (artistView != null && artistShadow != null)
                artistShadow.setVisibility(artistView.getVisibility());
            if (titleView != null && titleShadow != null)
                titleShadow.setVisibility(titleView.getVisibility());

            LinearLayout layoutTexts = (LinearLayout) view.findViewById(R.id.default_layout);
            if (layoutTexts != null) layoutTexts.setVisibility(View.VISIBLE);

            // COPY_GOODOK has no break, so after showing "more" for plain content it runs on into
            // the PURCHASED_CONTENT/FAVORITE branch and gets the delete button too.
            switch (listType) {
                case COPY_GOODOK: {
                    if (gudokListItem.isContent())
                        initMoreButton(view, true, content);
                }
                case PURCHASED_CONTENT:
                case FAVORITE: {
                    if (gudokListItem.isContent() || gudokListItem.isPersonalContent() || gudokListItem.isUnknownContent()) {
                        // The delete overload is chosen by item type at click time, and
                        // onActionDeleteListener is called without a null check, so it must be set
                        // for these list types.
                        deleteView.setOnClickListener(v -> {
                            switch (gudokListItem.getType()) {
                                case CONTENT:
                                    onActionDeleteListener.delete(content);
                                    break;
                                case PERSONAL_CONTENT:
                                    onActionDeleteListener.delete(personalContent);
                                    break;
                                case UNKNOWN_CONTENT:
                                    onActionDeleteListener.delete(gudokListItem.getUnknownContent());
                                    break;
                            }
                        });
                        deleteView.findViewById(R.id.delete_button).setVisibility(View.VISIBLE);
                    }
                }
                break;
                // The star-hits list swaps the default text block for its own block and fills it
                // from getContent(), so rows in this list are expected to carry Content.
                case STAR_HITS: {
                    if (layoutTexts != null) layoutTexts.setVisibility(View.GONE);
                    LinearLayout layoutTextsStarHits = (LinearLayout) view.findViewById(R.id.star_hits_layout);
                    layoutTextsStarHits.setVisibility(View.VISIBLE);
                    titleStarHits = textView(view, R.id.star_hits_title);
                    artistStarHits = textView(view, R.id.star_hits_artist);
                    titleStarHits.setText(content.getName());
                    artistStarHits.setText(content.getArtist());
                }
                break;
            }

            // Lets updatePlayProgress reach this row later; it always points at the most recently
            // built view for the item.
            gudokListItem.containerView = view;
        }

        return view;
    }

    /**
     * Null gives "-"; otherwise day.month.year in the default locale, with a new formatter built
     * on each call.
     */
    private static String getTimeToProlongString(Date date) {
        if (date == null)
            return "-";

        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date);
    }

    /**
     * Null content or an unhandled monetization type gives "". DEFAULT shows default price,
     * version duration with a fixed day word and the available date-time. BONUS and TRY show the
     * trial period with a count-matched day word and the prolong date; without a version they give
     * "".
     */
    @NonNull
    private String getPriceAndProlongString(Content content) {
        String result;

        if (content == null || content.getMonetizationType() == null)
            result = "";
        else {
            String timeToProlong = getTimeToProlongString(content.getTimeToProlong());
            switch (content.getMonetizationType()) {
                case DEFAULT: {
                    String defaultPrice = content.getDefaultPrice();
                    String period = content.getDefaultVersion().getDuration() + " " +
                            getContext().getString(R.string.day_3);
                    String availableDateTime = content.getAvailableDateTime();
                    // Keeps only the text before the first space, so any time part after a space
                    // is dropped; null passes through to the format string unchanged.
                    if (availableDateTime != null)
                        availableDateTime = availableDateTime.split(" ")[0];
                    result = context.getString(R.string.price_and_prolong_default_details, defaultPrice, period, availableDateTime);
                }
                break;

                case BONUS:
                case TRY: {
                    Version version = content.getVersion();
                    if (version != null) {
                        Integer trialPeriod = version.getTrialPeriod();
                        String day;
                        String trialPeriodStr;
                        // A missing trial period shows as "-" with the fixed day word, since
                        // Utils.getWord needs a count.
                        if (trialPeriod != null) {
                            day = Utils.getWord(getContext(), trialPeriod, Utils.Words.DAY);
                            trialPeriodStr = trialPeriod.toString();
                        } else {
                            day = context.getString(R.string.day_3);
                            trialPeriodStr = "-";
                        }
                        result = context.getString(R.string.price_and_prolong_bonus_try, trialPeriodStr, day, timeToProlong);
                    } else result = "";
                }
                break;

                default:
                    result = "";
            }
        }

        return result;
    }

    /**
     * Null price becomes "-" and a null period becomes 30. For example, price "50", period null
     * and no date give "50", "30 " plus Utils.getWord's day word for 30, and "-" for the date.
     */
    @NonNull
    private String getPriceAndProlongString(String price, Integer tarificationPeriod, Date timeToProlong) {
        if (price == null) price = "-";
        if (tarificationPeriod == null) tarificationPeriod = 30;
        String periodStr = tarificationPeriod + " " +
                Utils.getWord(getContext(), tarificationPeriod, Utils.Words.DAY);
        String timeToProlongStr = getTimeToProlongString(timeToProlong);
        return context.getString(R.string.price_and_prolong_default_details, price, periodStr, timeToProlongStr);
    }

    /**
     * Same rules as the price/period/date overload (null album gives ""), reading each value from
     * the album's getters.
     */
    @NonNull
    private String getPriceAndProlongString(Album album) {
        String result;

        if (album == null)
            result = "";
        else {
            String timeToProlong = getTimeToProlongString(album.getTimeToProlong());
            String price = album.getPriceText();
            if (price == null) price = "-";
            int period = album.getTarificationPeriod() != null ? album.getTarificationPeriod() : 30;
            String periodStr = period + " " +
                    Utils.getWord(getContext(), period, Utils.Words.DAY);

            result = context.getString(R.string.price_and_prolong_default_details, price, periodStr, timeToProlong);
        }

        return result;
    }

    /**
     * The listener overload is picked by item type at click time; other types, such as
     * ALBUM_CONTENT_ITEM, do nothing. A null view gets no handler. playSettingsOnclickListener is
     * called without a null check, so it must be set before the button is clicked.
     */
    private void initPlayRulesSetting(GudokListItem gudokListItem, View buttonPlaySettings) {
        if (buttonPlaySettings != null) {
            buttonPlaySettings.setOnClickListener(v -> {
                switch (gudokListItem.getType()) {
                    case CONTENT:
                        playSettingsOnclickListener.onClick(gudokListItem.getContent());
                        break;
                    case PERSONAL_CONTENT:
                        playSettingsOnclickListener.onClick(gudokListItem.getPersonalContent());
                        break;
                    case UNKNOWN_CONTENT:
                        playSettingsOnclickListener.onClick(gudokListItem.getUnknownContent());
                        break;
                    case ALBUM:
                        playSettingsOnclickListener.onClick(gudokListItem.getAlbum());
                        break;
                }
            });
        }
    }

    /**
     * Hidden when showTimeToProlong is false. A known date shows only the prolong date. With no
     * date it shows price, period (30 when null) and "-" as the date.
     */
    private void initTimeToProlong(TextView view, @Nullable Date timeToProlong, String price, Integer tarificationPeriod) {
        if (!showTimeToProlong) {
            if (view != null)
                view.setVisibility(View.GONE);
        } else {
            if (view != null) {
                String time = getTimeToProlongString(timeToProlong);

                if (timeToProlong != null)
                    view.setText(context.getString(R.string.time_to_prolong, time));
                else {
                    int period = tarificationPeriod != null ? tarificationPeriod : 30;
                    String periodStr = period + " " + Utils.getWord(getContext(), period, Utils.Words.DAY);
                    view.setText(context.getString(R.string.price_and_prolong_default_details, price, periodStr, time));
                }
            }
        }
    }

    private Context getContext() {
        return context;
    }

    AudioPlayer getPlayer() {
        return player;
    }

    /**
     * Resizes the played row's progress line to percent (expected 0 to 100) of the width holder's
     * current width. Nothing happens if no item is playing, its row was never built, or the row
     * lacks a width holder.
     */
    void updatePlayProgress(float percent) {
        if (gudokListItemPlayed != null) {
            View view = gudokListItemPlayed.containerView;
            if (view != null) {
                View widthHolder = view.findViewById(R.id.play_progress_width_holder);
                if (widthHolder != null) {
                    int baseWidth = widthHolder.getWidth();
                    View progressLine = view.findViewById(R.id.play_progress);
                    progressLine.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressLine.getLayoutParams();
                    // For example, a 400 px holder and percent 25 give 400 * 25 / 100 = 100 px.
                    params.width = (int) (baseWidth * percent / 100.0f);
                    progressLine.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Cancelling the task makes its onCancelled reset that task's item to WAIT. This method
     * neither clears gudokListItemPlayed nor calls notifyDataSetChanged.
     */
    public void stop() {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }

        if (player.isPlaying())
            player.stop();
    }

    private View getFooterView(ViewGroup parent) {
        return mInflater.inflate(R.layout.gudok_list_footer, parent, false);
    }

    void setOnActionDeleteListener(OnActionDeleteListener onActionDeleteListener) {
        this.onActionDeleteListener = onActionDeleteListener;
    }

    public boolean isShowTimeToProlong() {
        return showTimeToProlong;
    }

    void setShowTimeToProlong(boolean showTimeToProlong) {
        this.showTimeToProlong = showTimeToProlong;
    }

    void setPlayButtonClickListener(OnButtonClickListener playButtonClickListener) {
        this.playButtonClickListener = playButtonClickListener;
    }

    void setPlaySettingsOnclickListener(OnPlaySettingClickListener playSettingsOnclickListener) {
        this.playSettingsOnclickListener = playSettingsOnclickListener;
    }

    public void setMoreButtonClickListener(MoreButtonClickListener clickListener) {
        moreButtonClickListener = clickListener;
    }

    void setListType(ListType listType) {
        this.listType = listType;
    }

    /**
     * The content is captured in the lambda when the row is built, so the click reports that row's
     * content even if the list changes later; isVisible false hides the button with GONE.
     */
    private void initMoreButton(View view, boolean isVisible, Content content) {
        ImageButton btnMore = (ImageButton) view.findViewById(R.id.button_more);
        if (btnMore != null) {
            if (isVisible) {
                btnMore.setVisibility(View.VISIBLE);
                btnMore.setOnClickListener(v -> {
                    if (moreButtonClickListener != null) {
                        moreButtonClickListener.onClick(content);
                    }
                });
            } else {
                btnMore.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the button with the item's current state. A click first notifies
     * playButtonClickListener and cancels the previous task. An item in WAIT then starts a new
     * download-and-play task, with the old completion listener cleared so it cannot reset state
     * midway. Any other state (loading or playing) stops the player, resets every element to WAIT
     * and redraws, which acts as a stop toggle.
     */
    private void initPlayButton(GudokListItem gudokListItem, View view) {

        PlayButton playButton = (PlayButton) view.findViewById(R.id.content_item_play);
        playButton.setVisibility(View.VISIBLE);
        playButton.setDrawable(getContext().getResources().getDrawable(R.drawable.play_list));
        playButton.setState(gudokListItem.getState());
        playButton.setOnClickListener(v -> {
            if (playButtonClickListener != null)
                playButtonClickListener.onClick();

            if (this.task != null)
                this.task.cancel(true);

            if (gudokListItem.getState() == AudioPlayerState.WAIT) {
                gudokListItemPlayed = gudokListItem;
                player.setOnCompletionListener(null);
                this.task = new AudioAsyncTask(gudokListItem);
                this.task.execute();
            } else {
                if (player.isPlaying())
                    player.stop();
                setElementsState(AudioPlayerState.WAIT);
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Applies the regular font when the view exists and returns null otherwise, so callers that
     * may lack an id check for null.
     */
    private TextView textView(View view, int id) {
        TextView result = (TextView) view.findViewById(id);
        if (result != null) result.setTypeface(FontFactory.REGULAR);
        return result;
    }

    public abstract void notifyDataSetChanged();

    public abstract void setElementsState(AudioPlayerState state);

    /**
     * onPreExecute and onPostExecute run on the UI thread and touch the player and list, while
     * doInBackground only downloads the preview file.
     */
    private class AudioAsyncTask extends AsyncTask<Void, Void, String> {
        private final GudokListItem gudokListItem;

        private AudioAsyncTask(@NonNull GudokListItem gudokListItem) {
            this.gudokListItem = gudokListItem;
        }

        /**
         * Resets every element to WAIT through the subclass before setting this item, so that, as
         * long as setElementsState resets every row, only this row is left loading or playing.
         */
        private void setState(AudioPlayerState audioPlayerState) {
            setElementsState(AudioPlayerState.WAIT);
            gudokListItem.setState(audioPlayerState);
        }

        @Override
        protected void onPreExecute() {
            if (!isCancelled()) {
                player.stop();
                setState(AudioPlayerState.LOAD);
                notifyDataSetChanged();
            }
        }

        @Override
        protected String doInBackground(@NonNull Void... params) {
            String audioFilePath = null;

            if (!isCancelled()) {
                try {
                    String url = gudokListItem.getPreviewUrl();
                    audioFilePath = ContentDownloader.INSTANCE.get(url);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

            return audioFilePath;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(@NonNull String audioFilePath) {
            super.onPostExecute(audioFilePath);

            if (!isCancelled()) {
                if (audioFilePath == null) {
                    Log.e(TAG, "Не удалось загрузить файл мелодии.");
                    setState(AudioPlayerState.WAIT);
                    notifyDataSetChanged();
                } else {
                    try {
                        if (player.isPlaying())
                            player.stop();
                        // On completion the item returns to WAIT and gudokListItemPlayed is
                        // cleared, so updatePlayProgress stops touching that row.
                        player.setOnCompletionListener(() -> {
                            setState(AudioPlayerState.WAIT);
                            gudokListItemPlayed = null;
                            notifyDataSetChanged();
                        });
                        player.play(audioFilePath);
                        setState(AudioPlayerState.PLAY);

                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                        setState(AudioPlayerState.WAIT);
                    }
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Only this task's item: another row may be loading or playing by now.
            gudokListItem.setState(AudioPlayerState.WAIT);
        }
    }

    /**
     * Called first on every play-button click, before the previous task is cancelled.
     */
    public interface OnButtonClickListener {
        void onClick();
    }

    /**
     * One overload per item kind, chosen by initPlayRulesSetting from the item type at click time.
     */
    public interface OnPlaySettingClickListener {
        void onClick(Content content);

        void onClick(PersonalContent personalContent);

        void onClick(UnknownContent unknownContent);

        void onClick(Album album);
    }

    /**
     * One overload per item kind; album headers call the Album one, and content rows choose by
     * item type at click time.
     */
    public interface OnActionDeleteListener {
        void delete(Content content);

        void delete(PersonalContent personalContent);

        void delete(UnknownContent unknownContent);

        void delete(Album album);
    }

    /**
     * Receives Content from content rows, and Album from album headers in the COPY_GOODOK list.
     */
    public interface MoreButtonClickListener {
        void onClick(Content content);

        void onClick(Album album);
    }

}
