/*
 * Expandable list adapter over GudokListItem groups, where album groups expose child ringtones and
 * other groups have none. Row views, playback and click callbacks are delegated to a ViewFactory.
 * The factory's state changes are pushed into every item, and its redraw requests call this
 * adapter's notifyDataSetChanged. A single footer item, appended as the last group, is what
 * EndlessScrollListener checks before asking for more. page counts up from Api.FIRST_PAGE, and
 * check boxes reflect defaultTones, with each toggle sending a SetDefaultToneTask.
 */
package ru.ixtebex.goodok.ui.lists;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import ru.ixtebex.api.kotlin.Content;
import ru.ixtebex.api.kotlin.ContentI;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.api.Api;
import ru.ixtebex.goodok.ui.GudokAsyncTask;
import ru.ixtebex.goodok.ui.MessageDialog;
import ru.ixtebex.goodok.ui.views.AudioPlayerState;
import ru.ixtebex.goodok.util.AudioPlayer;

public class GudokListAdapter extends BaseExpandableListAdapter implements AudioListAdapter, AdapterWithFooter {
    private final List<GudokListItem> listItems = new ArrayList<>();
    private final ViewFactory viewFactory;
    /**
     * Created once, so showFooter and hideFooter add and remove the same instance.
     */
    private final GudokListItem footer;
    private int page = Api.FIRST_PAGE;
    private final Activity activity;
    /**
     * Stays null until setDefaultTones is called; while null, every check box is disabled.
     */
    private List<String> defaultTones;

    public GudokListAdapter(Activity activity) {
        this.footer = GudokListItem.createFooter();
        this.activity = activity;
        viewFactory = new ViewFactory(activity) {
            @Override
            public void setElementsState(AudioPlayerState state) {
                // Every child of every group, and then the group itself, gets the new state, so
                // non-album groups are covered too.
                for (GudokListItem listItem : listItems) {
                    for (GudokListItem ringtone : listItem.getChildItems()) {
                        ringtone.setState(state);
                    }
                    listItem.setState(state);
                }
            }

            @Override
            public void notifyDataSetChanged() {
                GudokListAdapter.this.notifyDataSetChanged();
            }
        };
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GudokListItem item = getGroup(groupPosition);
        String melodyCode = item.getContent() != null ? item.getContent().getCode() : "";
        // convertView isn't passed on, so each group row is built fresh.
        View view = viewFactory.createViewForAlbum(item, isExpanded, parent);
        return setupCheckbox(view, melodyCode);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        GudokListItem item = listItems.get(groupPosition);
        GudokListItem child = item.getChildItems().get(childPosition);
        // Child checkboxes use the child's own melody code.
        ContentI childContent = child.getAlbumContentItem();
        // Children whose content item isn't a Content get an empty code.
        String melodyCode = childContent instanceof Content ? ((Content) childContent).getCode() : "";
        return setupCheckbox(viewFactory.createViewForRingtone(child, convertView, parent), melodyCode);
    }

