package com.torsatia.android.findsterduo.activity.utils;

import android.app.Activity;
import android.os.Bundle;

import com.torsatia.android.findsterduo.helper.AppDeepLinkModuleLoader;

/**
 * Trampoline activity with no UI of its own; it hands the incoming intent to the deep link
 * dispatcher and closes.
 */
public class DeepLinkActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Creating the instance of DeepLinkDelegate and passing our deep link module loaders
		DeepLinkDelegate deepLinkDelegate = new DeepLinkDelegate(new AppDeepLinkModuleLoader());

		// Delegating the intent to DDL library
		// It will parse the intent and launch the correct Activity according to the incoming Uri
		deepLinkDelegate.dispatchFrom(this);

		// Finishing right after dispatch keeps this activity off the back stack, so Back returns
		// to wherever the link came from.
		finish();
	}
}
