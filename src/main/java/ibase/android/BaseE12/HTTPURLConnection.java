/*
 * Sends the given fields as an application/x-www-form-urlencoded POST and reads the whole answer
 * into a UTF-8 string. Any failure, from encoding through a response whose body cannot be read, is
 * logged and collapsed into an empty string.
 */
package ibase.android.BaseE12;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form fields to a server and returns the body of its answer, or "" when the request fails.
 */
public class HTTPURLConnection {

	public String ServerData(String path, HashMap<String, String> params) {
		try {
			StringBuilder form = new StringBuilder();
			// Joins key=value pairs with '&', each side percent-encoded as UTF-8, so {a: "x y"}
			// becomes a=x+y; a null value is sent as the text null through String.valueOf.
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setRequestMethod("POST");
			// Output must be enabled before getOutputStream, which is what makes the connection
			// carry the form as its body.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, so the loop copies up to 1024 bytes at a time
			// until then.
			while ((len = in.read(buf)) > 0) {
				body.write(buf, 0, len);
			}
			in.close();
			conn.disconnect();
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.e("HTTPURLConnection", "POST to " + path + " failed", e);
			return "";
		}
	}
}
