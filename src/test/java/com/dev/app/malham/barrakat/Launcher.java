package com.dev.app.malham.barrakat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the program under Robolectric: opens every screen the manifest gives a launcher entry,
 * as a launcher would, with the other machines on loopback (AndroidHost), prints its title and list rows, and draws it to target/screens/NAME.png.
 * Run it with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void launch() throws Exception {
		AndroidHost host = new AndroidHost();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
			Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			host.serveRemoteList(screen.getSimpleName());
			Activity activity = Robolectric.buildActivity(screen, new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
			RecyclerView list = activity.findViewById(R.id.recycler);
			// an expandable playlist shows once its remote lists are read
			for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); ++i) {
				host.pump();
				Thread.sleep(20);
			}
			View window = activity.getWindow().getDecorView();
			window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			window.layout(0, 0, 480, 800);
			System.out.println(screen.getSimpleName() + ": " + activity.getTitle());
			PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getItemCount(); ++i) {
				System.out.println("  " + (i + 1) + ". " + ((AudioItem) adapter.getItem(i)).title);
			}
			Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(picture));
			new File("target/screens").mkdirs();
			try (OutputStream out = new FileOutputStream("target/screens/" + screen.getSimpleName() + ".png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		host.close();
	}
}
