/*
 * Plays the Android system around the app under Robolectric, so that each test starts from a
 * freshly booted device. The constructor's order matters. App threads left over from an earlier
 * test are allowed to end first, and only then are the static fields restored and the device
 * files, permissions, storage, network, battery and stub server set up. step carries out what the
 * app asked the system for: it starts and stops OTAService, starts activities and destroys
 * finished ones. run repeats step until a test's condition holds or its time is up. The service,
 * activity and intent fields are read by tests to see what the app is doing.
 */
package com.melrolia.OTAUpdate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import otaserver.OtaServer;

/**
 * The host's part of a run under Robolectric, which plays the device and the system around the app:
 * it lays the device stand-in, grants the manifest's install-time permissions, sets the device state
 * (storage mounted, Wi-Fi, battery), points the app at the stub server through its own
 * SET_SERVER_URL broadcast, and then does what the system does: it creates and starts the services
 * and activities the app asks for, hands later intents to a live single-top activity, destroys what
 * stopped or finished, and runs the main looper.
 */
public class Host {
	/**
	 * Static so that static helpers can reach it. Each new Host stops the previous server and
	 * starts another.
	 */
	public static OtaServer server;
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Null whenever OTAService is not running. Tests wait on this to know that a check has ended.
	 */
	public ServiceController<OTAService> service;
	/**
	 * At most one controller per activity class, in the order the activities were started.
	 */
	public final Map<Class<?>, ActivityController<? extends Activity>> activities = new LinkedHashMap<>();
	public final List<Intent> others = new ArrayList<>(); // intents for other programs
	private int m_iStartId = 0;

	public Host() throws Exception {
		this(null);
	}

	/**
	 * @brief start with the version in /system/build_proj's first line replaced, as recovery leaves
	 *        it after an upgrade (null: as the stand-in lays it)
	 */
	public Host(String strVersion) throws Exception {
		endAppThreads();
		resetStatics();
		layDevice();
		if (strVersion != null) {
			Path p = Paths.get("/system/build_proj");
			// Rewrites the first underscore segment that runs to a line end. For example, a first
			// line "name_1010" with strVersion "1020" becomes "name_1020".
			Files.write(p, Files.readString(p).replaceFirst("_[^_\\n]*\\n", "_" + strVersion + "\n").getBytes());
		}
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		setStorageState(Environment.MEDIA_MOUNTED);
		// 1L << 30 is 1 GiB, all of it reported free on external storage.
		setFreeSpace(Environment.getExternalStorageDirectory().getPath(), 1L << 30);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// Sticky, so the app reads the battery level, 90 of scale 100, whenever it registers for
		// it.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 90).putExtra("scale", 100));
		if (server != null)
			server.stop();
		server = OtaServer.start(0);
		// Points the app at this run's server through its own receiver. The 200 ms of pumping
		// after it lets that receiver run before the test starts.
		app.sendBroadcast(new Intent("com.melrolia.OTAUpdate.SET_SERVER_URL").putExtra("URL", server.getEntryURL()));
		run(() -> false, 200);
		registerDataFilters();
	}

	private static Application s_appDataFilters; // the app whose receivers' data filters are registered

	/**
	 * @brief the system hands broadcasts that carry data (package:, file:, android_secret_code:) to
	 *        the manifest receivers' filters that name data; Robolectric registers each filter by its
	 *        actions only, so those filters are registered here too, once per app
	 */
	private void registerDataFilters() throws Exception {
		// Keyed on the Application instance, so the filters are registered once for each app
		// object and never twice on the same one.
		if (s_appDataFilters == app)
			return;
		s_appDataFilters = app;
		for (ActivityInfo r : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers)
			for (IntentFilter f : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(new ComponentName(app, r.name)))
				if (f.countDataSchemes() > 0)
					app.registerReceiver((BroadcastReceiver) Class.forName(r.name).getDeclaredConstructor().newInstance(), f);
	}