    private View setupCheckbox(View v, String melodyCode) {
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.check_box);
        if (checkBox != null) {
            // Null means the default tones aren't known yet, so the box is disabled and cleared
            // rather than given a guessed state.
            if (defaultTones == null) {
                checkBox.setEnabled(false);
                checkBox.setChecked(false);
            } else {
                checkBox.setEnabled(true);
                checkBox.setChecked(defaultTones.contains(melodyCode));
            }

            // Each user toggle sends a request and updates defaultTones, so a rebuilt view keeps it.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The local list is updated at once without waiting for the request. The
                // confirmation message appears only when enabling.
                new SetDefaultToneTask(activity, melodyCode, isChecked).execute();
                if (isChecked) defaultTones.add(melodyCode);
                else defaultTones.remove(melodyCode);
                if (isChecked)
                    MessageDialog.messageBox(activity, R.string.you_enable_default_melody);
            });
        }


        return v;
    }

    @Override
    public int getGroupCount() {
        return listItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        GudokListItem group = listItems.get(groupPosition);
        // Non-album groups report no children even if their child list isn't empty, so they never
        // expand.
        return !group.isAlbum() ? 0 : group.getChildItems().size();
    }

    @Override
    public GudokListItem getGroup(int groupPosition) {
        return listItems.get(groupPosition);
    }

    @Override
    public GudokListItem getChild(int groupPosition, int childPosition) {
        return listItems.get(groupPosition).getChildItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // All ids are 0 and hasStableIds is false, so the list can't rely on ids to track rows.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets child rows receive click events.
        return true;
    }

    public int getPage() {
        return page;
    }

    /**
     * Only moves the counter; loading that page is up to the caller.
     */
    public void increasePage() {
        page++;
    }

    public void resetPage() {
        page = Api.FIRST_PAGE;
    }

    /**
     * Playback is stopped before the rows vanish, and the page returns to Api.FIRST_PAGE so the
     * next load starts over.
     */
    public void clear() {
        viewFactory.stop();
        listItems.clear();
        notifyDataSetChanged();

        resetPage();
    }

    /**
     * Doesn't notify the view; call notifyDataSetChanged after a batch of adds.
     */
    public void add(GudokListItem item) {
        listItems.add(item);
    }

    @Override
    public boolean isFooterShowing() {
        // Only the last group is checked: [a, b, footer] gives true, and an empty list gives
        // false.
        int count = getGroupCount();
        if (count > 0) {
            return getGroup(count - 1).isFooter();
        } else {
            return false;
        }
    }

    public AudioPlayer getPlayer() {
        return viewFactory.getPlayer();
    }

    public void showFooter() {
        // Appended at the end, where isFooterShowing looks for it.
        add(footer);
        notifyDataSetChanged();
    }

    public void hideFooter() {
        remove(footer);
        notifyDataSetChanged();
    }

    public void remove(GudokListItem item) {
        // Notifies only when the item was actually present.
        if (listItems.remove(item)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void updatePlayProgress(float percent) {
        viewFactory.updatePlayProgress(percent);
    }

    public void setOnActionDeleteListener(ViewFactory.OnActionDeleteListener onActionDeleteListener) {
        viewFactory.setOnActionDeleteListener(onActionDeleteListener);
    }

    @Override
    public void stop() {
        viewFactory.stop();
    }

    public void setShowTimeToProlong(boolean show) {
        viewFactory.setShowTimeToProlong(show);
    }

    public void setPlaySettingsOnclickListener(ViewFactory.OnPlaySettingClickListener playSettingsOnclickListener) {
        viewFactory.setPlaySettingsOnclickListener(playSettingsOnclickListener);
    }

    public void setMoreButtonClickListener(ViewFactory.MoreButtonClickListener moreButtonClickListener) {
        viewFactory.moreButtonClickListener = moreButtonClickListener;
    }

    public void setCategoryName(String categoryName) {
        viewFactory.setCategoryName(categoryName);
    }

    public void setPlayButtonClickListener(ViewFactory.OnButtonClickListener playButtonClickListener) {
        viewFactory.setPlayButtonClickListener(playButtonClickListener);
    }

    public void setListType(ListType listType) {
        viewFactory.setListType(listType);
    }

    private class SetDefaultToneTask extends GudokAsyncTask<Void> {
        private final String melodyCode;
        private final boolean enable;

        SetDefaultToneTask(Activity activity, String melodyCode, boolean enable) {
            super(activity);
            this.melodyCode = melodyCode;
            this.enable = enable;
        }

        @Override
        protected Void onProcess() throws ApiException {
            // Sends the request with the token and msisdn from the base task. By the time it runs,
            // the adapter has already changed defaultTones.
            getApi().setDefaultTone(getToken(), getMsisdn(), melodyCode, enable);
            return null;
        }

        @Override
        protected void onSuccess(Void v) {
        }
    }

    /**
     * The list is kept by reference and changed by check box toggles. Rows read it on their next
     * bind, so call notifyDataSetChanged to refresh the visible ones.
     */
    public void setDefaultTones(List<String> defaultTones) {
        this.defaultTones = defaultTones;
    }
}
