// Stands in for the AIR runtime and the Android device (Robolectric): it starts an extension by its class name as
// the runtime does, calls its functions by name, prints each status event, and then does what the device does with
// what a call started: it opens a started screen and prints it, plays the WebView engine once for its page (it
// answers from the page's WebViewClient and never fetches from the network), runs a started service to its end,
// and prints toasts and the activities started for other apps. At the end it presses back on an open screen.
//   java -cp <module's target/classpath> com.adobe.fre.Host <extension class> <function> [arg ...] [-- <function> [arg ...]] ...
// Arguments "true" and "false" become booleans, all others strings. Device settings, as system properties:
// air.storage (external storage folder), air.assets (the app's assets folder), air.androidId, air.viewer (a MIME
// type that an installed app views), air.open (seconds a screen stays open before back is pressed).
package com.adobe.fre;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public final class Host {
	private static final String ARGS = "air.host.args";
	private static final Pattern PAGE_REFERENCE = Pattern.compile("(?:src|href)=\"([^\":#?]+)\"");

	private static FREContext context;
	private static Activity app;
	private static ActivityController<? extends Activity> screen;
	private static int toasts;
	private static final List<Intent> launched = new ArrayList<Intent>();

	private Host() {
	}

	/** Creates the app's activity with the device settings, then starts the extension and hands its context the activity. */
	public static FREContext start(String extensionClass) throws Exception {
		String storage = System.getProperty("air.storage");
		if (storage != null) {
			ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage));
		}
		app = Robolectric.buildActivity(Activity.class).setup().get();
		screen = null;
		launched.clear();
		toasts = ShadowToast.shownToastCount();
		String androidId = System.getProperty("air.androidId");
		if (androidId != null) {
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		}
		String viewer = System.getProperty("air.viewer");
		if (viewer != null) {
			ComponentName component = new ComponentName("air.viewer", "air.viewer.Viewer");
			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType(viewer);
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
		}
		FREExtension extension = (FREExtension) Class.forName(extensionClass).getDeclaredConstructor().newInstance();
		extension.initialize();
		context = extension.createContext("");
		context.setActivity(app);
		return context;
	}

	/** Calls a function of the started extension by its name, prints what it returns, then lets the device act. */
	public static FREObject call(String function, String... args) throws Exception {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			boolean bool = args[i].equals("true") || args[i].equals("false");
			objects[i] = bool ? FREObject.newObject(Boolean.parseBoolean(args[i])) : FREObject.newObject(args[i]);
		}
		FREObject result = context.getFunctions().get(function).call(context, objects);
		System.out.println(function + " returned " + result);
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			ComponentName component = started.getComponent();
			if (component != null && component.getPackageName().equals(app.getPackageName())) {
				open(started);
			} else {
				launched.add(started);
				System.out.println("Activity started for another app: action " + started.getAction() + ", data "
						+ started.getData() + ", type " + started.getType());
			}
		}
		while ((started = shadowOf(app.getApplication()).getNextStartedService()) != null) {
			run(started);
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		return result;
	}

	/** The status events of the started extension so far, each as "code level". */
	public static List<String> events() {
		return context.events();
	}

	/** The activities that the calls started for other apps. */
	public static List<Intent> launched() {
		return launched;
	}

	/** The screen that the last call opened, or null. */
	public static Activity screen() {
		return screen == null ? null : screen.get();
	}

	/** Asks the open screen's WebViewClient for a URL, as the engine does, and prints its answer. */
	public static WebResourceResponse request(String url) throws IOException {
		WebView webView = find(screen(), WebView.class);
		WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);
		if (response == null) {
			System.out.println("Request " + url + ": would load from the network (not fetched)");
			return response;
		}
		byte[] data;
		try {
			data = response.getData().readAllBytes();
		} catch (IOException e) {
			System.out.println("Request " + url + ": the answer failed, " + e.getMessage());
			return null;
		}
		response.setData(new ByteArrayInputStream(data));
		String line = new String(data, StandardCharsets.UTF_8).split("\n", 2)[0];
		System.out.println("Request " + url + ": " + response.getMimeType() + ", " + data.length + " bytes: "
				+ line.substring(0, Math.min(line.length(), 100)).replaceAll("\\P{Print}", "."));
		return response;
	}

	/** Presses back on a screen that is still open, prints whether it closed, and disposes the context. */
	public static void finish() throws InterruptedException {
		if (screen != null && !screen.get().isFinishing()) {
			long seconds = Long.getLong("air.open", 0);
			if (seconds > 0) {
				System.out.println("Screen open for " + seconds + " s");
				Thread.sleep(seconds * 1000);
			}
			System.out.println("Back pressed");
			screen.get().onBackPressed();
		}
		if (screen != null) {
			System.out.println("Screen " + (screen.get().isFinishing() ? "closed" : "still open"));
		}
		context.dispose();
	}

	private static void open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		screen = Robolectric.buildActivity(type, intent).setup();
		System.out.println("Screen " + type.getName());
		print(((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0), "  ");
		WebView webView = find(screen.get(), WebView.class);
		if (webView == null) {
			return;
		}
		String url = shadowOf(webView).getLastLoadedUrl();
		WebResourceResponse page = request(url);
		if (page != null && "text/html".equals(page.getMimeType())) {
			String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
			Matcher reference = PAGE_REFERENCE.matcher(html);
			while (reference.find()) {
				request(URI.create(url).resolve(reference.group(1)).toString());
			}
		}
		System.out.println("Page finished " + url);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
	}

	private static void print(View view, String indent) {
		String name = view.getId() == View.NO_ID ? view.getClass().getSimpleName()
				: view.getResources().getResourceEntryName(view.getId());
		String line = indent + name + (view.getVisibility() == View.VISIBLE ? " shown" : " hidden");
		if (view instanceof TextView) {
			line += ", text \"" + ((TextView) view).getText() + "\"";
		}
		if (view instanceof WebView) {
			line += ", url " + shadowOf((WebView) view).getLastLoadedUrl();
		}
		System.out.println(line);
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	private static <T extends View> T find(Activity activity, Class<T> type) {
		List<View> views = new ArrayList<View>(Arrays.asList(activity.getWindow().getDecorView()));
		for (int i = 0; i < views.size(); i++) {
			if (type.isInstance(views.get(i))) {
				return type.cast(views.get(i));
			}
			if (views.get(i) instanceof ViewGroup) {
				for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
					views.add(((ViewGroup) views.get(i)).getChildAt(j));
				}
			}
		}
		return null;
	}

	// An IntentService handles its intent on its worker thread; the host hands it the intent on this thread.
	private static void run(Intent intent) throws Exception {
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
		System.out.println("Service " + type.getName() + " started");
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service.get(), intent);
		service.destroy();
		System.out.println("Service " + type.getName() + " ended");
	}

	/** Robolectric's runner, with the files of the air.assets folder, where it is set, as the app's assets. */
	public static class Runner extends RobolectricTestRunner {
		private static Properties installed;

		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected synchronized Properties getBuildSystemApiProperties() {
			String assets = System.getProperty("air.assets");
			if (assets == null) {
				return super.getBuildSystemApiProperties();
			}
			if (installed == null) {
				installed = (Properties) super.getBuildSystemApiProperties().clone();
				installed.setProperty("android_resource_apk", install(installed.getProperty("android_resource_apk"), Paths.get(assets)));
			}
			return installed;
		}

		// The app's package with the folder's files under assets/, as an installed app holds them
		private static String install(String apk, Path assets) {
			try {
				Path app = Files.createTempFile("app", ".ap_");
				app.toFile().deleteOnExit();
				try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(app)); ZipFile in = new ZipFile(apk);
						Stream<Path> files = Files.walk(assets)) {
					for (ZipEntry entry : Collections.list(in.entries())) {
						ZipEntry copy = new ZipEntry(entry);
						copy.setCompressedSize(-1);
						out.putNextEntry(copy);
						in.getInputStream(entry).transferTo(out);
					}
					for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
						out.putNextEntry(new ZipEntry("assets/" + assets.relativize(file).toString().replace('\\', '/')));
						Files.copy(file, out);
					}
				}
				return app.toString();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/** The start command's run: the extension, then each call, then back. */
	@RunWith(Runner.class)
	public static class Run {
		@Test
		public void run() throws Exception {
			String[] args = System.getProperty(ARGS).split("\0", -1);
			start(args[0]);
			for (int i = 1, end; i < args.length; i = end + 1) {
				for (end = i; end < args.length && !args[end].equals("--"); end++) {
				}
				call(args[i], Arrays.copyOfRange(args, i + 1, end));
			}
			finish();
		}
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("usage: Host <extension class> <function> [arg ...] [-- <function> [arg ...]] ...");
			System.exit(2);
		}
		System.setProperty(ARGS, String.join("\0", args));
		Result result = new JUnitCore().run(Run.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
