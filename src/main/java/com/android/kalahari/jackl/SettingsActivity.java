/*
 * Shows the settings screen and handles its actions. The fragment loads the preference layout into
 * the private jacklPrefs store, keeps the domain summary in step with edits, opens an info dialog,
 * and on request fetches a random tag from the configured domain in the background. When the
 * domain changes, the fragment sets the shared reload flag, and the activity reads it on back to
 * restart MainActivity with a refresh extra. The tag fetch reads MainActivity's domain,
 * versionName and blList as shared static state.
 */
package com.android.kalahari.jackl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SettingsActivity extends AppCompatActivity {

	/**
	 * Static so the activity can read what its nested fragment set when the domain preference
	 * changed.
	 */
	public static boolean reload = false;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// replace rather than add, so a recreated activity swaps out the restored fragment instead
		// of stacking a second one in the container.
		getFragmentManager().beginTransaction().replace(R.id.pref_container, new SettingsFragment()).commit();
	}

	@Override
	public void onBackPressed() {
		// Only after a domain change: CLEAR_TOP brings the existing MainActivity to the front and
		// drops the screens above it, and the intent carries a refresh flag set to true.
		if (reload) {
			Intent reloadIntent = new Intent(SettingsActivity.this, MainActivity.class);
			reloadIntent.putExtra("refresh", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(reloadIntent);
		}
		super.onBackPressed();
	}

	public static class SettingsFragment extends PreferenceFragment implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Counts taps on the info dialog's image; it lives on the fragment, so taps add up across
		 * repeated openings of the dialog.
		 */
		int clickCount = 0;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			PreferenceManager preferenceManager = getPreferenceManager();
			// Must come before addPreferencesFromResource so the preferences read and write the
			// same jacklPrefs store that SplashActivity writes the domain into.
			preferenceManager.setSharedPreferencesName("jacklPrefs");
			preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
			addPreferencesFromResource(R.xml.preferences);

			final EditTextPreference prefDomain = (EditTextPreference) findPreference("pref_domain");
			// The summary shows the current domain; onSharedPreferenceChanged updates it after
			// each edit.
			prefDomain.setSummary(prefDomain.getText());
			prefDomain.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Pressing Done on the keyboard acts like the dialog's OK button, so the text
					// is saved and change listeners fire, then the dialog closes; returning true
					// consumes the action.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						prefDomain.onClick(prefDomain.getDialog(), DialogInterface.BUTTON_POSITIVE);
						prefDomain.getDialog().dismiss();
						return true;
					}
					return false;
				}
			});

			Preference recommendTag = getPreferenceScreen().findPreference("suggest_tag");
			recommendTag.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Fragment.getContext exists only from API 23, so older devices pass the
					// activity; either way RecommendTag casts this context back to Activity in
					// onPostExecute.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						new RecommendTag(getContext()).execute();
					}
					else {
						new RecommendTag(getActivity()).execute();
					}
					return true;
				}
			});

			Preference openSourceLicenses = getPreferenceScreen().findPreference("app_info");
			openSourceLicenses.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					final Dialog dialog =
							new Dialog(getActivity(), R.style.Theme_AppCompat_Translucent);
					dialog.setContentView(R.layout.thanks);
					Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(
							Color.TRANSPARENT));
					// The transparent background and full-width window leave only the layout's own
					// content visible across the screen.
					dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

					ImageView jackalView = dialog.findViewById(R.id.jackal);
					final RelativeLayout eegg = dialog.findViewById(R.id.eegg);
					// Reveal the hidden layout after enough taps on the image
					jackalView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							clickCount++;
							// Reveals the layout on the 22nd tap, and it stays visible for any
							// later taps.
							if (clickCount > 21) {
								eegg.setVisibility(View.VISIBLE);
							}
						}
					});
					dialog.show();
					return true;
				}
			});

			Preference versionName = getPreferenceScreen().findPreference("app_version");
			// Shows the version string held statically by MainActivity.
			versionName.setSummary(MainActivity.versionName);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences pref, String prefKey) {
			// Only the domain key is handled; changes to any other key are ignored here.
			Preference preference = findPreference(prefKey);
			if (prefKey.equals("pref_domain")) {
				EditTextPreference editTextPreference = (EditTextPreference) preference;
				preference.setSummary(editTextPreference.getText());
				reload = true;
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// Registered only while resumed and removed again in onPause, so edits made while
			// paused neither update the summary nor set reload.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onPause() {
			super.onPause();
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}

		/**
		 * Picks a random tag from the site: a blocking dialog stays up while a random listing page
		 * and then a random post on it are fetched, and the result is offered as a search. The
		 * context is held weakly so a closed screen can be collected while the network calls run.
		 */
		private static class RecommendTag extends AsyncTask<Void, Void, String> {
			private WeakReference<Context> context;
			private AlertDialog tagDialog;

			RecommendTag(Context c) {
				this.context = new WeakReference<>(c);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				AlertDialog.Builder builder = new AlertDialog.Builder(context.get(), R.style.AlertDialogTheme);
				// Neither back nor an outside tap closes it; only onPostExecute dismisses it.
				builder.setMessage("fetching your recommendation").setCancelable(false);
				tagDialog = builder.create();
				tagDialog.setCanceledOnTouchOutside(false);
				tagDialog.show();
			}

			@Override
			protected String doInBackground(Void... voids) {
				String recommendedTag = "";
				Document document;
				// nextInt(100) gives 0 to 99, so the page number is 10 to 109.
				int currentPageNumber = (new Random().nextInt(100)) + 10;
				String getTagListURL = "https://" + MainActivity.domain + "/post/index/" + currentPageNumber;
				try {
					document = Jsoup.connect(getTagListURL).userAgent("Jackl version " + MainActivity
							.versionName + " by ExampleDev").get();
					Elements thumbList = document.getElementsByClass("thumb");
					Random rand = new Random();
					// The index is drawn from the number of thumb elements and applied to the
					// links found inside them.
					Element thumb = thumbList.select("a").get(rand.nextInt(thumbList.size()));
					String getImageDetailsURL = "https://" + MainActivity.domain + thumb.attr("href");
					document = Jsoup.connect(getImageDetailsURL).get();
					Elements tagList = document.getElementsByClass("tag-type-general");

					// Sorts ascending by the post count in each tag's first span, so the loop
					// below meets the least-used tags first.
					Collections.sort(tagList, new Comparator<Element>() {
						@Override
						public int compare(Element t1, Element t2) {
							int t1Count = Integer.parseInt(t1.select("span").first().getAllElements().text());
							int t2Count = Integer.parseInt(t2.select("span").first().getAllElements().text());
							return Integer.compare(t1Count, t2Count);
						}
					});

					// Takes the first tag, in ascending count, with more than 10 posts and a name
					// containing neither "20" nor "tagme"; counts 3, 12 and 40 with plain names
					// give the tag with 12. The second link of each entry supplies the name.
					for (int i = 0; i < tagList.size(); i++) {
						String tempName = tagList.get(i).select("a").get(1).text();
						int tempCount = Integer.parseInt(tagList.get(i).select("span").first().getAllElements()
								.text());
						if (tempCount > 10 && !tempName.contains("20") && !tempName.contains("tagme")) {
							recommendedTag = tempName;
							break;
						}
					}
				} catch (IOException | IllegalArgumentException | NullPointerException e) {
					// Also a page with no posts, or a tag count that is missing or not a number.
					e.printStackTrace();
				}
				// Empty when no tag passes the filter or the pages cannot be read.
				return recommendedTag;
			}

			@Override
			protected void onPostExecute(final String tagName) {
				// The fragment passed its host activity or its host context, which is cast back
				// here.
				Activity activity = (Activity) context.get();
				// The screen may have been closed or rotated while the fetch ran; its windows are
				// gone then.
				if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
					return;
				}
				tagDialog.dismiss();
				if (tagName.isEmpty()) {
					Toast.makeText(activity, "No tag found. Please try again.", Toast.LENGTH_LONG).show();
					return;
				}
				// Show! opens the tag's search listing through an ACTION_VIEW intent, with the
				// blacklist prefixed by Util.getUrlReadable; Done only closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(context.get());
				builder.setTitle("Your recommended tag is").setMessage(tagName).setNegativeButton
						("Show!", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						Intent newSearch = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://" + MainActivity.domain + "/post/index/1/" + Util
										.getUrlReadable(tagName, MainActivity.blList)));
						context.get().startActivity(newSearch);
					}
				}).setPositiveButton("Done", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
				AlertDialog dialog = builder.show();
				dialog.setCancelable(true);
				dialog.show();
			}
		}
	}
}
