/*
 * Stand-in for NationBuilder's API: the calls the app's forms, events list and RSVP make, served
 * under /nb (the home info's nb_api_url) from data/nationbuilder.json (the site's slug, its access
 * token, calendars, events and people). An event of the data gives its day as a number of days
 * from the day the stand-in starts, and its times of day (one, Volunteer Training, without its zone,
 * so its start time doesn't parse); install makes them the
 * start_time and end_time the API answers ("2027-01-20T18:30:00-0500"), so the events stay ahead.
 * A push creates or updates a person by email; taggings and RSVPs are recorded; a body that is
 * not sent as JSON is refused with 400. What the app
 * sends is kept in memory, in the lists below, until the next install. Every /api/ call without
 * the site's access_token is refused with 401.
 */
package com.norsanix.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NationBuilderApi {

	/** The site's people (those of the data, then those pushed), taggings and RSVPs, in order. */
	public static final List<JsonObject> people = new ArrayList<JsonObject>();
	public static final List<JsonObject> taggings = new ArrayList<JsonObject>();
	public static final List<JsonObject> rsvps = new ArrayList<JsonObject>();

	private static final Pattern TAGGINGS = Pattern.compile("/api/v1/people/(\\d+)/taggings");
	private static final Pattern RSVPS = Pattern.compile("/api/v1/sites/([^/]+)/pages/events/(\\d+)/rsvps");
	private static final Pattern PAGES = Pattern.compile("/api/v1/sites/([^/]+)/pages/(calendars|events)");

	private static JsonObject site;

	public static void install(HttpServer server, Path dataDir) {
		try {
			site = JsonParser.parseString(Files.readString(dataDir.resolve("nationbuilder.json"))).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		people.clear();
		taggings.clear();
		rsvps.clear();
		for (JsonElement event : site.getAsJsonArray("events")) {
			String day = LocalDate.now().plusDays(event.getAsJsonObject().remove("day").getAsInt()) + "T";
			for (String time : new String[] { "start_time", "end_time" }) {
				event.getAsJsonObject().addProperty(time, day + event.getAsJsonObject().get(time).getAsString());
			}
		}
		for (JsonElement person : site.getAsJsonArray("people")) {
			people.add(person.getAsJsonObject());
		}
		server.createContext("/nb", NationBuilderApi::handle);
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/nb".length());
		String method = exchange.getRequestMethod();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		Map<String, String> query = new HashMap<String, String>();
		if (exchange.getRequestURI().getRawQuery() != null) {
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		String slug = site.get("site_slug").getAsString();
		Matcher tagging = TAGGINGS.matcher(path);
		Matcher rsvp = RSVPS.matcher(path);
		Matcher pages = PAGES.matcher(path);
		JsonObject answer = new JsonObject();
		int status = 200;

		if (path.startsWith("/api/") && !site.get("access_token").getAsString().equals(query.get("access_token"))) {
			status = 401;
			answer.addProperty("code", "unauthorized");
			answer.addProperty("message", "You are not authorized to access this content. Your access token may be missing or invalid.");
		} else if (!"GET".equals(method) && !String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json")) {
			status = 400;
			answer.addProperty("code", "bad_request");
			answer.addProperty("message", "The request body must be JSON.");
		} else if ("PUT".equals(method) && "/api/v1/people/push".equals(path)) {
			// Matched by email: the stored person takes the pushed fields; else a new person with
			// the next id. Both answer 200, as the app reads only "OK".
			JsonObject pushed = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("person");
			JsonObject person = find(people, "email", pushed.get("email"));
			if (person == null) {
				person = new JsonObject();
				person.addProperty("id", people.isEmpty() ? 1 : people.get(people.size() - 1).get("id").getAsInt() + 1);
				people.add(person);
			}
			for (Map.Entry<String, JsonElement> field : pushed.entrySet()) {
				person.add(field.getKey(), field.getValue());
			}
			answer.add("person", person);
		} else if ("POST".equals(method) && tagging.matches() && find(people, "id", new JsonPrimitive(Integer.parseInt(tagging.group(1)))) != null) {
			JsonObject record = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("tagging");
			record.addProperty("person_id", Integer.parseInt(tagging.group(1)));
			taggings.add(record);
			answer.add("tagging", record);
		} else if ("POST".equals(method) && rsvp.matches() && rsvp.group(1).equals(slug)
				&& find(site.getAsJsonArray("events"), "id", new JsonPrimitive(Integer.parseInt(rsvp.group(2)))) != null) {
			JsonObject record = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("rsvp");
			record.addProperty("id", rsvps.size() + 1);
			record.addProperty("event_id", Integer.parseInt(rsvp.group(2)));
			rsvps.add(record);
			answer.add("rsvp", record);
		} else if ("GET".equals(method) && pages.matches() && pages.group(1).equals(slug)) {
			// Every page of the kind, published or not; events only of calendar_id, starting on a
			// day from starting to until, at most per_page of them.
			JsonArray results = new JsonArray();
			for (JsonElement page : site.getAsJsonArray(pages.group(2))) {
				JsonObject event = page.getAsJsonObject();
				if (pages.group(2).equals("events")) {
					String day = event.get("start_time").getAsString().substring(0, 10);
					if (!event.get("calendar_id").getAsString().equals(query.get("calendar_id")) || day.compareTo(query.get("starting")) < 0
							|| day.compareTo(query.get("until")) > 0 || results.size() == Integer.parseInt(query.get("per_page"))) {
						continue;
					}
				}
				results.add(event);
			}
			answer.add("results", results);
		} else if ("GET".equals(method) && find(site.getAsJsonArray("events"), "path", new JsonPrimitive(path)) != null) {
			// An event's own page, the link of More Info.
			JsonObject event = find(site.getAsJsonArray("events"), "path", new JsonPrimitive(path));
			send(exchange, 200, "text/html", "<html><body><h1>" + event.get("name").getAsString() + "</h1>" + event.get("intro").getAsString() + "</body></html>");
			return;
		} else {
			status = 404;
			answer.addProperty("code", "not_found");
			answer.addProperty("message", "Record not found");
		}
		send(exchange, status, "application/json", answer.toString());
	}

	private static JsonObject find(Iterable<? extends JsonElement> records, String key, JsonElement value) {
		for (JsonElement record : records) {
			if (value != null && value.equals(record.getAsJsonObject().get(key))) {
				return record.getAsJsonObject();
			}
		}
		return null;
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
