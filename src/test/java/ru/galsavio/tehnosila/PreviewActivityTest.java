/*
 * Checks the AR screen end to end. Each test reaches the screen through the page's ar_show and
 * then plays the GL and camera surface callbacks by hand. Renderer state is read back through
 * RenderState as text, after Host.gl has drained the GL thread. The helpers share the page,
 * controller and activity fields, which start replaces on every call, so one test can start the
 * screen several times. The share tests also start the local API server, and tearDown stops it.
 */
package ru.galsavio.tehnosila;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The AR screen, started as the page's ar_show starts it, with the host's surfaces played. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest
{
	private WebBridge page;
	private ActivityController<PreviewActivity> controller;
	private PreviewActivity activity;

	@Before
	public void setUp()
	{
		Host.reset();
	}

	@After
	public void tearDown()
	{
		// Only the share tests start the server; stopServer does nothing when no server is
		// running.
		Host.stopServer();
	}

	/** The page's ar_show: WebActivity finishes and hands the model to PreviewActivity. */
	private Intent arShow(String id, String name) throws Exception
	{
		WebView view = Host.openPage();
		page = Host.bridge(view);
		page.ar_show(id, name);
		// ar_show finishes the page, and the looper must run before the finish and the next start
		// are recorded.
		Host.wait(0);
		assertTrue(((Activity) view.getContext()).isFinishing());
		return shadowOf((Activity) view.getContext()).getNextStartedActivity();
	}

	private GLView glView()
	{
		// The preview frame holds the GL view first and the camera view second.
		return (GLView) ((FrameLayout) activity.findViewById(R.id.preview)).getChildAt(0);
	}

	private CameraView cameraView()
	{
		return (CameraView) ((FrameLayout) activity.findViewById(R.id.preview)).getChildAt(1);
	}

	/** Starts the AR screen; the GL surface and the camera surface (with its view angles) report created. */
	private void start(String id, String name) throws Exception
	{
		controller = Robolectric.buildActivity(PreviewActivity.class, arShow(id, name)).setup();
		activity = controller.get();
		GLView gl = glView();
		// GLSurfaceView keeps its renderer in a private field, which is read here so the surface
		// callbacks can be called by hand.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(gl, "mRenderer");
		renderer.onSurfaceCreated(Host.gl10((proxy, method, args) -> null), null);
		// The 320x240 GL surface becomes the viewport that the state later shows.
		renderer.onSurfaceChanged(Host.gl10((proxy, method, args) -> null), 320, 240);

		CameraView view = cameraView();
		Camera camera = ReflectionHelpers.getField(view, "_camera");
		Camera.Parameters params = camera.getParameters();
		// View angles that the camera part of the state later reports as 60.0 and 45.0.
		params.set("horizontal-view-angle", "60");
		params.set("vertical-view-angle", "45");
		camera.setParameters(params);
		Surface surface = new Surface(new SurfaceTexture(0));
		ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder()
		{
			@Override
			public Surface getSurface()
			{
				return surface;
			}
		};
		// Placed in the view's shadow so that the view's holder is this one, which has a real
		// Surface.
		ReflectionHelpers.setField(Shadow.extract(view), "fakeSurfaceHolder", holder);
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 480);
		// Waits for the work the surface callbacks queued on the GL thread.
		Host.gl(gl);
	}

	private String modelLoaded() throws Exception
	{
		// The model loads in the background. Once the state shows it, Host.gl drains the GL thread
		// before the full state is read.
		Host.until(() -> RenderState.nativeState().contains("model=1"));
		Host.gl(glView());
		return RenderState.nativeState();
	}

	private void press(int id, int action) throws Exception
	{
		// Touches at (5,5), inside the view. Host.gl then lets the GL work queued by the handler
		// reach the state.
		Host.touch(activity.findViewById(id), action, 5, 5);
		Host.gl(glView());
	}

	private void assertLoaderStopped()
	{
		// The content view holds only the screen once the loader view is gone.
		assertEquals("loader stopped", 1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void arShowOpensPreviewForExistingModel() throws Exception
	{
		Intent intent = arShow("200", "Холодильник");
		assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("200", intent.getStringExtra("id"));
		assertEquals("Холодильник", intent.getStringExtra("name"));
		// Model 100500 is present and 1 is not, and the other tests rely on this.
		assertTrue(page.is_model_exist("100500"));
		assertFalse(page.is_model_exist("1"));
	}

	@Test
	public void startLoadsModelIntoRenderer() throws Exception
	{
		start("100500", "Телевизор");
		String state = modelLoaded();
		// Device ready, the viewport from start, the camera size and view angles, then the loaded
		// model with its obj and tex values.
		assertTrue(state, state.contains("device=1 viewport=320x240 camera=640,480,60.0,45.0 model=1 obj=294 tex=8x8"));
		assertEquals("Модель: Телевизор", text(R.id.model_name));
		assertLoaderStopped();

		// A second start with a missing model: the renderer logs the miss and keeps no model.
		start("1", "Нет");
		Host.until(() -> ShadowLog.getLogsForTag("java.RenderCore").stream().anyMatch(l -> l.msg.equals("can't find model:1")));
		Host.gl(glView());
		assertTrue(RenderState.nativeState().contains("model=0"));
	}

	@Test
	public void seekBarSetsDistanceAndMovesBlock() throws Exception
	{
		start("100500", "Телевизор");
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seek_bar);
		View block = activity.findViewById(R.id.show_block);
		// A quarter of the way down gives max minus a quarter of max, which is 75 only for a max
		// of 100. The distance follows as progress over 100.
		Host.touch(bar, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 0.25f);
		Host.gl(glView());
		assertEquals(75, bar.getProgress());
		assertTrue(RenderState.nativeState().contains("distance=0.75"));
		int top = ((RelativeLayout.LayoutParams) block.getLayoutParams()).topMargin;

		// the GL thread is held so that the new distance is still queued when the block reads it
		CountDownLatch hold = new CountDownLatch(1);
		glView().queueEvent(() -> { try { hold.await(); } catch (InterruptedException e) { } });
		// Three quarters of the way down gives 25, so the renderer gets 0.25 once the GL thread is
		// released.
		Host.touch(bar, MotionEvent.ACTION_MOVE, 5, bar.getHeight() * 0.75f);
		// The label still reads the old 0.75, formatted with the default locale so that the
		// decimal separator matches.
		assertEquals(String.format("%.1f", 0.75f) + " м", text(R.id.show_block_text));
		assertTrue("the block follows the thumb down", ((RelativeLayout.LayoutParams) block.getLayoutParams()).topMargin > top);
		hold.countDown();
		Host.gl(glView());
		// After release, the queued distance update runs.
		assertTrue(RenderState.nativeState().contains("distance=0.25"));
	}

	@Test
	public void rotateButtonsAndDragMoveModel() throws Exception
	{
		start("100500", "Телевизор");
		// Holding a rotate button sets the sign, and releasing it clears the sign.
		press(R.id.rotate_left, MotionEvent.ACTION_DOWN);
		assertTrue(RenderState.nativeState().contains("sign=-1"));
		press(R.id.rotate_left, MotionEvent.ACTION_UP);
		assertTrue(RenderState.nativeState().contains("sign=0"));
		press(R.id.rotate_right, MotionEvent.ACTION_DOWN);
		assertTrue(RenderState.nativeState().contains("sign=1"));

		View arrows = activity.findViewById(R.id.move_arrows);
		assertEquals(View.INVISIBLE, arrows.getVisibility());
		// A drag on the screen itself shows the move arrows while the finger is down.
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertEquals(View.VISIBLE, arrows.getVisibility());
		activity.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160, 130, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 160, 130, 0));
		assertEquals(View.INVISIBLE, arrows.getVisibility());
		Host.gl(glView());
		// The offset is the drag's delta: from (100,100) to (160,130) gives 60 and 30.
		assertTrue(RenderState.nativeState().contains("offset=60.0,30.0"));
	}

	@Test
	public void freeCameraFollowsGyroscope() throws Exception
	{
		start("100500", "Телевизор");
		// With no gyroscope present, the button stays hidden.
		assertEquals("no gyroscope", View.INVISIBLE, activity.findViewById(R.id.free_camera).getVisibility());

		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		shadowOf(sensors).addSensor(gyroscope);
		// Started again so that the new screen finds the sensor added above.
		start("100500", "Телевизор");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.free_camera).getVisibility());
		press(R.id.free_camera, MotionEvent.ACTION_DOWN);
		assertEquals(1, shadowOf(sensors).getListeners().size());
		// Two readings 0.5 s apart (timestamps are in nanoseconds) at 1 rad/s about y make a 0.5
		// rad turn, and (-sin 0.5, 0, cos 0.5) is (-0.479, 0, 0.878).
		for (long time : new long[] {1000000000L, 1500000000L})
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(gyroscope).setValues(new float[] {0, 1, 0}).setTimestamp(time).build());
		Host.gl(glView());
		assertTrue(RenderState.nativeState(), RenderState.nativeState().contains("free=1 vector=-0.479,0.000,0.878"));

		press(R.id.free_camera, MotionEvent.ACTION_UP);
		// Releasing the button unregisters the listener and turns free camera off.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertTrue(RenderState.nativeState().contains("free=0"));

		press(R.id.free_camera, MotionEvent.ACTION_DOWN);
		// Pauses and resumes while the button is pressed. Another press must then leave exactly
		// one listener, neither none nor two.
		controller.pause();
		controller.resume();
		press(R.id.free_camera, MotionEvent.ACTION_DOWN);
		assertEquals("pressed again after a pause", 1, shadowOf(sensors).getListeners().size());
	}

	@Test
	public void backAndBuyReturnToWeb() throws Exception
	{
		start("100500", "Телевизор");
		press(R.id.back, MotionEvent.ACTION_DOWN);
		assertTrue(activity.isFinishing());
		// Back returns to the web screen without an order.
		assertNull(shadowOf(activity).getNextStartedActivity().getStringExtra("order"));

		start("100500", "Телевизор");
		press(R.id.buy, MotionEvent.ACTION_DOWN);
		assertTrue(activity.isFinishing());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// A web screen built from buy's intent exposes the model id as its active order.
		Activity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		assertEquals("100500", Host.bridge(Host.webView(web)).get_active_order());
	}

	@Test
	public void helpShowsImageScaledToFitUntilTapped() throws Exception
	{
		start("100500", "Телевизор");
		ViewGroup parent = (ViewGroup) activity.findViewById(R.id.ar_view);
		int views = parent.getChildCount();
		press(R.id.help, MotionEvent.ACTION_DOWN);
		// The help view is appended after the existing children.
		ViewGroup help = (ViewGroup) parent.getChildAt(views);
		ViewGroup.LayoutParams image = help.getChildAt(0).getLayoutParams();
		assertEquals("800x600 fits the width", parent.getWidth(), image.width);
		// The height is the width times 3/4, which keeps the 800x600 ratio; a 480-wide parent
		// would give 360.
		assertEquals(parent.getWidth() * 3 / 4, image.height);

		// A tap on the help view removes it.
		Host.touch(help, MotionEvent.ACTION_DOWN, 5, 5);
		assertEquals(views, parent.getChildCount());
	}

	@Test
	public void overlayShowsSizesAndLoadsOtherModel() throws Exception
	{
		start("100500", "Телевизор");
		modelLoaded();
		ViewGroup parent = (ViewGroup) activity.findViewById(R.id.ar_view);
		int views = parent.getChildCount();
		press(R.id.panel_img, MotionEvent.ACTION_DOWN);
		ViewGroup overlay = (ViewGroup) parent.getChildAt(views);
		// Child 0 closes the overlay when tapped, and child 1 is its WebView.
		WebView web = (WebView) overlay.getChildAt(1);
		assertEquals("file:///android_asset/site/overlay.html", Host.lastUrl(web));
		assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
		// The distance block is hidden while the overlay is up.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.show_block).getVisibility());

		WebBridge bridge = Host.bridge(web);
		bridge.set_overlay_width(480);
		Host.wait(0);
		// Once the page reports its width, the WebView is sized to three quarters of the parent.
		assertEquals((int) (parent.getWidth() * 0.75f), web.getLayoutParams().width);
		// Set from the test thread and drained with Host.gl before the sizes are read.
		RenderCore.instance().setModelDistance(2.45f);
		Host.gl(glView());
		assertEquals("40,42", bridge.get_models_size());
		RenderCore.instance().setModelDistance(120f);
		Host.gl(glView());
		assertEquals("0,99", bridge.get_models_size());

		// A missing model leaves the overlay open.
		bridge.ar_show("1", "Нет");
		Host.wait(0);
		assertEquals(views + 1, parent.getChildCount());
		// An existing model closes the overlay, restores the block and the name, and loads the new
		// model with a different obj value.
		bridge.ar_show("200", "Холодильник");
		Host.wait(0);
		assertEquals(views, parent.getChildCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.show_block).getVisibility());
		assertEquals("Модель: Холодильник", text(R.id.model_name));
		Host.until(() -> RenderState.nativeState().contains("obj=286"));
		assertTrue(RenderState.nativeState().contains("model=1 obj=286"));

		press(R.id.panel_img, MotionEvent.ACTION_DOWN);
		ViewGroup reopened = (ViewGroup) parent.getChildAt(views);
		// Called from another thread, as page script calls arrive off the UI thread.
		Thread script = new Thread(() -> Host.bridge((WebView) reopened.getChildAt(1)).set_overlay_width(480));
		script.start();
		script.join();
		// Tapping the first child closes the reopened overlay.
		Host.touch(reopened.getChildAt(0), MotionEvent.ACTION_DOWN, 5, 5);
		Host.wait(0);
		assertEquals(views, parent.getChildCount());
	}

	@Test
	public void pauseReleasesCameraAndResumeRebuildsGlView() throws Exception
	{
		start("100500", "Телевизор");
		GLView gl = glView();
		Camera camera = ReflectionHelpers.getField(cameraView(), "_camera");
		controller.pause();
		// Pausing releases the camera and tears down the GL device.
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(RenderState.nativeState().contains("device=0"));

		controller.resume();
		// Resume builds a new GL view and opens a new camera that is previewing.
		assertNotSame(gl, glView());
		Camera reopened = ReflectionHelpers.getField(cameraView(), "_camera");
		assertTrue(reopened != null && reopened != camera && shadowOf(reopened).isPreviewing());
	}

	/** Share: the camera's next preview frame and the GL view's next frame, then the upload. */
	private void share() throws Exception
	{
		start("100500", "Телевизор");
		modelLoaded();
		press(R.id.share, MotionEvent.ACTION_DOWN);
		Camera camera = ReflectionHelpers.getField(cameraView(), "_camera");
		// One preview frame sized for 640x480 at 1.5 bytes a pixel, which is 460800 bytes.
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		Host.gl(glView());
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(glView(), "mRenderer");
		// args[6] is the pixel buffer of glReadPixels(x, y, width, height, format, type, pixels).
		// Filling it with one colour gives the screenshot content to encode.
		renderer.onDrawFrame(Host.gl10((proxy, method, args) -> {
			if (method.getName().equals("glReadPixels"))
				Arrays.fill(((IntBuffer) args[6]).array(), 0x800000FF);
			return null;
		}));
	}

	@Test
	public void shareUploadsJpegAndOpensSocialShare() throws Exception
	{
		Host.startServer();
		share();
		Host.until(() -> ShadowAlertDialog.getLatestDialog() != null);
		assertLoaderStopped();
		// The server stored exactly one upload, and it starts with the JPEG start-of-image bytes.
		File[] stored = Host.server_files.listFiles();
		assertEquals(1, stored.length);
		byte[] jpeg = Files.readAllBytes(stored[0].toPath());
		assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Поделиться", shadowOf(dialog).getTitle().toString());
		assertEquals("[ВКонтакте, Facebook]", Arrays.toString(shadowOf(dialog).getItems()));
		// The shared image URL is the API host's files path followed by the stored name.
		String image = "https://api.store.example/files/" + stored[0].getName();
		// Each choice finishes the screen and opens SocialActivity in share mode, on a share URL
		// built from the image, title and description.
		shadowOf(dialog).clickOnItem(0);
		assertTrue(activity.isFinishing());
		Intent vk = shadowOf(activity).getNextStartedActivity();
		assertEquals(SocialActivity.class.getName(), vk.getComponent().getClassName());
		assertEquals("soc_share", vk.getStringExtra("type"));
		assertEquals("https://vk.com/share.php?url=" + image + "&title=Товар у меня дома"
				+ "&description=Примерка товара в дополненной реальности&image=" + image, vk.getStringExtra("url"));
		shadowOf(dialog).clickOnItem(1);
		assertEquals("https://www.facebook.com/sharer/sharer.php?m2w&s=100&p[title]=Товар у меня дома"
				+ "&p[summary]=Примерка товара в дополненной реальности&p[url]=" + image + "&p[images][0]=" + image,
				shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void shareErrorReplyShowsNoDialog() throws Exception
	{
		Host.startServer();
		// With the server's file directory deleted, the upload fails and the error is only logged.
		Files.delete(Host.server_files.toPath());
		share();
		Host.until(() -> ShadowLog.getLogsForTag("java.PreviewCore").stream().anyMatch(l -> l.msg.startsWith("shareScreenshot error")));
		Host.wait(0);
		// No dialog appears, the loader is gone and the screen stays open.
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertLoaderStopped();
		assertFalse(activity.isFinishing());
	}
}
