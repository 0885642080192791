/*
 * Lists the screens named in a resource array of full class names, titling each by a string looked
 * up from its simple name, and starts the tapped one by name.
 */
package com.privator.ali_bnmhmd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's audio screens (R.array.audio_screen_classes) by their titles and
 * opens the one tapped. A screen's title is its string "<class simple name>_activity_title".
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private String[] screenClasses;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenClasses = getResources().getStringArray(R.array.audio_screen_classes);
		String[] titles = new String[screenClasses.length];
		for (int i = 0; i < screenClasses.length; i++) {
			// Takes the text after the last dot, e.g. "x.y.PlayerActivity" gives "PlayerActivity";
			// a name with no dot stays whole, as -1 + 1 is 0.
			String simpleName = screenClasses[i].substring(screenClasses[i].lastIndexOf('.') + 1);
			// getIdentifier returns 0 for a missing string and getString(0) throws, so every
			// listed class needs its title string.
			titles[i] = getString(getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName()));
		}

		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position indexes screenClasses directly because titles keep the same order.
		startActivity(new Intent().setClassName(this, screenClasses[position]));
	}
}
