/*
 * Routes app start-up: on the first launch it moves the older saved tag and blacklist sets into
 * JSON in jacklPrefs and asks for a domain, and on later launches it goes straight to
 * MainActivity. Tapping Done stores the domain and clears first_launch in jacklPrefs, which is
 * what sends later launches down the direct path.
 */
package com.android.kalahari.jackl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SplashActivity extends AppCompatActivity {

	SharedPreferences preferences, defaultPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = getSharedPreferences("jacklPrefs", Context.MODE_PRIVATE);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// first_launch defaults to true, so a fresh install takes this branch; it stays true, and
		// importTags runs again on each launch, until Done is tapped.
		if (preferences.getBoolean("first_launch", true)) {
			importTags();
			setContentView(R.layout.activity_first_launch);

			final EditText setDomain = findViewById(R.id.set_domain);
			// Prefilled from the default preferences when a domain is stored there, else with a
			// built-in domain; the edited value is saved to jacklPrefs, not to the default
			// preferences.
			setDomain.setText(defaultPrefs.getString("pref_domain", "e926.net"));
			setDomain.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					setDomain.clearFocus();
					// Returning false lets the keyboard action carry on with its default handling
					// after focus is dropped.
					return false;
				}
			});

			TextView doneButton = findViewById(R.id.done);
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String domain = setDomain.getText().toString();
					preferences.edit().putString("pref_domain", domain).putBoolean("first_launch", false).apply();
					startMainActivity();
				}
			});
		}
		else {
			startMainActivity();
		}
	}

	/**
	 * Converts the two older string sets into Gson JSON under TagObjects and Blacklist, replacing
	 * whatever those keys held; missing or empty sets give empty JSON arrays.
	 */
	private void importTags() {
		SharedPreferences tagListPrefs = getSharedPreferences("savedTagList", Context.MODE_PRIVATE);
		List<String> setTagList = new ArrayList<>(tagListPrefs.getStringSet("tags", new HashSet<String>()));

		SharedPreferences blacklistPrefs = getSharedPreferences("savedBlacklist", Context.MODE_PRIVATE);
		List<String> setBlacklist = new ArrayList<>(blacklistPrefs.getStringSet("tags", new HashSet<String>()));

		List<NotifierObject> tagList = new ArrayList<>();
		for (String tag : setTagList) {
			// Only entries with a '*' are kept; the name is the text before the first '*' with %20
			// turned into spaces, so "red%20fox*x" becomes "red fox". Each gets fresh empty arrays
			// of sizes 4, 4 and 5.
			if (tag.contains("*")) {
				String tagName = tag.substring(0, tag.indexOf('*')).replace("%20", " ");
				tagList.add(new NotifierObject(tagName, new String[4], new String[4], new int[5]));
			}
		}

		List<String> blacklist = new ArrayList<>();
		for (String tag : setBlacklist) {
			blacklist.add(tag.replace("%20", " "));
		}

		SharedPreferences.Editor editor = preferences.edit();
		Gson gson = new Gson();
		editor.putString("TagObjects", gson.toJson(tagList));
		editor.putString("Blacklist", gson.toJson(blacklist));
		editor.apply();
	}

	private void startMainActivity() {
		Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
		this.startActivity(mainIntent);
		// finish removes the splash screen so back from MainActivity does not return to it.
		this.finish();
	}
}
