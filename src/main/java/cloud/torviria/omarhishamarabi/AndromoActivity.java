package cloud.torviria.omarhishamarabi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the content view through the setContentView() hook,
 * makes the layout's Toolbar the action bar (with Up when a parent can be reached), then, once
 * the subclass's onCreate has finished, reports the toolbar colour and lets ads load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Answers whether an activity has a parent to go Up to: its parent declared in the manifest,
	 * when that parent is listed in its getParentClassNamesArray() and is a class other than its
	 * own.
	 */
	public static class ParentLookup {
		public boolean isReachable(Activity activity, String themeKey) {
			return findParent(activity) != null;
		}
	}

	static Class<?> findParent(Activity activity) {
		String parentName = NavUtils.getParentActivityName(activity);
		if (parentName == null || !(activity instanceof AndromoActivity)
				|| parentName.equals(activity.getClass().getName())) {
			return null;
		}
		for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
			if (parentName.equals(name)) {
				try {
					return Class.forName(name);
				} catch (ClassNotFoundException e) {
					return null;
				}
			}
		}
		return null;
	}

	private final Handler handler = new Handler();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Sets the activity's layout; called by onCreate. */
	protected abstract void setContentView();

	/**
	 * Called after onCreate with the toolbar's background colour and the colour for text on
	 * it; -1 when there is none (the subclass then takes it from the theme).
	 */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	/** Called once ads may be loaded, after onCreate. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkChecker.init(getApplicationContext());
		setContentView();

		final Toolbar toolbar = findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}

		// Posted, so both run after the subclass's onCreate has built its views.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Drawable background = toolbar != null ? toolbar.getBackground() : null;
				onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
				onDelayedAdLoad();
			}
		});
	}

	/** Sets the toolbar title and the activity title. */
	public void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Finishes the menu the subclass inflated; the menu is shown when show is true. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		return super.onCreateOptionsMenu(menu) && show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = findParent(this);
			if (parent != null) {
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
