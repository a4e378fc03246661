package cloud.torviria.omarhishamarabi;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Theme lookups for tinting the episode controls with the toolbar theme's text colour.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	// The resource id an attribute of the context's theme points to, or 0 if it is not set
	public static int resolveThemeAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	// The context's theme with the given style applied on top
	public static Resources.Theme obtainTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	// The primary text colour of the theme
	public static int getTintColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}
}
