/*
 * Shows the saved tags in a list and adds new ones after checking them against the site. An
 * entered tag is first checked against a lowercased name list; a new name goes to checkTag, which
 * fetches the tag's first listing page in the background and, if it has posts, inserts the tag at
 * the top of MainActivity.tagList, updates the adapter and saves the list through
 * NotifierFragment. The list, the adapter and the name list must stay in step, since the adapter
 * reads MainActivity.tagList directly.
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
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class TagFragment extends Fragment {

	private RecyclerView.Adapter adapter;
	/**
	 * Static so the static checkTag can add names to it; rebuilt from MainActivity.tagList each
	 * time the view is created.
	 */
	private static List<String> tagNameList;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle
			savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.tags_fragment, container, false);

		tagNameList = new ArrayList<>();
		for (NotifierObject notifierObject: MainActivity.tagList)
		{
			tagNameList.add(notifierObject.getTagName());
		}

		final RecyclerView recyclerView = rootView.findViewById(R.id.tag_recycler_view);
		recyclerView.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		// The adapter wraps MainActivity.tagList itself, so inserts that checkTag makes into that
		// list show after notifyItemInserted.
		adapter = new TagListAdapter(MainActivity.tagList);
		recyclerView.setAdapter(adapter);

		final EditText tagEntry = rootView.findViewById(R.id.tag_entry);
		tagEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// The duplicate check and the value sent to checkTag both use the lowercased
					// text, so a name added here is lowercase.
					if (tagNameList.contains(tagEntry.getText().toString().toLowerCase())) {
						Toast youAlreadyHaveThisTag = Toast.makeText(getActivity(), tagEntry.getText().toString()
								+ getString(R.string.already_have_tag), Toast.LENGTH_SHORT);
						youAlreadyHaveThisTag.setGravity(Gravity.CENTER, 0, 0);
						youAlreadyHaveThisTag.show();
					}
					else {
						new checkTag(getView(), adapter, getActivity(), recyclerView).execute(tagEntry.getText()
								.toString().toLowerCase());
						// The field is cleared as soon as the check starts, before its result
						// arrives.
						tagEntry.setText("");
					}
					return true;
				}
				return false;
			}
		});
		return rootView;
	}

	private static class checkTag extends AsyncTask<String, Void, Boolean> {
		private String tagName;
		private WeakReference<View> view;
		private boolean timedOut = false;
		private WeakReference<ProgressBar> progressBar;
		private RecyclerView.Adapter adapter;
		private WeakReference<Context> context;
		private WeakReference<RecyclerView> recyclerView;

		checkTag(View v, RecyclerView.Adapter a, Context c, RecyclerView rV) {
			this.view = new WeakReference<>(v);
			this.adapter = a;
			this.context = new WeakReference<>(c);
			this.recyclerView = new WeakReference<>(rV);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The bar is looked up in the fragment's view, so that view must still exist when the
			// task starts.
			progressBar = new WeakReference<>(view.get().findViewById(R.id.progressBar));
			progressBar.get().setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... strings) {
			boolean validTag = false;
			tagName = strings[0];
			Document doc;
			// The URL carries the blacklist before the tag, as built by Util.getUrlReadable; the
			// 5000 ms timeout bounds the wait.
			String checkTagURL = "https://" + MainActivity.domain + "/post/index/1/" + Util.getUrlReadable(tagName,
					MainActivity.blList);
			try {
				doc = Jsoup.connect(checkTagURL).userAgent("Jackl version " + MainActivity
						.versionName + " by ExampleDev").timeout(5000).get();
				Elements thumbList = doc.getElementsByClass("thumb");
				// A tag counts as valid when its first page has at least one thumb element.
				if (thumbList.size() > 0) {
					validTag = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Any IOException, not only a timeout, sets this flag and leads to the too-slow
				// message.
				timedOut = true;
			}
			return validTag;
		}

		@Override
		protected void onPostExecute(Boolean validTag) {
			// The views are held weakly and are gone once a rotated or closed screen has been
			// collected. The bar holds its screen's views and context while it is there.
			ProgressBar bar = progressBar.get();
			if (bar != null) {
				bar.setVisibility(View.GONE);
			}
			if (validTag) {
				NotifierObject newObject = new NotifierObject(tagName, new String[4],
						new String[4], new int[5]);
				// Inserting at 0 in both lists and notifying position 0 keeps the adapter in step
				// with the list it reads.
				MainActivity.tagList.add(0, newObject);
				tagNameList.add(tagName);
				adapter.notifyItemInserted(0);
				NotifierFragment.saveTagList();
				if (bar != null) {
					recyclerView.get().scrollToPosition(0);
				}
			}
			else if (bar == null) {
				// No screen is left to show a retry or a message on.
			}
			else if (!timedOut) {
				// Retry with spaces turned into underscores before giving up
				if (tagName.contains(" ")) {
					new checkTag(view.get(), adapter, context.get(), recyclerView.get()).execute(tagName.replace
							(" ", "_"));
				}
				else {
					Toast tagDoesntExist = Toast.makeText(context.get(), context.get().getString
							(R.string.tag_doesnt_exist, tagName), Toast.LENGTH_LONG);
					tagDoesntExist.setGravity(Gravity.CENTER, 0, 0);
					tagDoesntExist.show();
				}
			}
			else {
				Toast timeoutToast = Toast.makeText(context.get(), MainActivity.domain
						+ " took too long to respond. Please try again.", Toast.LENGTH_LONG);
				timeoutToast.setGravity(Gravity.CENTER, 0, 0);
				timeoutToast.show();
			}
		}
	}
}
