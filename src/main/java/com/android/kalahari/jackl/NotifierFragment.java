/*
 * Shows the saved tags as a swipe-to-refresh list of NotifierAdapter cards and keeps
 * MainActivity's shared tag, blacklist and notify lists in step with SharedPreferences, stored
 * there as JSON through Gson. Creating the view loads and sorts the tags and loads the blacklist,
 * and pausing writes them back. Resuming applies sort and refresh requests left by MainActivity
 * and re-fetches tags named in the stored notify list. A refresh works by nulling each tag's image
 * addresses, which makes the adapter fetch them again when rows are rebound.
 */
package com.android.kalahari.jackl;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotifierFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {

    public boolean alphabetize = false;

    RecyclerView.Adapter adapter;

    SwipeRefreshLayout swipeLayout;

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater,
                      @Nullable ViewGroup container,
                      Bundle savedInstanceState) {

        // Retrieve data:
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.notifier_fragment, container, false);
        // An empty string means nothing was saved yet, in which case the empty lists MainActivity
        // created stay in place.
        Gson gson = new Gson();
        String json = MainActivity.preferences.getString("TagObjects", "");
        Type type = new TypeToken<List<NotifierObject>>() {
        }.getType();
        if (!json.isEmpty()) {
            MainActivity.tagList = gson.fromJson(json, type);
            // Tags are sorted by name ignoring case, e.g. "apple" before "Banana".
            Collections.sort(MainActivity.tagList,
                    new Comparator<NotifierObject>() {
                        @Override
                        public int compare(NotifierObject notifierObject1, NotifierObject notifierObject2) {
                            return notifierObject1.getTagName().compareToIgnoreCase(notifierObject2.getTagName());
                        }
                    });
        }


        json = MainActivity.preferences.getString("Blacklist", "");
        type = new TypeToken<List<String>>() {
        }.getType();
        if (!json.isEmpty()) {
            MainActivity.blList = gson.fromJson(json, type);
        }

        // Create the "swipe to refresh" layout:
        swipeLayout = rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);

        // Create the notifier list, and a layout for the cards:
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is given the list object loaded above and keeps that same object.
        adapter = new NotifierAdapter(MainActivity.tagList);
        recyclerView.setAdapter(adapter);

        // The instructions view is shown only when there are no tags at the time the view is
        // created.
        if (adapter.getItemCount() != 0) {
            rootView.findViewById(R.id.instuctions).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.instuctions).setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onRefresh() {

        // Iterate through all things in the tagList, clearing
        // out old links so they get refreshed.
        for (NotifierObject n : MainActivity.tagList) {
            // A new array of four nulls makes the adapter's bind see a null first address and
            // start a fetch for each tag when notifyDataSetChanged rebinds the rows.
            n.setImageAddresses(new String[4]);
        }


        // reload the recycler view and hide the progress bar:
        adapter.notifyDataSetChanged();
        // The spinner stops at once; the fetches continue in the background.
        swipeLayout.setRefreshing(false);
    }

    public static void saveTagList() {

        SharedPreferences.Editor editor = MainActivity.preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(MainActivity.tagList);
        editor.putString("TagObjects", json);
        String json1 = gson.toJson(MainActivity.blList);
        editor.putString("Blacklist", json1);
        // The notify list is emptied before saving, so its stored copy is an empty list once this
        // runs.
        MainActivity.notifyList.clear();
        json = gson.toJson(MainActivity.notifyList);
        editor.putString("NotifyList", json);
        editor.apply();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the stored lists current whenever the page or the app is left.
        saveTagList();
    }

    @Override
    public void onResume() {
        // Set by MainActivity from an intent extra; the flag is reset after a single sort.
        if (alphabetize) {
            // Reorder the tag list alphabetically when requested.
            Collections.sort(MainActivity.tagList,
                    new Comparator<NotifierObject>() {
                        @Override
                        public int compare(NotifierObject notifierObject1,
                                           NotifierObject notifierObject2) {
                            return notifierObject1.getTagName()
                                    .compareToIgnoreCase(notifierObject2.getTagName());
                        }
                    });
            alphabetize = false;
            adapter.notifyDataSetChanged();
        }

        // Same reset as onRefresh, triggered by MainActivity's refresh extra.
        if (MainActivity.refreshNotification) {
            // Clear saved image addresses so they get reloaded
            for (NotifierObject n : MainActivity.tagList) {
                n.setImageAddresses(new String[4]);
            }
            MainActivity.refreshNotification = false;
            adapter.notifyDataSetChanged();
        }

        Gson gson = new Gson();
        String json;
        Type type;

        // Tags named in the stored notify list are refetched one row at a time with
        // notifyItemChanged, rather than rebinding the whole list.
        json = MainActivity.preferences.getString("NotifyList", "");
        type = new TypeToken<List<String>>() {
        }.getType();
        if (!json.isEmpty()) {
            MainActivity.notifyList = gson.fromJson(json, type);
        }

        for (int i = 0; i < MainActivity.tagList.size(); i++) {
            String tag = MainActivity.tagList.get(i).getTagName();
            if (MainActivity.notifyList.contains(tag)) {
                MainActivity.tagList.get(i).setImageAddresses(new String[4]);
                adapter.notifyItemChanged(i);
            }
        }
        super.onResume();
    }
}
