package graphapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Facebook's Graph API servers, which cannot be reached here: installed once as the
 * JVM's https handler, it answers the Facebook SDK's own requests in-process, for one player
 * ("me"). It issues access tokens with their permissions and keeps objects by id, each listed on
 * the edge it was posted to (me/feed, me/photos, me/friends, ...). A POST creates an object and
 * answers its id; a GET answers an object, or an edge's list with its total; a DELETE removes an
 * object. An unknown id is Graph's error 100, an unknown token 190, and a POST without
 * publish_actions 200.
 */
public class GraphApiServer {

	private static GraphApiServer current;

	private final Map<String, List<String>> mTokens = new HashMap<String, List<String>>();
	private final Map<String, JSONObject> mObjects = new HashMap<String, JSONObject>();
	private final Map<String, List<String>> mEdges = new LinkedHashMap<String, List<String>>();
	private int mNextId = 1000;

	/** Makes a new, empty server the one that answers. */
	public static synchronized GraphApiServer install() {
		if (current == null) {
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					if (!url.getHost().endsWith("facebook.com")) throw new IOException("No network here: " + url);
					return new Connection(url);
				}
			} : null);
		}
		current = new GraphApiServer();
		return current;
	}

	public synchronized String issueToken(String... permissions) {
		String token = "token" + mNextId++;
		mTokens.put(token, Arrays.asList(permissions));
		return token;
	}

	/** Keeps an object on an edge, as a POST would, and returns its id. */
	public synchronized String add(String edge, JSONObject object) throws JSONException {
		String id = String.valueOf(mNextId++);
		mObjects.put(id, object.put("id", id));
		if (!mEdges.containsKey(edge)) mEdges.put(edge, new ArrayList<String>());
		mEdges.get(edge).add(id);
		return id;
	}

	/** An object by id, or an edge as {"data": [...], "summary": {"total_count": n}}; null if unknown. */
	public synchronized JSONObject get(String path) {
		if (!mEdges.containsKey(path)) return mObjects.get(path);
		JSONArray data = new JSONArray();
		for (String id : mEdges.get(path)) data.put(mObjects.get(id));
		Map<String, Object> edge = new HashMap<String, Object>();
		edge.put("data", data);
		edge.put("summary", new JSONObject(Collections.singletonMap("total_count", data.length())));
		return new JSONObject(edge);
	}

	private synchronized String answer(String method, String path, Map<String, String> params) throws JSONException {
		List<String> permissions = mTokens.get(params.remove("access_token"));
		params.remove("format");
		params.remove("sdk");
		if (permissions == null) return error(190, "Invalid OAuth access token.");
		if (method.equals("POST") && !permissions.contains("publish_actions")) {
			return error(200, "(#200) Requires extended permission: publish_actions");
		}
		if (method.equals("POST")) return new JSONObject().put("id", add(path, new JSONObject(params))).toString();
		JSONObject object = get(path);
		if (object == null) return error(100, "(#100) Unknown object: " + path);
		if (method.equals("DELETE")) {
			mObjects.remove(path);
			for (List<String> ids : mEdges.values()) ids.remove(path);
			return "true";
		}
		return object.toString();
	}

	private static String error(int code, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message).put("code", code)).toString();
	}

	/** A request to the Graph API, answered when its response is read. */
	private static class Connection extends HttpURLConnection {

		private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
		private byte[] mAnswer;

		Connection(URL url) {
			super(url);
		}

		@Override
		public void connect() {
		}

		@Override
		public void disconnect() {
		}

		@Override
		public boolean usingProxy() {
			return false;
		}

		@Override
		public OutputStream getOutputStream() {
			return mBody;
		}

		@Override
		public int getResponseCode() throws IOException {
			answer();
			return responseCode;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return new ByteArrayInputStream(answer());
		}

		@Override
		public InputStream getErrorStream() {
			return new ByteArrayInputStream(mAnswer);
		}

		private byte[] answer() throws IOException {
			if (mAnswer == null) {
				Map<String, String> params = new HashMap<String, String>();
				readForm(url.getQuery(), params);
				String type = getRequestProperty("Content-Type");
				InputStream in = new ByteArrayInputStream(mBody.toByteArray());
				if (mBody.size() > 0 && "gzip".equals(getRequestProperty("Content-Encoding"))) in = new GZIPInputStream(in);
				String body = new String(in.readAllBytes(), "ISO-8859-1");
				if (type != null && type.contains("boundary=")) {
					for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
						int name = part.indexOf("name=\"");
						int value = part.indexOf("\r\n\r\n");
						if (name >= 0 && value >= 0) {
							params.put(part.substring(name + 6, part.indexOf('"', name + 6)),
									new String(part.substring(value + 4, part.length() - 2).getBytes("ISO-8859-1"), "UTF-8"));
						}
					}
				} else {
					readForm(body, params);
				}
				String path = url.getPath().replaceFirst("^/(v[0-9.]+/)?", "");
				try {
					String answer = current.answer(getRequestMethod(), path, params);
					responseCode = answer.startsWith("{\"error\"") ? 400 : 200;
					mAnswer = answer.getBytes("UTF-8");
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
			return mAnswer;
		}

		private static void readForm(String form, Map<String, String> params) throws IOException {
			if (form == null || form.isEmpty()) return;
			for (String pair : form.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
		}
	}
}
