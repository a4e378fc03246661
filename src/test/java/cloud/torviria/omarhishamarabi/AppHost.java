package cloud.torviria.omarhishamarabi;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app in Robolectric: Robolectric records started services
 * without running them, so this host creates each service the app starts or binds and hands
 * it the intents; it starts the stand-in podcast host and gives the media shadows the stand-in
 * files' media info and tags.
 */
public class AppHost
{
	public static final int EPISODE_MILLIS = StubPodcastHost.EPISODE_SECONDS * 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	public AppHost() throws Exception
	{
		// The support library's LocalBroadcastManager singleton outlives the test's application:
		// a fresh one, so receivers of an earlier test's screens get nothing.
		org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
		StubPodcastHost.start();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource)
			{
				return new ShadowMediaPlayer.MediaInfo(EPISODE_MILLIS, 0);
			}
		});
		for (String podcast : new String[] {"podcast26628", "podcast26629"})
			for (int i = 1; i <= StubPodcastHost.EPISODES; i++)
			{
				String url = StubPodcastHost.episodeUrl(podcast, i);
				ShadowMediaMetadataRetriever.addMetadata(url, android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, StubPodcastHost.episodeTitle(podcast, i));
				ShadowMediaMetadataRetriever.addMetadata(url, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Omar Hisham");
				ShadowMediaMetadataRetriever.addMetadata(url, android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, "Podcast " + podcast.substring(7));
				ShadowMediaMetadataRetriever.addMetadata(url, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
			}
		bindable(AudioService.class, "cloud.torviria.omarhishamarabi.audio.action.START", "cloud.torviria.omarhishamarabi.audio.action.PLAY");
		bindable(AudioCacheService.class, "cloud.torviria.omarhishamarabi.AudioCache.action.START");
	}

	/** Creates the service now and answers the app's bindService calls for it with its own binder. */
	private void bindable(Class<? extends Service> cls, String... actions)
	{
		Service service = service(cls);
		ComponentName name = new ComponentName(app, cls);
		for (String action : actions)
		{
			Intent intent = new Intent(action, null, app, cls);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public <T extends Service> T service(Class<T> cls)
	{
		ServiceController<? extends Service> controller = services.get(cls.getName());
		if (controller == null)
		{
			controller = Robolectric.buildService((Class) cls).create();
			services.put(cls.getName(), controller);
		}
		return (T) controller.get();
	}

	/** Runs the main looper and hands every started service its intent, until nothing is left to do. */
	public void pump()
	{
		ShadowApplication shadowApp = shadowOf(app);
		for (int round = 0; round < 100; round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowApp.getNextStartedService();
			if (intent == null)
				return;
			ComponentName component = intent.getComponent();
			if (component == null || !component.getPackageName().equals(app.getPackageName()))
				continue;
			try
			{
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
				service(cls).onStartCommand(intent, 0, ++startId);
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** Pumps until the condition holds (background threads run meanwhile); fails after the timeout. */
	public void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			pump();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Starts an activity as the launcher would. */
	public <T extends android.app.Activity> org.robolectric.android.controller.ActivityController<T> launch(Class<T> cls)
	{
		return Robolectric.buildActivity(cls, new Intent(Intent.ACTION_MAIN).setClass(app, cls)).setup();
	}

	/** Starts an activity as the launcher would and waits until its episode list is filled. */
	public <T extends android.app.Activity> T startList(Class<T> cls) throws Exception
	{
		final T activity = launch(cls).get();
		waitFor("the episode list of " + cls.getSimpleName(), new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return rows(activity).size() > 0;
			}
		});
		return activity;
	}

	/** Starts the activity that the intent names, as the system would, and lets it settle. */
	public android.app.Activity open(Intent intent) throws Exception
	{
		android.app.Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent).setup().get();
		play(500);
		return activity;
	}

	/** Taps a row of the list and opens the episode screen that it starts. */
	public android.app.Activity openRow(android.app.Activity list, int row) throws Exception
	{
		((android.support.v7.widget.RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
		pump();
		return open(shadowOf(list).getNextStartedActivity());
	}

	/** The text that each visible row of the activity's episode list shows. */
	public static java.util.List<String> rows(android.app.Activity activity)
	{
		java.util.List<String> rows = new java.util.ArrayList<>();
		android.support.v7.widget.RecyclerView recycler = activity.findViewById(R.id.recycler);
		for (int i = 0; recycler != null && i < recycler.getChildCount(); i++)
			rows.add(text(recycler.getChildAt(i)).trim());
		return rows;
	}

	public static String text(android.view.View view)
	{
		if (view.getVisibility() != android.view.View.VISIBLE)
			return "";
		if (view instanceof android.widget.TextView)
			return ((android.widget.TextView) view).getText() + " ";
		StringBuilder sb = new StringBuilder();
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				sb.append(text(((android.view.ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	/** Lets playback time pass on the main looper's clock. */
	public void play(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		pump();
	}
}
