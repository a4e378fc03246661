/*
 * Checks, with native graphics at 360x640 mdpi, that the root of each of the three screen layouts
 * is a class whose name starts with ScrimInsets and paints the scrim colour over system window
 * insets of 24 px at the top and 48 px at the bottom. Each layout is inflated into a bare
 * FrameLayout, handed the insets, then measured, laid out and drawn into a bitmap. A pixel inside
 * each inset is compared, channel by channel, with the scrim composited over a pixel just outside
 * that inset.
 */
package cloud.torviria.omarhishamarabi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ScrimInsetsTest
{
	/** The root of each screen's layout (list, episode, preferences) draws the scrim over the insets it is given. */
	@Test
	public void eachScreenLayoutDrawsItsScrimOverTheSystemWindowInsets()
	{
		// Wraps the application in the app theme so the layouts' theme attributes resolve.
		ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		int scrim = ContextCompat.getColor(context, R.color.scrim);
		for (int layout : new int[] {R.layout.audio_main, R.layout.audio_episode_main, R.layout.podcast_preferences_layout})
		{
			FrameLayout window = new FrameLayout(context);
			View root = LayoutInflater.from(context).inflate(layout, window, false);
			window.addView(root);
			// Insets are dispatched before measuring, so layout and drawing already account for
			// them.
			window.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build());
			window.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
			window.layout(0, 0, 360, 640);
			Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			String name = root.getResources().getResourceEntryName(layout);
			assertTrue(name, root.getClass().getSimpleName().startsWith("ScrimInsets"));
			// Top inset over the toolbar, bottom inset over the screen's foot: scrim over what lies below.
			assertScrim(name, ColorUtils.compositeColors(scrim, bitmap.getPixel(180, 30)), bitmap.getPixel(180, 10));
			// y = 630 lies in the bottom inset (592 to 640) and y = 582 lies 48 px above it,
			// outside the inset.
			assertScrim(name, ColorUtils.compositeColors(scrim, bitmap.getPixel(2, 630 - 48)), bitmap.getPixel(2, 630));
		}
	}

	private static void assertScrim(String name, int expected, int actual)
	{
		// Compares the four 8-bit channels (shifts 0, 8, 16, 24) with a tolerance of 2, so
		// rounding in blending passes: an expected 0x66 matches 0x67 but not 0x69.
		for (int shift = 0; shift < 32; shift += 8)
			assertEquals(name + String.format(" #%08x", actual), (expected >>> shift) & 0xff, (actual >>> shift) & 0xff, 2);
	}
}
