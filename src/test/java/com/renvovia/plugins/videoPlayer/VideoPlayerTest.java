/*
 * Robolectric tests for the VideoPlayer plugin and the screens it opens. playVideo picks a route
 * from the URL: a YouTube watch link goes to the YouTube app, an android_asset file is copied into
 * the app's files and opened with a video viewer, an .html path opens HtmlFileViewer, and other
 * paths open VideoPlayerActivity. The player tests then press its buttons and read back, through
 * the LogReader plugin, the playback log it writes under external storage.
 */
package com.renvovia.plugins.videoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.text.format.DateFormat;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import ibase.android.BaseE12.BaseE12;
import ibase.android.BaseE12.HtmlFileViewer;
import ibase.android.BaseE12.R;
import ibase.android.BaseE12.VideoPlayerActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	private BaseE12 app;

	@Before
	public void setUp() {
		app = Robolectric.buildActivity(BaseE12.class).setup().get();
	}

	/** Calls playVideo as the page does and returns the screen it starts. */
	private Intent playVideo(String url) throws Exception {
		// Every call is expected to answer OK with a status of false; the started activity is
		// returned for the caller to check.
		PluginResult result = app.appView.exec("VideoPlayer", "playVideo", new JSONArray().put(url)).getResult();
		assertEquals(PluginResult.Status.OK, result.getStatus());
		assertFalse(new JSONObject(result.getMessage()).getBoolean("status"));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void playVideoRoutesEachKindOfUrl() throws Exception {
		Intent youtube = playVideo("https://www.youtube.com/watch?v=abc123");
		assertEquals(Intent.ACTION_VIEW, youtube.getAction());
		// The v parameter of the watch URL becomes the vnd.youtube: data, so watch?v=abc123 gives
		// vnd.youtube:abc123.
		assertEquals("vnd.youtube:abc123", youtube.getDataString());

		Intent asset = playVideo("file:///android_asset/www/index.html");
		File copy = new File(app.getFilesDir(), "index.html");
		assertEquals(Intent.ACTION_VIEW, asset.getAction());
		assertEquals("video/*", asset.getType());
		assertEquals("file://" + copy.getPath(), asset.getDataString());
		// resumeAppGWT is text expected in the bundled index.html, which shows the copy holds the
		// asset's contents.
		assertTrue(new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8).contains("resumeAppGWT"));
		// Overwriting the copy and playing again shows that an existing copy is kept, not
		// replaced.
		Files.write(copy.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		playVideo("file:///android_asset/www/index.html");
		assertEquals("kept", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

		Intent html = playVideo("/sdcard/course/index.html");
		assertEquals(HtmlFileViewer.class.getName(), html.getComponent().getClassName());
		// The path reaches the viewer unchanged in the zipFileName extra.
		assertEquals("/sdcard/course/index.html", html.getStringExtra("zipFileName"));

		Intent video = playVideo("/sdcard/movies/lesson1.mp4");
		assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
		// The player receives the path unchanged in the uripath extra.
		assertEquals("/sdcard/movies/lesson1.mp4", video.getStringExtra("uripath"));
	}

	@Test
	public void playVideoErrors() throws Exception {
		// No argument gives JSON_EXCEPTION, and an unknown action gives INVALID_ACTION.
		assertEquals(PluginResult.Status.JSON_EXCEPTION, app.appView.exec("VideoPlayer", "playVideo", new JSONArray()).getResult().getStatus());
		assertEquals(PluginResult.Status.INVALID_ACTION, app.appView.exec("VideoPlayer", "stopVideo", new JSONArray()).getResult().getStatus());
	}

	@Test
	public void htmlViewerShowsThePage() throws Exception {
		HtmlFileViewer viewer = Robolectric.buildActivity(HtmlFileViewer.class, playVideo("/sdcard/course/index.html")).setup().get();
		// The path without a scheme is loaded as a file: URL.
		assertEquals("file:///sdcard/course/index.html", shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void playerControlsAndLogOfEachPlayback() throws Exception {
		// Started from the plugin's own intent, the player shows the path, sets the video as a
		// file: URL and begins playing at once.
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, playVideo("/sdcard/movies/lesson1.mp4")).setup().get();
		VideoView video = player.findViewById(R.id.videoView);
		ImageButton play = player.findViewById(R.id.play);
		assertEquals("/sdcard/movies/lesson1.mp4", ((EditText) player.findViewById(R.id.path)).getText().toString());
		assertEquals("file:///sdcard/movies/lesson1.mp4", shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());

		// each entry carries the time it is written
		Thread.sleep(1100);
		// Times are written to the second in hh:mm:ss, so a click may straddle a second boundary;
		// the pause entry must match one of the two times read around it.
		String before = DateFormat.format("hh:mm:ss", System.currentTimeMillis()).toString();
		play.performClick();
		String after = DateFormat.format("hh:mm:ss", System.currentTimeMillis()).toString();
		assertFalse(video.isPlaying());
		// Pausing swaps the button image to playicon, and a second click resumes playback.
		assertEquals(R.drawable.playicon, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertTrue(video.isPlaying());
		video.seekTo(4000);
		// reset seeks back to 0 and zeroes the seek bar.
		player.findViewById(R.id.reset).performClick();
		assertEquals(0, video.getCurrentPosition());
		assertEquals(0, ((SeekBar) player.findViewById(R.id.seekBar)).getProgress());
		player.findViewById(R.id.stop).performClick();
		// stop finishes the activity after the log is written.
		assertTrue(player.isFinishing());

		// Logs go to base/log under external storage, one per video named after it, so lesson1.mp4
		// gives lesson1.log.
		File log = new File(Environment.getExternalStorageDirectory(), "base/log/lesson1.log");
		JSONArray readFile = new JSONArray().put(log.getPath());
		String text = new JSONObject(app.appView.exec("LogReader", "readFile", readFile).getResult().getMessage()).getString("log");
		// The log wraps start, pauseTime, resume, stop and end entries in root, each holding a
		// number, a comma and a time; start is at position 0.
		assertTrue(text, text.startsWith("<root>\n<start>0,") && text.contains("<pauseTime>") && text.contains("<resume>")
				&& text.contains("<stop>") && text.contains("<end>") && text.endsWith("</root>\n"));
		Matcher paused = Pattern.compile("<pauseTime>\\d+,(.*)</pauseTime>").matcher(text);
		assertTrue(text, paused.find() && (paused.group(1).equals(before) || paused.group(1).equals(after)));
		// LogReader deletes the file after reading it, so a second read answers
		// ILLEGAL_ACCESS_EXCEPTION.
		assertFalse(log.exists());
		assertEquals(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION, app.appView.exec("LogReader", "readFile", readFile).getResult().getStatus());

		VideoPlayerActivity second = Robolectric.buildActivity(VideoPlayerActivity.class, playVideo("/sdcard/movies/lesson2.mp4")).setup().get();
		// Reaching the end of playback also finishes the player and writes a stop entry to that
		// video's own log.
		shadowOf((VideoView) second.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
		assertTrue(second.isFinishing());
		text = new String(Files.readAllBytes(new File(log.getParentFile(), "lesson2.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.startsWith("<root>\n<start>0,") && text.contains("<stop>") && text.endsWith("</root>\n"));
	}

	@Test
	public void stopWithoutALogFileStillClosesThePlayer() throws Exception {
		// A plain file named log takes the place of the log folder, so no log can be written
		// there; stop must still finish the player.
		File base = new File(Environment.getExternalStorageDirectory(), "base");
		base.mkdirs();
		assertTrue(new File(base, "log").createNewFile());
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, playVideo("/sdcard/movies/lesson3.mp4")).setup().get();
		player.findViewById(R.id.stop).performClick();
		assertTrue(player.isFinishing());
	}
}
