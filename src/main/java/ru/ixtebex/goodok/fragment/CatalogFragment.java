/*
 * Pages through the categories. onStart starts the first load, and the scroll listener asks for
 * the next page near the end of the list. Each DownloadCategoriesTask adds its page to
 * CategoriesStorage and then appends it to the list behind the adapter. page and isLastPage carry
 * the paging state from one task to the next, and onStop hands the running task to stopTask.
 */
package ru.ixtebex.goodok.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.ixtebex.api.kotlin.Category;
import ru.ixtebex.api.kotlin.Page;
import ru.ixtebex.api.kotlin.StatusCode;
import ru.ixtebex.api.kotlin.helper.ApiException;
import ru.ixtebex.goodok.R;
import ru.ixtebex.goodok.api.Api;
import ru.ixtebex.goodok.screens.CatalogItemActivity;
import ru.ixtebex.goodok.screens.StarHitsActivity;
import ru.ixtebex.goodok.ui.GudokAsyncTask;
import ru.ixtebex.goodok.ui.lists.AdapterWithFooter;
import ru.ixtebex.goodok.ui.lists.EndlessScrollListener;
import ru.ixtebex.goodok.util.CategoriesStorage;

/**
 * The catalogue: the star-hits entry and the paged list of categories. CategoriesStorage holds the
 * same categories in the same order, so CatalogItemActivity's swipe walks on from the tapped one.
 */
public class CatalogFragment extends SlideMenuFragment {
    /**
     * The same list the adapter wraps, so adding to it and then notifying shows the new rows.
     */
    private final List<Category> categories = new ArrayList<>();
    /**
     * The next page to request; it moves on only after a successful load.
     */
    private int page = Api.FIRST_PAGE;
    /**
     * True once the server marks a page as the last, which stops loading on scroll.
     */
    private boolean isLastPage;
    private CategoryAdapter adapter;
    /**
     * The latest task, read by isFooterShowing; it is null before the first load.
     */
    private DownloadCategoriesTask downloadCategoriesTask;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_catalog, container, false);

        adapter = new CategoryAdapter(getActivity());
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(adapter);
        // Called near the end of the list; nothing more is loaded after the last page.
        list.setOnScrollListener(new EndlessScrollListener(adapter, () -> {
            if (!isLastPage) {
                startLoadContent();
            }
        }));
        list.setOnItemClickListener((parent, v, position, id) -> {
            CategoriesStorage.getInstance().setIndex(position);
            CatalogItemActivity.start(getActivity(), categories.get(position).getName());
        });

        view.findViewById(R.id.star_hits).setOnClickListener(v -> StarHitsActivity.start(getActivity()));
        // Retries the page that failed, since page does not advance on error.
        view.findViewById(R.id.refreshErrorButton).setOnClickListener(v -> startLoadContent());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Language clears the storage; the list then starts afresh, so the swipes find the categories again.
        if (categories.isEmpty() || CategoriesStorage.getInstance().isEmpty()) {
            // Starting again from the first page also makes onProcess clear the storage before
            // refilling it.
            categories.clear();
            page = Api.FIRST_PAGE;
            isLastPage = false;
            adapter.notifyDataSetChanged();
            startLoadContent();
        }
    }

    @Override
    public void onStop() {
        // Hands the running task, or null, to stopTask before the fragment stops.
        stopTask(downloadCategoriesTask);
        super.onStop();
    }

    private void startLoadContent() {
        // A new task for every load, since an AsyncTask can be executed only once.
        downloadCategoriesTask = new DownloadCategoriesTask();
        downloadCategoriesTask.execute();
    }

    private class DownloadCategoriesTask extends GudokAsyncTask<Page<Category>> {

        DownloadCategoriesTask() {
            super(CatalogFragment.this.getActivity(), false, false);
            setProgressView(R.id.progress_bar);
            // Errors show no message box; the retry button in the layout loads the page again.
            showMessageBoxOnError = false;
        }

        @Override
        protected Page<Category> onProcess() throws ApiException {
            // Requests RESULT_PER_PAGE categories of the current page.
            Page<Category> result = getApi().getCategories(page, Api.RESULT_PER_PAGE);
            // A null answer becomes an empty last page, so paging ends without an error.
            if (result == null) {
                result = new Page<>(new ArrayList<>(), true);
            }
            // The first page starts the storage afresh, so its indices stay the list's positions.
            if (page == Api.FIRST_PAGE) {
                CategoriesStorage.getInstance().clear();
            }
            // The storage gets the page here, before onSuccess adds it to the list.
            CategoriesStorage.getInstance().addCategories(result.getData());
            return result;
        }

        @Override
        protected void onSuccess(Page<Category> result) {
            categories.addAll(result.getData());
            adapter.notifyDataSetChanged();
            // While isLastPage is false, the next scroll requests page + 1.
            isLastPage = result.isLastPage();
            page++;
        }

        @Override
        protected void onError(StatusCode resultStatus) {
            super.onError(resultStatus);
            // Scrolling asks for no more pages until the retry button loads this one again.
            isLastPage = true;
        }
    }

    private class CategoryAdapter extends ArrayAdapter<Category> implements AdapterWithFooter {

        CategoryAdapter(Context context) {
            // ArrayAdapter uses categories itself as its data, not a copy.
            super(context, android.R.layout.simple_list_item_1, categories);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // The row is the TextView of simple_list_item_1; the name replaces the toString text
            // set by the super call.
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setText(getItem(position).getName());
            return view;
        }

        /**
         * A running load stands for the footer, so the end of the list asks for one page at a time.
         */
        @Override
        public boolean isFooterShowing() {
            return downloadCategoriesTask != null && downloadCategoriesTask.getStatus() != AsyncTask.Status.FINISHED;
        }
    }
}
