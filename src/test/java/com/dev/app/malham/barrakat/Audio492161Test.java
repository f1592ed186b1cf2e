/*
 * Checks that Audio492161 opens with the five titles from its arrays, its play control and its own
 * activity title.
 */
package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio492161Test {

	@Test
	public void opensWithTheTracksOfItsArraysAndTheControls() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			Screen<Audio492161> opened = Screen.open(host, Audio492161.class);
			Audio492161 screen = opened.activity;
			// The order matters here: three local assets come first, then the remote track, then
			// the live stream.
			assertEquals(Arrays.asList("Track One", "Track Two", "Track Three", "Remote Track", "Live Radio"), opened.titles());
			assertNotNull(screen.findViewById(R.id.play));
			assertEquals(screen.getString(R.string.Audio492161_activity_title), screen.getTitle().toString());
			opened.close();
		}
	}
}
