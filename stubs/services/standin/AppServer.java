// Stand-in for the app's REST server (app_users, e_requests, suppliers) and Google's Directions service, which can't be
// had here: a small HTTP server on 127.0.0.1:80 that keeps its records in memory and does the work from the requests.
// stubs/hosts points the app's host names at it (-Djdk.net.hosts.file).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
	private static AppServer sInstance;

	private final Map<String, Map<Long, Map<String, String>>> mTables = new HashMap<String, Map<Long, Map<String, String>>>();
	private long mNextId = 1000;
	/** The requests answered or dropped, as "METHOD path". */
	public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<String>();
	/** While set, every request is dropped unanswered, as by an unreachable server. */
	public volatile boolean offline;
	/** While not 0, every request is answered with this HTTP error code, as by a failing server. */
	public volatile int error;

	/** Starts the server once; later calls return it with its records cleared. */
	public static synchronized AppServer start() throws IOException {
		if (sInstance == null) {
			AppServer server = new AppServer();
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			http.createContext("/", server::handle);
			http.start();
			sInstance = server;
		}
		sInstance.reset();
		return sInstance;
	}

	public synchronized void reset() {
		offline = false;
		error = 0;
		requests.clear();
		mTables.clear();
		for (String table : new String[] { "app_users", "e_requests", "suppliers" })
			mTables.put(table, new LinkedHashMap<Long, Map<String, String>>());
	}

	/** Stores a record and answers its new id. */
	public synchronized long insert(String _table, Map<String, String> _fields) {
		long id = mNextId++;
		Map<String, String> record = new HashMap<String, String>(_fields);
		record.put("id", Long.toString(id));
		mTables.get(_table).put(id, record);
		return id;
	}

	public synchronized Map<String, String> get(String _table, long _id) {
		return mTables.get(_table).get(_id);
	}

	public synchronized List<Map<String, String>> all(String _table) {
		return new ArrayList<Map<String, String>>(mTables.get(_table).values());
	}

	private void handle(HttpExchange _exchange) throws IOException {
		requests.add(_exchange.getRequestMethod() + " " + _exchange.getRequestURI().getPath());
		if (offline) {
			_exchange.getRequestBody().readAllBytes();
			_exchange.close();
			return;
		}
		String answer;
		int status = 200;
		try {
			Map<String, String> query = decode(_exchange.getRequestURI().getRawQuery(), false);
			String body = new String(_exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = _exchange.getRequestURI().getPath();
			if (error != 0) {
				status = error;
				answer = "server error";
			} else if (path.startsWith("/maps/api/directions/xml")) {
				answer = directions(query);
			} else if (query.get("device_id") == null || query.get("security_key") == null) {
				status = 403;
				answer = "forbidden";
			} else {
				answer = rest(_exchange.getRequestMethod(), path, decode(body, true));
				if (answer == null) {
					status = 404;
					answer = "not found";
				}
			}
		} catch (RuntimeException e) {
			status = 400;
			answer = String.valueOf(e);
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		_exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = _exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Form fields named entity[field] become field; query parameters keep their names. */
	private static Map<String, String> decode(String _encoded, boolean _form) {
		Map<String, String> result = new HashMap<String, String>();
		if (_encoded == null || _encoded.isEmpty())
			return result;
		for (String pair : _encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			if (_form && name.indexOf('[') >= 0)
				name = name.substring(name.indexOf('[') + 1, name.length() - 1);
			result.put(name, value);
		}
		return result;
	}

	private synchronized String rest(String _method, String _path, Map<String, String> _fields) {
		Matcher m = Pattern.compile("^/(app_users|e_requests|suppliers)(?:/(\\d+)(\\.json)?)?$").matcher(_path);
		if (!m.matches())
			return null;
		String table = m.group(1);
		if (_method.equals("POST") && m.group(2) == null) {
			if (table.equals("e_requests") && falseAlarms(_fields.get("app_user_id")) >= 2)
				return "banned";
			if (table.equals("suppliers")) {
				Map<String, String> eRequest = findERequest(parse(_fields.get("e_request_id")));
				if (eRequest == null || eRequest.get("reason_closed") != null)
					return "reeds gesloten";
			}
			_fields.remove("reason_closed");
			return "created:" + insert(table, _fields);
		}
		if (m.group(2) == null)
			return null;
		long id = Long.parseLong(m.group(2));
		Map<String, String> record = table.equals("e_requests") ? findERequest(id) : get(table, id);
		if (record == null)
			return null;
		if (_method.equals("GET") && table.equals("e_requests"))
			return eRequestJson(record);
		if (_method.equals("PUT")) {
			_fields.remove("id");
			record.putAll(_fields);
			return "ok";
		}
		return null;
	}

	/** By server id, or by the client's own request id, which the app may use in a PUT. */
	private Map<String, String> findERequest(long _id) {
		Map<String, String> record = get("e_requests", _id);
		for (Map<String, String> r : mTables.get("e_requests").values())
			if (record == null && Long.toString(_id).equals(r.get("client_e_request_id")))
				record = r;
		return record;
	}

	/** Requests of this app user that helpers closed as a false alarm (supplier reason 0). */
	private int falseAlarms(String _appUserId) {
		int count = 0;
		for (Map<String, String> supplier : mTables.get("suppliers").values()) {
			Map<String, String> eRequest = get("e_requests", parse(supplier.get("e_request_id")));
			if ("0".equals(supplier.get("reason_closed")) && eRequest != null && eRequest.get("app_user_id").equals(_appUserId))
				count++;
		}
		return count;
	}

	private String eRequestJson(Map<String, String> _eRequest) {
		int helpers = 0;
		for (Map<String, String> supplier : mTables.get("suppliers").values())
			if (_eRequest.get("id").equals(supplier.get("e_request_id")) && supplier.get("reason_closed") == null)
				helpers++;
		StringBuilder json = new StringBuilder("{\"id\":").append(_eRequest.get("id"));
		for (String field : new String[] { "reason_closed", "client_e_request_id", "app_user_id", "e_type",
				"location_lat", "location_long", "location_precision" })
			if (_eRequest.get(field) != null)
				json.append(",\"").append(field).append("\":").append(Double.valueOf(_eRequest.get(field)).toString().replaceAll("\\.0$", ""));
		if (_eRequest.get("phone_number") != null)
			json.append(",\"phone_number\":\"").append(_eRequest.get("phone_number").replace("\"", "")).append('"');
		return json.append(",\"supplier_count\":").append(helpers).append('}').toString();
	}

	/** A route of two legs, first along the latitude of the origin, then along the longitude of the destination. */
	private static String directions(Map<String, String> _query) {
		double[] origin = point(_query.get("origin"));
		double[] destination = point(_query.get("destination"));
		if (origin == null || destination == null)
			return "<DirectionsResponse><status>INVALID_REQUEST</status></DirectionsResponse>";
		double[] corner = { origin[0], destination[1] };
		return "<DirectionsResponse><status>OK</status><route><leg>" + step(origin, corner) + step(corner, destination)
				+ "</leg></route></DirectionsResponse>";
	}

	private static String step(double[] _from, double[] _to) {
		return "<step><start_location><lat>" + _from[0] + "</lat><lng>" + _from[1] + "</lng></start_location>"
				+ "<end_location><lat>" + _to[0] + "</lat><lng>" + _to[1] + "</lng></end_location></step>";
	}

	private static double[] point(String _latLng) {
		try {
			String[] parts = _latLng.split(",");
			return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static long parse(String _number) {
		try {
			return Long.parseLong(_number);
		} catch (RuntimeException e) {
			return -1;
		}
	}
}
