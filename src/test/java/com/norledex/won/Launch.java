package com.norledex.won;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * The app's start under Robolectric, its host here: `mvn -B -ntp test -Dtest=Launch` opens
 * SoonWonActivity from the launcher intent and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		// Resolved from the manifest's launcher entry, so the app starts as the launcher would
		// start it.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.norledex.won");
		SoonWonActivity activity = Robolectric.buildActivity(SoonWonActivity.class, launcher).setup().get();
		// RoboMenu stands in for the menu the system passes; onCreateOptionsMenu fills it.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// It prints rather than asserts; it only shows what the screen holds.
		System.out.println("title: " + activity.getTitle());
		System.out.println("page:  " + shadowOf(activity.wv).getLastLoadedUrl());
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("menu:  " + menu.getItem(i).getTitle());
		}
	}
}