	/**
	 * @brief let the app's threads of an earlier test end (up to 20 s), so that none of them works
	 *        on in this one
	 */
	private static void endAppThreads() throws Exception {
		// Polls every 50 ms. After 20 s it returns even if app frames are still on some thread's
		// stack, so the test then goes ahead with them running.
		for (long lEnd = System.currentTimeMillis() + 20000; System.currentTimeMillis() < lEnd; Thread.sleep(50)) {
			boolean blBusy = false;
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement f : e.getValue())
					if (e.getKey() != Thread.currentThread() && f.getClassName().startsWith("com.melrolia.OTAUpdate."))
						blBusy = true;
			if (!blBusy)
				return;
		}
	}

	private static Map<Field, Object> s_mapStatics; // the app's static fields as a fresh process has them

	/**
	 * @brief give the app's static fields the values of a freshly started process, as a new test
	 *        begins where an earlier one in this sandbox left them
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void resetStatics() throws Exception {
		// The snapshot is taken only on the first call in the JVM. Class.forName initializes each
		// class, so a class not yet used yields its initializer values. Context values are never
		// snapshotted, and collections and maps are copied, so that later changes to them don't
		// reach the snapshot.
		if (s_mapStatics == null) {
			s_mapStatics = new LinkedHashMap<>();
			Path root = Paths.get("target/classes");
			try (Stream<Path> files = Files.walk(root.resolve("com/melrolia/OTAUpdate"))) {
				for (Path p : (Iterable<Path>) files::iterator) {
					String name = root.relativize(p).toString();
					if (!name.endsWith(".class"))
						continue;
					Class<?> cls = Class.forName(name.replace('/', '.').replace(".class", ""));
					for (Field f : cls.getDeclaredFields()) {
						int m = f.getModifiers();
						if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.isSynthetic())
							continue;
						f.setAccessible(true);
						Object value = f.get(null);
						if (!(value instanceof Context))
							s_mapStatics.put(f, value instanceof Collection ? new ArrayList((Collection) value)
									: value instanceof Map ? new LinkedHashMap((Map) value) : value);
					}
				}
			}
		}
		for (Map.Entry<Field, Object> e : s_mapStatics.entrySet()) {
			Object now = e.getKey().get(null);
			// Collections and maps are refilled in place rather than replaced, so objects that
			// already hold a reference to that instance see the restored contents.
			if (now instanceof Collection) {
				((Collection) now).clear();
				((Collection) now).addAll((Collection) e.getValue());
			} else if (now instanceof Map) {
				((Map) now).clear();
				((Map) now).putAll((Map) e.getValue());
			} else {
				e.getKey().set(null, e.getValue());
			}
		}
	}

	/**
	 * @brief copy stubs/device (what the device holds at fixed paths) to the root
	 */
	public static void layDevice() throws Exception {
		Path from = Paths.get("stubs/device").toAbsolutePath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Each path under stubs/device is mapped to the same relative path under the
				// filesystem root. Existing files there are overwritten.
				Path to = Paths.get("/").resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * @brief the first report of this type the stub server received, entry name → value
	 */
	public static Map<String, Object> report(String strType) {
		Map<String, Object> m = new LinkedHashMap<>();
		try {
			// MIN(ID) picks the earliest report of this type. Rows are read under the keys NAME
			// and VAL, the spelling the query results use here.
			for (Map<String, Object> d : server.query("SELECT Name, Val FROM ReportLogData WHERE LogRef = "
					+ "(SELECT MIN(ID) FROM ReportLog WHERE LogType = ?)", strType))
				m.put((String) d.get("NAME"), d.get("VAL"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return m;
	}

	/**
	 * @brief the broadcasts the app sent with this action
	 */
	public List<Intent> sent(String strAction) {
		List<Intent> ls = new ArrayList<>();
		// Broadcasts the app sent, in the order it sent them. These include sticky ones and the
		// ones Host itself sent.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (strAction.equals(i.getAction()))
				ls.add(i);
		return ls;
	}

	/**
	 * @brief the SD card (external storage, one removable volume) is in this state
	 */
	public void setStorageState(String strState) {
		ShadowEnvironment.setExternalStorageState(strState);
		StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
		// The volume list is reset first, so the storage manager always holds exactly one
		// removable SD card volume, in the given state.
		shadowOf(sm).resetStorageVolumeList();
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sdcard", Environment.getExternalStorageDirectory(), "SD card",
				android.os.Process.myUserHandle(), strState).setIsRemovable(true).build());
	}

	/**
	 * @brief connect the given network type, or none for -1
	 */
	public void setNetwork(int iType) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With -1 the active network becomes null. The per-type info set by an earlier call is not
		// cleared.
		NetworkInfo info = iType < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				iType, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
		if (info != null)
			shadowOf(cm).setNetworkInfo(iType, info);
	}

	/**
	 * @brief give the storage at the path this size, all of it free (StatFs)
	 */
	public void setFreeSpace(String strPath, long lBytes) {
		// The byte count is divided into StatFs blocks, and total, free and available all get the
		// same count. A size whose block count passes the int range is truncated by the cast.
		int iBlocks = (int) (lBytes / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(strPath, iBlocks, iBlocks, iBlocks);
	}

	/**
	 * @brief do the system's part until the condition holds or the time is up
	 * @return whether the condition held
	 */
	public boolean run(BooleanSupplier cond, long lTimeoutMs) {
		long lEnd = System.currentTimeMillis() + lTimeoutMs;
		// step runs before the first check of the condition, so a condition that already holds
		// still gets one round of system work. Because each step advances the looper clock by 100
		// ms while real time advances by about 20 ms, simulated time runs ahead of the real
		// timeout.
		while (true) {
			step();
			if (cond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > lEnd)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	private void step() {
		// Runs tasks due within the next 100 ms of looper time, such as delayed posts and timers,
		// before the requests they may issue are handled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Only OTAService is run. Requests to start other services are kept in others for
			// tests to inspect.
			if (!OTAService.class.getName().equals(intent.getComponent().getClassName())) {
				others.add(intent);
				continue;
			}
			// The service is created once and then gets every start request. Its startId grows by
			// one per request, as the system's does.
			if (service == null) {
				service = Robolectric.buildService(OTAService.class, intent).create();
				setServiceRunning(true);
			}
			service.withIntent(intent).startCommand(0, ++m_iStartId);
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			if (service != null && OTAService.class.getName().equals(intent.getComponent().getClassName()))
				stopService();
		}
		// Covers a service that called stopSelf rather than being stopped through stopService.
		if (service != null && shadowOf(service.get()).isStoppedBySelf())
			stopService();
		while ((intent = shadowOf(app).getNextStartedActivity()) != null)
			startActivity(intent);
		// Iterates over a copy of the keys, because finished activities are removed from the map
		// inside the loop.
		for (Class<?> cls : new ArrayList<>(activities.keySet())) {
			ActivityController<? extends Activity> c = activities.get(cls);
			if (c.get().isFinishing()) {
				activities.remove(cls);
				c.pause().stop().destroy();
			}
		}
		// A second idle runs whatever the service starts and activity starts posted to the main
		// looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * @brief the device goes down: live activities and the service are destroyed (a new Host is the
	 *        next boot's process)
	 */
	public void powerOff() {
		for (ActivityController<? extends Activity> c : activities.values())
			c.pause().stop().destroy();
		activities.clear();
		if (service != null)
			stopService();
	}

	private void stopService() {
		// The field is cleared before destroy, so that code running during the destroy and later
		// run conditions already see no service.
		ServiceController<OTAService> s = service;
		service = null;
		setServiceRunning(false);
		s.destroy();
	}

	private void setServiceRunning(boolean blRunning) {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> ls = new ArrayList<>();
		// An empty list when stopping, so ActivityManager no longer lists OTAService as a running
		// service.
		if (blRunning) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, OTAService.class);
			info.process = app.getPackageName();
			info.started = true;
			ls.add(info);
		}
		shadowOf(am).setServices(ls);
	}

	/**
	 * @brief start an activity as the system would: a live single-top one gets the intent
	 */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T startActivity(Intent intent) {
		ComponentName cn = intent.getComponent();
		// Intents without a component or aimed at another package are recorded in others and give
		// null, as they would on a device that has no such activity here.
		if (cn == null || !app.getPackageName().equals(cn.getPackageName())) {
			others.add(intent);
			return null;
		}
		try {
			Class<T> cls = (Class<T>) Class.forName(cn.getClassName());
			ActivityController<T> c = (ActivityController<T>) activities.get(cls);
			// An intent is passed to newIntent only when the activity is live, not finishing and
			// declared single-top. Otherwise any old instance is torn down and a new one is built,
			// with setup taking it to resumed.
			if (c != null && !c.get().isFinishing() && app.getPackageManager().getActivityInfo(cn, 0).launchMode
					== android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP) {
				c.newIntent(intent);
			} else {
				if (c != null)
					c.pause().stop().destroy();
				c = Robolectric.buildActivity(cls, intent).setup();
				activities.put(cls, c);
			}
			return c.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T activity(Class<T> cls) {
		ActivityController<? extends Activity> c = activities.get(cls);
		return c == null ? null : (T) c.get();
	}
}
