package com.privator.ali_bnmhmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records local broadcasts the way the app's receivers take them: by action, with the default category. */
final class LocalBroadcasts {
	private LocalBroadcasts() {
	}

	/** The broadcasts of the actions prefix + name, oldest first, from now on. */
	static List<Intent> record(String prefix, String... names) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String name : names)
			filter.addAction(prefix + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}
}
