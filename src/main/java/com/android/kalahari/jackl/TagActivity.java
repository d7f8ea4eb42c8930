package com.android.kalahari.jackl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Edits the saved tags and the blacklist. Going back returns to MainActivity, which reloads after
 * a blacklist change and otherwise sorts the tag list again.
 */
public class TagActivity extends AppCompatActivity {

	/**
	 * Set by a blacklist change; read on back press to decide whether MainActivity must reload.
	 */
	public static boolean refresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.tag_container, new TagFragment())
					.add(R.id.blacklist_container, new BlacklistFragment())
					.commit();
		}
	}

	@Override
	public void onBackPressed() {
		Intent mainIntent = new Intent(TagActivity.this, MainActivity.class);
		mainIntent.putExtra(refresh ? "refresh" : "alphabetize", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		refresh = false;
		startActivity(mainIntent);
		super.onBackPressed();
	}
}
