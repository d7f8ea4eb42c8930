/*
 * Screen for adding tags to the blacklist shared through MainActivity.blList. When the keyboard's
 * Done action fires, the lowercased entry is checked against the list. A duplicate only shows a
 * toast. Anything else starts a background check that loads the site's first index page for the
 * tag and inserts the tag at the top when at least one thumbnail comes back. A miss with spaces is
 * retried once with underscores, and an I/O failure shows a try-again toast.
 */
package com.android.kalahari.jackl;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class BlacklistFragment extends Fragment {

    /**
     * Kept so the background check can notify the same adapter the list is showing.
     */
    private RecyclerView.Adapter adapter;

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.tags_fragment, container, false);

        final RecyclerView recyclerView = rootView.findViewById(R.id.tag_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Built over the shared blacklist, so inserts made by the check show up here.
        adapter = new BlacklistAdapter(MainActivity.blList);
        recyclerView.setAdapter(adapter);

        TextView tagTextView = rootView.findViewById(R.id.blacklist_text);
        tagTextView.setVisibility(View.VISIBLE);

        final EditText tagEntry = rootView.findViewById(R.id.tag_entry);
        tagEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int action, KeyEvent event) {
                // Only Done is handled; returning true consumes it, and false leaves other actions
                // to the default handling.
                if (action == EditorInfo.IME_ACTION_DONE) {

                    // Both sides are lowercase, because only lowercased text is ever passed to the
                    // check, so typing "Cat" finds an existing "cat".
                    if (MainActivity.blList.contains(tagEntry.getText().toString().toLowerCase())) {
                        Toast toast = Toast.makeText(getActivity(), tagEntry.getText().toString()+getString(R.string.already_exists), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }else{
                        // The field is cleared only when a check starts, so a duplicate stays in
                        // the field for editing.
                        new checkTag(getView(), adapter, getActivity(), recyclerView).execute(tagEntry.getText().toString().toLowerCase());
                        tagEntry.setText("");
                    }

                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    /**
     * Holds the screen's views and context weakly so a pending request does not keep a closed
     * screen alive. The adapter is held strongly because it must still be notified.
     */
    private static class checkTag extends AsyncTask<String, Void, Boolean> {
        private WeakReference<RecyclerView> recyclerView;
        private WeakReference<View> view;
        private WeakReference<Context> context;
        private WeakReference<ProgressBar> progressBar;
        private RecyclerView.Adapter adapter;
        private String tagName;
        /**
         * Set for any IOException during the request, not only a timeout, and it chooses the
         * try-again message over the no-such-tag message.
         */
        private boolean timedOut = false;

        checkTag(View v, RecyclerView.Adapter a, Context c, RecyclerView recV) {
            view = new WeakReference<>(v);
            adapter = a;
            context = new WeakReference<>(c);
            recyclerView = new WeakReference<>(recV);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request. It needs the fragment's view, which the
            // caller passes in from getView().
            progressBar = new WeakReference<>(view.get().findViewById(R.id.progressBar));
            progressBar.get().setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean found = false;

            tagName = params[0];
            // Always page 1, and the blacklist is passed to Util.getUrlReadable along with the
            // tag.
            String url = "https://"+MainActivity.domain+"/post/index/1/" + Util.getUrlReadable(tagName, MainActivity.blList);
            Document doc = null;
            try {
                // Waits at most 5000 ms; a timeout surfaces as an IOException.
                doc = Jsoup.connect(url).userAgent("Jackl version " + MainActivity.versionName + " by ExampleUser").timeout(5000).get();
                // The tag counts as existing when the result page has at least one element with
                // class "thumb".
                if (doc.getElementsByClass("thumb").size() > 0) {
                    found = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                timedOut = true;
            }

            return found;
        }

        @Override
        protected void onPostExecute(Boolean found) {

            // The views are held weakly and are gone once a rotated or closed screen has been
            // collected. The bar holds its screen's views and context while it is there.
            ProgressBar bar = progressBar.get();
            if (bar != null) {
                bar.setVisibility(View.GONE);
            }

            // Insert at index 0 to match notifyItemInserted(0), then save so the new tag persists.
            if(found){
                MainActivity.blList.add(0,tagName);
                adapter.notifyItemInserted(0);
                NotifierFragment.saveTagList();
                // Scrolling only happens while the progress bar, and so the screen, is still
                // reachable.
                if (bar != null) {
                    recyclerView.get().scrollToPosition(0);
                }

                TagActivity.refresh = true;

            }else if(bar == null){
                // No screen is left to show a retry or a message on.
            }else if(!timedOut){
                // The retry's tag has no spaces, so there is at most one retry: "big cat" misses,
                // then "big_cat" is checked.
                if(tagName.contains(" ")){
                    new checkTag(view.get(), adapter, context.get(), recyclerView.get()).execute(tagName.replace(" ","_"));
                }else {
                    Toast toast = Toast.makeText(context.get(), context.get().getString(R.string.tag_doesnt_exist, tagName), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }else{
                // Reached when the request threw, whether from a timeout or another I/O error.
                Toast toast = Toast.makeText(context.get(), MainActivity.domain+" took too long to respond. Please try again.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
}
