package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the breeding server, which can't be had here. It answers
 * GET /resources/Dragons/Breeding?parent1=ID&parent2=ID from the app's data file: the offspring
 * are the dragons every one of whose elements is an element of one parent or the other.
 * Run: java -cp target/classes server.BreedingServer PORT [DATA_FILE]
 */
public class BreedingServer {
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "src/main/res/raw/dragons.txt");
		System.out.println("Breeding server on http://127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, String dataFile) throws IOException {
		// Each dragon's fields: D, id, name, element ids, incubation time.
		final Map<String, String[]> dragons = new LinkedHashMap<String, String[]>();
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f[0].equals("D"))
				dragons.put(f[1], f);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/resources/Dragons/Breeding", exchange -> {
			Set<String> elements = new HashSet<String>();
			for (String param : exchange.getRequestURI().getQuery().split("&")) {
				String[] kv = param.split("=", 2);
				String[] parent = kv[0].matches("parent[12]") ? dragons.get(kv[1]) : null;
				if (parent != null)
					elements.addAll(Arrays.asList(parent[3].split(",")));
			}
			StringBuilder json = new StringBuilder();
			for (String[] d : dragons.values()) {
				if (elements.containsAll(Arrays.asList(d[3].split(","))))
					json.append(json.length() > 0 ? "," : "").append(String.format("{\"id\":%s,\"featured\":false,\"featuredDate\":\"\","
							+ "\"limited\":false,\"expired\":false,\"name\":\"%s\",\"iconUrl\":\"\",\"eggUrl\":\"\","
							+ "\"incubationTime\":%s,\"elementIds\":[%s]}", d[1], d[2], d[4], d[3]));
			}
			byte[] body = ("{\"dragons\":[" + json + "]}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server;
	}
}
