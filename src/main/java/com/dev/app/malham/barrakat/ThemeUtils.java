package com.dev.app.malham.barrakat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours from the app's themes. */
public class ThemeUtils {

	/** The resource id an attribute of the context's theme points at; 0 when it has none. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
	}

	public static Resources.Theme getThemeStyle(Context context, int themeId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeId, true);
		return theme;
	}

	/** The theme's primary text colour, which its icons take. */
	public static int getIconColor(Resources.Theme theme) {
		TypedValue value = new TypedValue();
		theme.resolveAttribute(android.R.attr.textColorPrimary, value, true);
		return value.resourceId != 0 ? theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor() : value.data;
	}

	/** The colour with the theme's disabled alpha. */
	public static int getDimmedIconColor(Resources.Theme theme, int color) {
		TypedValue value = new TypedValue();
		float alpha = theme.resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}
}
