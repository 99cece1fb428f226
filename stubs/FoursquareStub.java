// Stand-in for the Foursquare v1 venues API, which can't be reached here: a small server on
// loopback that answers GET /v1/venues.json?geolat=..&geolong=.. from a venues file.
// Start: java stubs/FoursquareStub.java PORT VENUES.csv   (PORT 0 takes a free port)
// Each line of VENUES.csv: id,latitude,longitude,category,iconurl (the last two may be empty).
// Prints the base address to give the app as -Dfoursquare.api once it listens.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FoursquareStub {

	static final double EARTH_RADIUS_METRES = 6371000;
	static final double NEARBY_METRES = 1000;

	static class Venue {
		long id;
		double latitude, longitude;
		String category, iconUrl;
	}

	public static void main(String[] args) throws IOException {
		List<Venue> venues = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
			if (line.isBlank())
				continue;
			String[] fields = line.split(",", -1);
			Venue venue = new Venue();
			venue.id = Long.parseLong(fields[0].trim());
			venue.latitude = Double.parseDouble(fields[1].trim());
			venue.longitude = Double.parseDouble(fields[2].trim());
			venue.category = fields.length > 3 ? fields[3].trim() : "";
			venue.iconUrl = fields.length > 4 ? fields[4].trim() : "";
			venues.add(venue);
		}

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/v1/venues.json", exchange -> answer(exchange, venues));
		server.start();
		System.out.println("http://localhost:" + server.getAddress().getPort() + "/v1/");
	}

	static void answer(HttpExchange exchange, List<Venue> venues) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		double latitude, longitude;
		try {
			latitude = Double.parseDouble(query.get("geolat"));
			longitude = Double.parseDouble(query.get("geolong"));
		} catch (NullPointerException | NumberFormatException e) {
			send(exchange, 400, "{\"error\":\"geolat and geolong must be numbers\"}");
			return;
		}

		Map<Venue, Double> distances = new HashMap<>();
		for (Venue venue : venues) {
			double distance = distance(latitude, longitude, venue.latitude, venue.longitude);
			if (distance <= NEARBY_METRES)
				distances.put(venue, distance);
		}
		List<Venue> nearby = new ArrayList<>(distances.keySet());
		nearby.sort(Comparator.comparingDouble(distances::get));

		StringBuilder json = new StringBuilder("{\"groups\":[{\"type\":\"Nearby\",\"venues\":[");
		for (int i = 0; i < nearby.size(); i++) {
			Venue venue = nearby.get(i);
			json.append(i == 0 ? "" : ",").append("{\"id\":").append(venue.id);
			if (!venue.category.isEmpty()) {
				json.append(",\"primarycategory\":{\"nodename\":").append(quote(venue.category));
				json.append(",\"iconurl\":").append(quote(venue.iconUrl)).append('}');
			}
			json.append('}');
		}
		send(exchange, 200, json.append("]}]}").toString());
	}

	/** Great-circle distance in metres (haversine). */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
	}

	static String quote(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
