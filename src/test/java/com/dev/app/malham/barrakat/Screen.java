package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** A screen started on the AndroidHost, driven as a user would: its list's rows, its buttons, its menus and dialogs. */
final class Screen<T extends Activity> {
	final AndroidHost host;
	final ActivityController<T> controller;
	final T activity;
	final RecyclerView list;

	Screen(AndroidHost host, Class<T> type) {
		this.host = host;
		controller = Robolectric.buildActivity(type).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.recycler);
	}

	/** Opens the screen once its expanded playlist (3 assets, "Remote Track" and "Live Radio") is in the list. */
	static <T extends Activity> Screen<T> open(AndroidHost host, Class<T> type) throws Exception {
		return open(host, type, "the expanded playlist", list -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
	}

	/** Runs what the host holds, starts the screen and waits for what: until its list is ready. */
	static <T extends Activity> Screen<T> open(AndroidHost host, Class<T> type, String what, Predicate<RecyclerView> ready) throws Exception {
		host.pump();
		Screen<T> screen = new Screen<T>(host, type);
		host.waitFor(what, () -> ready.test(screen.list));
		return screen;
	}

	void close() {
		controller.pause().stop().destroy();
	}

	AudioItem item(int position) {
		return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(position);
	}

	List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getItemCount(); ++i) {
			titles.add(item(i).title);
		}
		return titles;
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		host.pump();
	}

	View row(int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The row's state icon, 0 when none shows. */
	int icon(int position) {
		ImageView icon = row(position).findViewById(R.id.status_icon);
		return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
	}

	/** Long press on a row: picks the entry of the group from the context menu it offers. */
	void choose(int position, int group) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); ++i) {
			if (menu.getItem(i).getGroupId() == group) {
				assertTrue(activity.onContextItemSelected(menu.getItem(i)));
				host.pump();
				return;
			}
		}
		fail("no entry " + group + " in the row's menu");
	}

	/** The row's context-menu entry of a group (item id = row position); true when the screen took it. */
	boolean contextItem(int position, int group) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return activity.onContextItemSelected(item);
	}

	/** The row's context-menu entry of a group, then what it asked for runs. */
	boolean select(int position, int group) throws Exception {
		boolean taken = contextItem(position, group);
		host.pump();
		return taken;
	}

	/** Waits for dialog 2, the track info. */
	Dialog infoDialog() throws Exception {
		host.waitFor("dialog 2", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	void clickOk() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}
}
