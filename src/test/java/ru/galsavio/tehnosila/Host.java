/*
 * Drives the app inside the Robolectric sandbox. The main looper runs only when a helper idles it,
 * so wait, lastUrl, until and gl are the ways posted work gets run; until also sleeps so that
 * background threads can finish. startServer and proxy send the JVM's HTTP and HTTPS traffic to a
 * local server process that is trusted through its own certificate, and stopServer kills that
 * process. The static server and server_files are shared by the calls within a test and are
 * replaced by the next startServer.
 */
package ru.galsavio.tehnosila;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/** Plays the Android host's part for the tests: the launch, a location fix, the page's calls. */
final class Host
{
	/** App statics outlive a test in one sandbox: back to a fresh process's values. */
	static void reset()
	{
		// The field names must match the app's statics exactly, since they are set by reflection.
		ReflectionHelpers.setStaticField(WebActivity.class, "_min_timeout_complete", false);
		ReflectionHelpers.setStaticField(WebActivity.class, "_location_received", false);
		ReflectionHelpers.setStaticField(WebActivity.class, "_show_splash", true);
		for (String name : new String[] {"_location", "_temp_data", "_session_key", "_social_token"})
			ReflectionHelpers.setStaticField(WebBridge.class, name, null);
	}

	/** The manifest's launch intent, with an optional launch URI, started as Android starts it. */
	@SuppressWarnings("unchecked")
	static Activity launch(Uri data) throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Resolves the launcher activity that the manifest declares, so the test starts whatever
		// class the manifest names.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.setData(data);
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start and resume and makes the activity visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Launched, the page loaded after the location wait, and its on_page_loaded called. */
	static WebView openPage() throws Exception
	{
		WebView view = webView(launch(null));
		// Advances the clock 10 seconds with no location fix, so the location wait ends and the
		// page loads.
		wait(10000);
		bridge(view).on_page_loaded();
		// Called only for its idle, so that what on_page_loaded posted has reached the WebView
		// before a test reads the last URL.
		lastUrl(view);
		return view;
	}

	static void fix(double lat, double lon)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		// Delivers the fix to the listeners the app registered with the location manager.
		locations().simulateLocation(location);
	}

	static ShadowLocationManager locations()
	{
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	static void wait(int ms)
	{
		// Runs every message due within ms of looper time and moves the clock forward. A value of
		// 0 runs only what is already due.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static WebView webView(Activity activity)
	{
		return (WebView) activity.findViewById(R.id.web_view);
	}

	/** The JavaBridge object the page's script sees. */
	static WebBridge bridge(WebView view)
	{
		// The name under which the app registers its bridge with the WebView.
		return (WebBridge) shadowOf(view).getJavascriptInterface("JavaBridge");
	}

	/** The last URL the Java side gave the WebView, once the UI thread has run. */
	static String lastUrl(WebView view)
	{
		// Runs the UI thread first, so that URLs posted to it are loaded before the last one is
		// read.
		shadowOf(getMainLooper()).idle();
		return shadowOf(view).getLastLoadedUrl();
	}

	static Process server = null;
	static File server_files = null;

	/**
	 * Starts the API replacement on a free port with a new certificate for the API's host, which the
	 * JVM then trusts as a device trusts the shop's, and points the JVM's proxy settings at it.
	 */
	static void startServer() throws Exception
	{
		// Created under target. The certificate and key files sit beside this directory, named
		// after it with .cert and .key added.
		server_files = Files.createTempDirectory(new File("target").toPath(), "api_files").toFile();
		String cert = server_files + ".cert", key = server_files + ".key";
		// Makes a self-signed certificate for the API host, valid for one day, with the name also
		// in subjectAltName. waitFor lets openssl finish writing both files before the certificate
		// is read.
		new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-keyout", key, "-out", cert,
				"-subj", "/CN=api.store.example", "-addext", "subjectAltName=DNS:api.store.example")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		// An empty key store that will hold only the new certificate, so the default HTTPS factory
		// trusts that certificate and no other.
		trusted.load(null, null);
		try (FileInputStream in = new FileInputStream(cert))
		{
			trusted.setCertificateEntry("api", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		// This is process-wide: every HttpsURLConnection made afterwards in this JVM uses this
		// trust.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		server = new ProcessBuilder("python3", "stubs/server/api_server.py", "0", server_files.getPath(), cert, key)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Blocks until the server prints its first line. The port is the third field of that line
		// when it is split on spaces and commas.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		proxy(Integer.parseInt(line.split("[ ,]")[2]));
	}

	static void stopServer()
	{
		if (server != null)
			server.destroy();
		// Set to null so that a second call does nothing.
		server = null;
	}

	static void proxy(int port)
	{
		// Both HTTP and HTTPS go to this local port, whatever host a URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", Integer.toString(port));
	}

	/** Runs the UI thread until background work has handed its result to it. */
	static void until(BooleanSupplier done) throws InterruptedException
	{
		// Runs at most 1000 rounds of about 10 ms each, roughly 10 seconds. On timeout it returns
		// quietly, and the caller's next assertion then fails.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
		{
			shadowOf(getMainLooper()).idle();
			// Gives background threads time to finish and post their results to the UI thread.
			Thread.sleep(10);
		}
	}

	static void touch(View view, int action, float x, float y)
	{
		// Uses down and event times of 0 and no meta state. The event goes through the view's
		// normal dispatch, so its listeners run.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Waits until the GL thread has run what was queued on it, then runs the UI thread. */
	static void gl(GLSurfaceView view) throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		// The GL queue runs events in order, so when this one runs, everything queued before it
		// has already run.
		view.queueEvent(done::countDown);
		done.await();
		// Then runs whatever those GL events posted back to the UI thread.
		shadowOf(getMainLooper()).idle();
	}

	/** A GL10 for the renderer's callbacks, as the GL surface would hand it. */
	static GL10 gl10(InvocationHandler calls)
	{
		// Every GL10 call goes to the handler, which decides both its effect and its return value.
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, calls);
	}
}
