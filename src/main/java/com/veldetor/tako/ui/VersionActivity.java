/*
 * Shows the version text, the str_version string followed by Config.VERSION, in the tv_version
 * view of the splash layout.
 */
package com.veldetor.tako.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;

/**
 * 版本介绍
 */
public class VersionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.str_version) + Config.VERSION);
	}
}
