package cloud.torviria.omarhishamarabi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as a user would, in Robolectric (its host here): each MAIN/LAUNCHER activity of
 * the manifest is launched against the stand-in podcast host, its list is printed and its window
 * drawn to target/screens/NAME.png; then its first episode's screen is opened and drawn, before
 * and while it plays (NAME_playing.png). Run it with: mvn -B test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
	@Test
	public void startLauncherActivities() throws Exception
	{
		AppHost host = new AppHost();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		File dir = new File("target/screens");
		dir.mkdirs();
		for (ResolveInfo entry : entries)
		{
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
			Activity activity = host.startList(cls);
			System.out.println("== " + cls.getSimpleName() + ": " + activity.getTitle());
			for (String row : AppHost.rows(activity))
				System.out.println("  " + row);
			draw(activity, new File(dir, cls.getSimpleName() + ".png"));

			// The first episode's screen, before and while it plays.
			Activity episode = host.openRow(activity, 0);
			String name = episode.getClass().getSimpleName();
			System.out.println("== " + name + ": " + AppHost.text(episode.findViewById(R.id.title_text)));
			draw(episode, new File(dir, name + ".png"));
			episode.findViewById(R.id.play).performClick();
			host.play(500);
			draw(episode, new File(dir, name + "_playing.png"));
			episode.findViewById(R.id.pause).performClick();
			host.play(100);
		}
		if (entries.isEmpty())
			throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
	}

	private static void draw(Activity activity, File png) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  window drawn to " + png.getPath());
	}

	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		StubPodcastHost.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
