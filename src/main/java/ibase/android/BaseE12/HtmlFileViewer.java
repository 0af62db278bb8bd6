/*
 * Loads one page into a WebView with JavaScript enabled, taking its location from the zipFileName
 * extra.
 */
package ibase.android.BaseE12;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the HTML page named by the zipFileName extra, a URL or a file path, such as a course
 * extracted from a zip.
 */
public class HtmlFileViewer extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_unzipper);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		String page = getIntent().getStringExtra("zipFileName");
		webView.loadUrl(Uri.parse(page).getScheme() == null ? "file://" + page : page);
	}
}
