/*
 * Browses the site's post index as a grid with endless scrolling and pull-to-refresh. All
 * instances share one static list. Each getUrls task first appends a null footer, then fetches one
 * index page in the background with up to three tries. It reads full file addresses from the
 * page's script text and previews, links and scores from page elements. Back on the main thread it
 * swaps the footer for the new entries. The scroll listener requests later pages, refresh starts
 * again from page 1, and the static searchTerm selects the tag query.
 */
package com.android.kalahari.jackl;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BrowserFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Marker that comes before each file address in the script text; an address runs from just
     * after it to the next double quote.
     */
    private final static String FILE_URL = "file_url\":\"";
    BrowserAdapter adapter;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeLayout;
    SwipeRefreshLayout swipeLayoutEmpty;
    GridLayoutManager mLayoutManager;
    /**
     * Static, so the query survives new fragment instances; the empty default still goes through
     * Util.getUrlReadable.
     */
    public static String searchTerm = "";
    /**
     * Static and shared with every task, and all changes to it happen on the main thread in the
     * tasks' pre and post steps or in onRefresh.
     */
    private static List<BrowserObject> browserList = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.browser_fragment, container, false);

        swipeLayout = rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayoutEmpty = rootView.findViewById(R.id.swipe_container_empty);
        swipeLayoutEmpty.setOnRefreshListener(this);

        // Throws if the fragment is not attached to an activity.
        final int orientation = Objects.requireNonNull(getActivity()).getResources().getConfiguration().orientation;
        // three columns in portrait, five otherwise
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mLayoutManager = new GridLayoutManager(getContext(), 3);
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Tiles take one column and the footer spans the whole row of 3. The adapter
                    // only returns 0 or 1, so the default case is not reached.
                    switch (adapter.getItemViewType(position)) {
                        case 0:
                            return 1;
                        case 1:
                            return 3;
                        default:
                            return -1;
                    }
                }
            });
        } else {
            mLayoutManager = new GridLayoutManager(getContext(), 5);
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The landscape grid has 5 columns, so the footer spans 5.
                    switch (adapter.getItemViewType(position)) {
                        case 0:
                            return 1;
                        case 1:
                            return 5;
                        default:
                            return -1;
                    }
                }
            });
        }

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);

        // The listener reads the adapter field when it fires, after it is assigned below.
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                new BrowserFragment.getUrls(recyclerView, adapter, getContext()).execute(current_page);
            }
        });

        // The adapter wraps the same static list, so clearing it here also empties what the
        // adapter shows from an earlier instance.
        adapter = new BrowserAdapter(browserList);
        if (browserList.size() > 0) {
            browserList.clear();
        }

        // Runs on the thread pool instead of the default serial queue, so the first page does not
        // wait behind other AsyncTasks.
        new BrowserFragment.getUrls(recyclerView, adapter, getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);

        // When MainActivity requests a refresh, the adapter is told to redraw everything and the
        // flag is reset.
        if (MainActivity.refreshBrowser) {
            adapter.notifyDataSetChanged();
            MainActivity.refreshBrowser = false;
        }

        return rootView;
    }

    private static class getUrls extends AsyncTask<Integer, Void, Boolean> {

        private WeakReference<RecyclerView> recyclerView;
        private BrowserAdapter adapter;
        private WeakReference<Context> context;
        /**
         * Set by any failed attempt and cleared by a successful one, so it reflects the last
         * attempt.
         */
        boolean timedOut = false;
        // Filled in the background; onPostExecute moves it into browserList on the main thread.
        private List<BrowserObject> page = new ArrayList<>();

        getUrls(RecyclerView recV, BrowserAdapter a, Context c) {
            recyclerView = new WeakReference<>(recV);
            adapter = a;
            context = new WeakReference<>(c);
        }

        @Override
        protected void onPreExecute() {
            // The null entry becomes the progress row and must stay last, because onPostExecute
            // removes the last entry.
            browserList.add(null);
            adapter.notifyItemInserted(browserList.size() - 1);
            recyclerView.get().setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            // The page number comes from the caller: 1 for the first load, and later pages from
            // the scroll listener.
            String url = "https://" + MainActivity.domain + "/post/index/" + integers[0].toString() + "/" + Util.getUrlReadable(searchTerm, MainActivity.blList);

            // Up to three attempts. A failure or an empty page counts down 3, 2, 1, 0 and stops. A
            // success sets count to 0, and the decrement below takes it to -1, which ends the
            // loop.
            int count = 3;
            boolean found = false;
            while (count > 0) {
                Document doc;
                try {
                    doc = Jsoup.connect(url).userAgent("Jackl version " + MainActivity.versionName + " by ExampleUser").timeout(5000).get();

                    // All script tags are joined into one string so the file addresses can be
                    // found in order by searching for the marker.
                    String javascript = doc.getElementsByTag("script").toString();
                    final Elements previews = doc.getElementsByClass("preview");
                    final Elements thumbList = doc.getElementsByClass("thumb");

                    if (thumbList.size() > 0) {
                        int begIndex;
                        int endIndex;
                        // start_pos[i] is where the search for the i-th address begins. Each entry
                        // is set to one past the previous match, so every search moves forward.
                        int start_pos[] = new int[99];
                        int i = 0;
                        do {
                            begIndex = javascript.indexOf(FILE_URL, start_pos[i]);
                            begIndex += FILE_URL.length();
                            endIndex = javascript.indexOf("\"", begIndex);
                            String image = javascript.substring(begIndex, endIndex);

                            start_pos[i + 1] = begIndex + 1;
                            // Previews, links and scores are paired with the i-th address by
                            // index, which relies on the page listing them in the same order.
                            String thumb = previews.get(i).attr("src");

                            Elements thumbHrefs = thumbList.select("a");
                            Element thisLink = thumbHrefs.get(i);

                            // The href is joined to the domain, so the link is treated as a path
                            // on the site.
                            String imageLink = "https://" + MainActivity.domain + thisLink.attr("href");
                            Elements scores = doc.getElementsByClass("post-score");
                            String score = scores.get(i).text();

                            // On Wi-Fi the full file is used, and otherwise the smaller preview,
                            // except for animated GIFs.
                            if (Util.hasWIFIConnection(context.get())) {
                                BrowserObject bObject = new BrowserObject(image, imageLink, Util.formatRating(score));
                                page.add(bObject);
                            } else {
                                String extension = image.substring(image.lastIndexOf('.'));
                                // A ".gif" whose link contains "animated" keeps the full file even
                                // off Wi-Fi.
                                if (extension.equals(".gif") && imageLink.contains("animated")) {
                                    BrowserObject bObject = new BrowserObject(image, imageLink, Util.formatRating(score));
                                    page.add(bObject);
                                }else{
                                    BrowserObject bObject = new BrowserObject(thumb, imageLink, Util.formatRating(score));
                                    page.add(bObject);
                                }
                            }
                            i++;
                        } while (i < thumbList.size());

                        // Marks success and forces the loop to end after the decrement.
                        found = true;
                        timedOut = false;
                        count = 0;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    timedOut = true;
                }
                count -= 1;
            }
            return found;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);

            if (recyclerView != null) {
                if (b) {
                    // The footer is the last entry, so after removal the list size equals its old
                    // index.
                    browserList.remove(browserList.size() - 1);
                    adapter.notifyItemRemoved(browserList.size());
                    // The new entries go after the existing ones. For example, with 20 entries
                    // including the footer and a page of 20, the size goes 20, then 19, then 39,
                    // and the range starts at 39 - 20 = 19 with a count of 20.
                    browserList.addAll(page);
                    // Sets the adapter if the view has none; otherwise only the appended range is
                    // announced.
                    if (recyclerView.get().getAdapter() == null) {
                        recyclerView.get().setAdapter(adapter);
                    } else {
                        recyclerView.get().getAdapter().notifyItemRangeInserted(browserList.size() - page.size(), page.size());
                    }
                } else {
                    // Nothing was found and there was no I/O failure. The footer, the last
                    // entry, is removed.
                    if (!timedOut) {
                        // The page loaded but had no thumbnails, so the term is reported as not
                        // found.
                        Toast toast = Toast.makeText(context.get(), context.get().getString(R.string.tag_doesnt_exist, searchTerm), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        browserList.remove(browserList.size() - 1);
                        adapter.notifyItemRemoved(browserList.size());
                    } else {
                        browserList.remove(browserList.size() - 1);
                        adapter.notifyItemRemoved(browserList.size());
                        // After an I/O failure the grid is hidden.
                        recyclerView.get().setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // execute() runs onPreExecute before it returns, so the list holds only the new footer
        // when notifyDataSetChanged is called.
        browserList.clear();
        new getUrls(recyclerView, adapter, getContext()).execute(1);
        adapter.notifyDataSetChanged();
        // Both pull spinners stop at once, and the footer row shows progress while the page loads.
        swipeLayout.setRefreshing(false);
        swipeLayoutEmpty.setRefreshing(false);
    }
}
