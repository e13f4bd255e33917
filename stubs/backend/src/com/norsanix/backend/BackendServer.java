// Stand-in for the campaign app's backend (http://client.backend.example/api/): a small HTTP server
// over the data folder stubs/backend/data, as the campaign's admin set it. It answers each endpoint
// the app calls from those files, keeps the devices that register in memory, and serves the files
// under data/www/ (images, pages, the feed) at the root of the host.
package com.norsanix.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class BackendServer {

	private static BackendServer running;

	private final Path dataDir = Paths.get("stubs/backend/data");
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final List<Map<String, String>> devices = new ArrayList<Map<String, String>>();
	private HttpServer server;

	public static synchronized BackendServer start(int port) {
		if (running == null) {
			BackendServer backend = new BackendServer();
			try {
				backend.server = HttpServer.create(new InetSocketAddress(port), 0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			backend.server.createContext("/api/", backend::api);
			backend.server.createContext("/", backend::file);
			NationBuilderApi.install(backend.server, backend.dataDir);
			backend.server.setExecutor(Executors.newCachedThreadPool());
			backend.server.start();
			running = backend;
		}
		return running;
	}

	/** The devices registered so far, each with the fields the app posted and the token given. */
	public List<Map<String, String>> devices() {
		synchronized (devices) {
			return new ArrayList<Map<String, String>>(devices);
		}
	}

	/** Stops answering, so the app meets no server; start brings up a new one. */
	public void stop() {
		synchronized (BackendServer.class) {
			server.stop(0);
			running = null;
		}
	}

	private void api(HttpExchange ex) throws IOException {
		Map<String, String> params = params(ex);
		String endpoint = ex.getRequestURI().getPath().substring("/api/".length());
		JsonElement answer;
		switch (endpoint) {
		case "initialize/load":
			answer = read("campaign.json");
			break;
		case "features/action":
			answer = withoutContent(read("features.json"));
			break;
		case "pages/actions":
			answer = items("actions");
			break;
		case "pages/about_features":
			answer = items(params.get("type"));
			break;
		case "about/get_all":
			answer = withoutContent(read("about.json"));
			break;
		case "events/get_events":
			answer = upcomingEvents();
			break;
		case "locations/get_all":
			answer = read("locations.json");
			break;
		case "content/mainpage":
			JsonObject about = read("about.json").getAsJsonObject();
			answer = content(params.get("feat_id"), read("features.json").getAsJsonObject().getAsJsonArray("features"),
					about.getAsJsonArray("about_features"));
			break;
		case "content/subpage":
			List<JsonArray> pages = new ArrayList<JsonArray>();
			for (Map.Entry<String, JsonElement> type : read("pages.json").getAsJsonObject().entrySet()) {
				pages.add(type.getValue().getAsJsonArray());
			}
			answer = content(params.get("feat_id"), pages.toArray(new JsonArray[0]));
			break;
		case "devices/register":
			answer = register(params);
			break;
		default:
			answer = null;
		}
		send(ex, answer == null ? 404 : 200, "application/json; charset=utf-8",
				gson.toJson(answer == null ? new JsonObject() : answer).getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange ex) throws IOException {
		Path www = dataDir.resolve("www").toAbsolutePath().normalize();
		Path file = www.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
		if (!file.startsWith(www) || !Files.isRegularFile(file)) {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = file.getFileName().toString();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String[][] types = { { "png", "image/png" }, { "jpg", "image/jpeg" }, { "gif", "image/gif" },
				{ "html", "text/html; charset=utf-8" }, { "css", "text/css" }, { "xml", "application/rss+xml; charset=utf-8" },
				{ "pdf", "application/pdf" } };
		String type = "application/octet-stream";
		for (String[] t : types) {
			if (t[0].equals(ext)) {
				type = t[1];
			}
		}
		send(ex, 200, type, Files.readAllBytes(file));
	}

	/** The sub pages the admin filed under a type: "actions", or the about types "about", "issue", "agenda". */
	private JsonElement items(String type) throws IOException {
		JsonArray items = read("pages.json").getAsJsonObject().getAsJsonArray(type);
		JsonObject answer = new JsonObject();
		answer.add("items", withoutContent(items == null ? new JsonArray() : items));
		return answer;
	}

	/** The events whose date is today or later, soonest first. */
	private JsonElement upcomingEvents() throws IOException {
		String today = LocalDate.now().toString();
		List<JsonObject> events = new ArrayList<JsonObject>();
		for (JsonElement e : read("events.json").getAsJsonObject().getAsJsonArray("events")) {
			if (e.getAsJsonObject().get("date_start").getAsString().compareTo(today) >= 0) {
				events.add(e.getAsJsonObject());
			}
		}
		events.sort((a, b) -> (a.get("date_start").getAsString() + a.get("time_start").getAsString())
				.compareTo(b.get("date_start").getAsString() + b.get("time_start").getAsString()));
		JsonObject answer = new JsonObject();
		answer.add("events", gson.toJsonTree(events));
		return answer;
	}

	/** {"content": html} of the entry with that id, or null when no entry has it. */
	private JsonElement content(String id, JsonArray... lists) {
		for (JsonArray list : lists) {
			for (JsonElement e : list) {
				JsonObject entry = e.getAsJsonObject();
				if (entry.get("id").getAsString().equals(id) && entry.has("content")) {
					JsonObject answer = new JsonObject();
					answer.add("content", entry.get("content"));
					return answer;
				}
			}
		}
		return null;
	}

	/**
	 * Keeps the device under its registration id and gives it a token, the same one when it
	 * registers again. A post without a device or registration id fails.
	 */
	private JsonElement register(Map<String, String> params) {
		JsonObject answer = new JsonObject();
		String registration = params.get("registration");
		if (registration == null || registration.isEmpty() || params.get("device") == null || params.get("device").isEmpty()) {
			answer.addProperty("status", "failure");
			return answer;
		}
		synchronized (devices) {
			Map<String, String> device = null;
			for (Map<String, String> d : devices) {
				if (registration.equals(d.get("registration"))) {
					device = d;
				}
			}
			if (device == null) {
				device = new LinkedHashMap<String, String>();
				device.put("token", UUID.randomUUID().toString().replace("-", ""));
				devices.add(device);
			}
			device.putAll(params);
			answer.addProperty("status", "success");
			answer.addProperty("token", device.get("token"));
		}
		return answer;
	}

	/** A copy of the data without the pages' "content", which only the content endpoints give. */
	private JsonElement withoutContent(JsonElement data) {
		JsonElement copy = data.deepCopy();
		strip(copy);
		return copy;
	}

	private void strip(JsonElement e) {
		if (e.isJsonArray()) {
			for (JsonElement child : e.getAsJsonArray()) {
				strip(child);
			}
		} else if (e.isJsonObject()) {
			e.getAsJsonObject().remove("content");
			for (Map.Entry<String, JsonElement> child : e.getAsJsonObject().entrySet()) {
				strip(child.getValue());
			}
		}
	}

	private JsonElement read(String name) throws IOException {
		try (Reader in = Files.newBufferedReader(dataDir.resolve(name), StandardCharsets.UTF_8)) {
			return gson.fromJson(in, JsonElement.class);
		}
	}

	/** The query's and the form-encoded body's parameters. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = ex.getRequestURI().getRawQuery();
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		String all = (query == null ? "" : query) + "&"
				+ (contentType != null && contentType.startsWith("application/x-www-form-urlencoded") ? body : "");
		for (String pair : all.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
