/*
 * Robolectric tests that drive the app's file plugins through the web view's exec, the same route
 * a page's call takes, and check the PluginResult each plugin posts. One test builds a zip and
 * checks where UnzipPlugin extracts it. One checks existence, date comparison and deletion through
 * FileExistsCheck. One starts a ChooseFiles selection, answers the chooser with picked URIs and
 * checks that they come back as paths. Each test gets a fresh BaseE12 activity and a temporary
 * folder that JUnit removes afterwards.
 */
package com.renvovia.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.renvovia.plugins.zipFileReader.UnzipUtil;

import ibase.android.BaseE12.BaseE12;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FilePluginsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Its appView routes each exec call to the plugin registered under the service name.
	 */
	private BaseE12 app;

	@Before
	public void setUp() {
		app = Robolectric.buildActivity(BaseE12.class).setup().get();
	}

	private PluginResult call(String service, String action, Object... args) {
		// Wraps the varargs into the JSON argument array and returns the result the plugin has
		// posted so far, which is null if it has not answered yet.
		return app.appView.exec(service, action, new JSONArray(java.util.Arrays.asList(args))).getResult();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void unzipExtractsBesideTheZipAndSkipsEscapingEntries() throws Exception {
		File zip = new File(folder.getRoot(), "course.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// A directory entry, two files under it, and one name that climbs out of the
			// extraction folder with ../, which the plugin must not write.
			String[][] entries = { { "lessons/", null }, { "lessons/index.html", "one" }, { "lessons/two.html", "two" }, { "../escaped.txt", "x" } };
			for (String[] entry : entries) {
				out.putNextEntry(new ZipEntry(entry[0]));
				if (entry[1] != null) {
					out.write(entry[1].getBytes(StandardCharsets.UTF_8));
				}
				out.closeEntry();
			}
		}
		// Extraction goes beside the zip, into a folder named after the zip without its extension,
		// so course.zip gives course/.
		assertEquals(PluginResult.Status.OK, call("UnzipPlugin", "readContents", zip.getPath()).getStatus());
		assertEquals("one", read(new File(folder.getRoot(), "course/lessons/index.html")));
		assertEquals("two", read(new File(folder.getRoot(), "course/lessons/two.html")));
		// The escaping entry would resolve to the temporary root itself; its absence shows the
		// plugin refused it instead of writing outside course/.
		assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
		// UnzipUtil reports the HTML entry it found as a path inside the zip; here it is
		// index.html, the first HTML entry written.
		assertEquals("lessons/index.html", UnzipUtil.getHtmlFile());

		File broken = folder.newFile("broken.zip");
		Files.write(broken.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		// Content that is not a zip answers IO_EXCEPTION and replaces the remembered HTML path
		// with the fixed message checked below, so the earlier success leaves nothing behind.
		assertEquals(PluginResult.Status.IO_EXCEPTION, call("UnzipPlugin", "readContents", broken.getPath()).getStatus());
		assertEquals("html file does not exists", UnzipUtil.getHtmlFile());

		// A missing path argument and an unknown action both come back as INVALID_ACTION.
		assertEquals(PluginResult.Status.INVALID_ACTION, call("UnzipPlugin", "readContents").getStatus());
		assertEquals(PluginResult.Status.INVALID_ACTION, call("UnzipPlugin", "list", zip.getPath()).getStatus());
	}

	@Test
	public void fileChecksAnswerForPresentAndMissingFiles() throws Exception {
		File file = folder.newFile("report.pdf");
		// The file is stamped at noon of the day compared second below; the test expects true for
		// the following day and false for the same day.
		file.setLastModified(java.sql.Timestamp.valueOf("2024-03-10 12:00:00").getTime());
		String missing = new File(folder.getRoot(), "missing.pdf").getPath();

		// Each action answers with a JSON object string holding a single boolean key.
		assertEquals("{\"fileExists\":true}", call("FileExistsCheck", "isFileExists", file.getPath()).getMessage());
		assertEquals("{\"fileExists\":false}", call("FileExistsCheck", "isFileExists", missing).getMessage());
		assertEquals("{\"isDateCheck\":true}", call("FileExistsCheck", "dateCheck", file.getPath(), "2024-03-11").getMessage());
		assertEquals("{\"isDateCheck\":false}", call("FileExistsCheck", "dateCheck", file.getPath(), "2024-03-10").getMessage());
		// A file that is not there makes dateCheck answer false, not an error.
		assertEquals("{\"isDateCheck\":false}", call("FileExistsCheck", "dateCheck", missing, "2024-03-11").getMessage());
		assertEquals("{\"isFileDelete\":true}", call("FileExistsCheck", "fileDelete", file.getPath()).getMessage());
		assertFalse(file.exists());
		assertEquals("{\"isFileDelete\":false}", call("FileExistsCheck", "fileDelete", missing).getMessage());
		// With no argument, isFileExists answers JSON_EXCEPTION, while UnzipPlugin above answers
		// INVALID_ACTION for the same case.
		assertEquals(PluginResult.Status.JSON_EXCEPTION, call("FileExistsCheck", "isFileExists").getStatus());
		assertEquals(PluginResult.Status.INVALID_ACTION, call("FileExistsCheck", "fileCopy", missing).getStatus());
	}

	@Test
	public void chosenFilesComeBackAsPaths() throws Exception {
		Robolectric.buildContentProvider(Images.class).create("media");
		CallbackContext callback = app.appView.exec("ChooseFiles", "select", new JSONArray().put("image"));
		// The plugin answers at once with a kept NO_RESULT, which leaves the callback open for the
		// chooser's result.
		assertEquals(PluginResult.Status.NO_RESULT, callback.getResult().getStatus());
		assertTrue(callback.getResult().getKeepCallback());
		// The GET_CONTENT intent arrives wrapped in a chooser and is read back out of
		// EXTRA_INTENT.
		ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
		Intent target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
		assertEquals("image/*", target.getType());
		assertTrue(target.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

		Intent two = new Intent();
		// Several picks arrive as ClipData: one content URI that Images maps to /sdcard/DCIM/a.jpg
		// and one file URI whose path is used as it stands.
		two.setClipData(ClipData.newRawUri("", Uri.parse("content://media/images/7")));
		two.getClipData().addItem(new ClipData.Item(Uri.parse("file:///sdcard/DCIM/b.jpg")));
		shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_OK, two);
		// The paths come back as a JSON array in pick order; org.json escapes each slash as \/.
		assertEquals("[\"\\/sdcard\\/DCIM\\/a.jpg\",\"\\/sdcard\\/DCIM\\/b.jpg\"]", callback.getResult().getMessage());

		callback = app.appView.exec("ChooseFiles", "select", new JSONArray().put("document"));
		chooser = shadowOf(app).getNextStartedActivityForResult();
		assertEquals("*/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// A single pick arrives in the intent's data instead of ClipData and still comes back as a
		// one-element array.
		shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/doc.pdf")));
		assertEquals("[\"\\/sdcard\\/doc.pdf\"]", callback.getResult().getMessage());

		callback = app.appView.exec("ChooseFiles", "select", new JSONArray().put("image"));
		// A cancelled chooser ends the callback with ERROR.
		shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(PluginResult.Status.ERROR, callback.getResult().getStatus());
	}

	/** A media store with one image, /sdcard/DCIM/a.jpg, as content://media/images/7. */
	public static class Images extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Every query answers with a _data column, but only the path /images/7 gets a row, so
			// any other URI yields an empty cursor and a null path from FileUtils.getPath.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			if (uri.getPath().equals("/images/7")) {
				cursor.addRow(new Object[] { "/sdcard/DCIM/a.jpg" });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
