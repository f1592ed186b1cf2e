package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio492161Test {

	@Test
	public void opensWithTheTracksOfItsArraysAndTheControls() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			host.pump();
			ActivityController<Audio492161> controller = Robolectric.buildActivity(Audio492161.class).setup();
			Audio492161 screen = controller.get();
			RecyclerView list = screen.findViewById(R.id.recycler);
			host.waitFor("the expanded playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
			List<String> titles = new ArrayList<String>();
			for (int i = 0; i < list.getAdapter().getItemCount(); ++i) {
				titles.add(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
			}
			assertEquals(Arrays.asList("Track One", "Track Two", "Track Three", "Remote Track", "Live Radio"), titles);
			assertNotNull(screen.findViewById(R.id.play));
			assertEquals(screen.getString(R.string.Audio492161_activity_title), screen.getTitle().toString());
			controller.pause().stop().destroy();
		}
	}
}
