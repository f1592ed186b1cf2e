package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio492161Test {

	@Test
	public void opensWithTheTracksOfItsArraysAndTheControls() throws Exception {
		new AndroidHost().pump();
		Audio492161 screen = Robolectric.buildActivity(Audio492161.class).setup().get();
		RecyclerView list = screen.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getItemCount(); ++i) {
			titles.add(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
		}
		assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio492161_track_titles)), titles);
		assertNotNull(screen.findViewById(R.id.play));
		assertEquals(screen.getString(R.string.Audio492161_activity_title), screen.getTitle().toString());
	}
}
