/*
 * Sends name/value parameters as a UTF-8 form-encoded request over HttpURLConnection and parses
 * the whole answer body as one JSON object. POST puts the form string in the body and every other
 * method appends it to the URL after "?". Errors are logged, never thrown, so callers always get
 * an object back.
 */
package pl.torlanix.snorbydroid.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends form-encoded requests to the remote database and parses the JSON answer.
 */
public class JSONParser {

	// constructor
	public JSONParser() {
	}

	/**
	 * Makes an HTTP request by POST or GET with the given params (UTF-8, form-encoded;
	 * a null value is sent empty). Returns an empty JSONObject when the request or the
	 * parsing fails.
	 * */
	public JSONObject makeHttpRequest(String url, String method,
			List<NameValuePair> params) {

		// Any failure before the parse succeeds leaves this empty object as the result, so callers
		// see only missing keys and cannot tell an error from an empty answer.
		JSONObject jObj = new JSONObject();
		try {
			// Building the form string
			StringBuilder query = new StringBuilder();
			// For example, o=edit and name="Root Access" become o=edit&name=Root+Access, because
			// URLEncoder turns a space into "+" and '&' is added only between pairs.
			for (NameValuePair p : params) {
				if (query.length() > 0)
					query.append('&');
				query.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=');
				// A null value still sends its name with an empty value, as in "name=".
				if (p.getValue() != null)
					query.append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}

			HttpURLConnection conn;
			// The comparison is case-sensitive: "post" or any other text falls to the GET branch.
			if (method.equals("POST")) {
				// request method is POST: params in the body
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				// The body is written before the answer is read, and getInputStream below
				// completes the request.
				OutputStream os = conn.getOutputStream();
				os.write(query.toString().getBytes("UTF-8"));
				os.close();
			} else {
				// request method is GET: params in the query string
				conn = (HttpURLConnection) new URL(url + "?" + query).openConnection();
			}

			// Reading the answer
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Line breaks are replaced by "\n" when joined; JSON parsing ignores them between
				// tokens.
				sb.append(line).append("\n");
			}
			reader.close();
			conn.disconnect();

			// try parse the string to a JSON object
			jObj = new JSONObject(sb.toString());
		} catch (JSONException e) {
			// A body that is not one JSON object, such as an HTML error page, ends up here.
			Log.e("JSON Parser", "Error parsing data " + e.toString());
		} catch (Exception e) {
			// Connection failures end up here. So does an HTTP error status, since
			// HttpURLConnection's getInputStream throws for those.
			Log.e("JSON Parser", "Error in request " + e.toString());
		}

		// return JSON Object
		return jObj;
	}
}
