/*
 * Stand-in for the app's highscore server, which can't be had here. A small HTTP server on a
 * loopback port, JDK only, that keeps posted results in memory and answers each page that
 * HighscoreClient asks for with the totals, ranks and medals it computes from them.
 * Run it on its own with: java stubs/highscore-server/highscore/HighscoreServer.java PORT
 */
package highscore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HighscoreServer {

	/** The four categories: page, list key, score key and the name that medalflag reports. */
	private static final String[][] CATEGORIES = {
			{ "mostgeneratedenergy.jsp", "mostGeneratedEnergy", "totalenergy", "most generated energy" },
			{ "longestcheering.jsp", "durations", "longestduration", "longest cheering" },
			{ "biggestfan.jsp", "biggestFan", "numberofcheers", "biggest fan" },
			{ "mostenergetic.jsp", "mostEnergetic", "energyratio", "most energetic" } };
	private static final String[] MEDALS = { "gold", "silver", "bronze" };

	/** One player's scores, in the order of CATEGORIES */
	private static class Player {
		final long id;
		String country;
		final double[] score = new double[4];

		Player(long id) {
			this.id = id;
		}
	}

	private final HttpServer mServer;
	private final Map<String, Double> mCountryTotals = new HashMap<>();
	private final Map<Long, Player> mPlayers = new LinkedHashMap<>();
	private final Set<String> mReportedMedals = new HashSet<>();

	public HighscoreServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new HighscoreServer(Integer.parseInt(args[0]));
		System.out.println("Highscore server stand-in on http://127.0.0.1:" + args[0] + "/powerofcheering/json/");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String page = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String answer = answer(page, params);
		byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String page, Map<String, String> params) {
		Long me = params.containsKey("facebookid") ? Long.valueOf(params.get("facebookid")) : null;
		switch (page) {
		case "insertresult.jsp":
			return insert(Double.parseDouble(params.get("energy")), Integer.parseInt(params.get("duration")),
					params.get("country"), me);
		case "teaminlead.jsp":
			List<String> teams = new ArrayList<>();
			for (String country : rankedCountries()) {
				teams.add("{\"country\":" + quote(country) + ",\"totalenergy\":" + mCountryTotals.get(country) + "}");
			}
			int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : teams.size();
			return "[" + String.join(",", teams.subList(0, Math.min(limit, teams.size()))) + "]";
		case "mainhighscore.jsp":
			return mainHighscore(me);
		case "myposition.jsp":
			int rank = ranked(0).indexOf(mPlayers.get(me)) + 1;
			int[] counts = medalCounts(me);
			return "{\"myRank\":[" + (rank > 0 ? "{\"rank\":" + rank + "}" : "") + "],\"medals\":["
					+ "{\"medal\":\"gold : " + counts[0] + "\"},{\"medal\":\"silver : " + counts[1] + "\"},"
					+ "{\"medal\":\"bronze : " + counts[2] + "\"}]}";
		case "medalflag.jsp":
			List<String> fresh = new ArrayList<>();
			for (int c = 0; c < 4; c++) {
				int place = ranked(c).indexOf(mPlayers.get(me));
				if (place >= 0 && place < 3 && mReportedMedals.add(me + "/" + c + "/" + place)) {
					fresh.add("{\"categorytype\":" + quote(CATEGORIES[c][3]) + ",\"category\":\"" + MEDALS[place] + "\"}");
				}
			}
			return "{\"result\":[" + String.join(",", fresh) + "]}";
		default:
			for (int c = 0; c < 4; c++) {
				if (CATEGORIES[c][0].equals(page)) {
					return category(c, params);
				}
			}
			return null;
		}
	}

	private String insert(double energy, int duration, String country, Long me) {
		mCountryTotals.merge(country, energy, Double::sum);
		String answer = "{\"countryResult\":{\"countryTotalEnergy\":" + mCountryTotals.get(country)
				+ ",\"countryRank\":" + (rankedCountries().indexOf(country) + 1) + "}";
		if (me == null) {
			return answer + "}";
		}
		Player player = mPlayers.computeIfAbsent(me, Player::new);
		player.country = country;
		player.score[0] += energy;
		player.score[1] = Math.max(player.score[1], duration);
		player.score[2]++;
		if (duration > 0) {
			player.score[3] = Math.max(player.score[3], energy / duration);
		}
		return answer + ",\"myResult\":{\"myTotalEnergy\":" + player.score[0] + "}}";
	}

	private String mainHighscore(Long me) {
		StringBuilder sb = new StringBuilder("{");
		for (int c = 0; c < 4; c++) {
			List<Player> ranked = ranked(c);
			sb.append(quote(new String[] { "mostGeneratedEnergy", "longestCheering", "biggestFan", "mostEnergetic" }[c]))
					.append(ranked.isEmpty() ? ":{}," : ":{\"facebookid\":" + ranked.get(0).id + "},");
		}
		Player player = mPlayers.get(me);
		sb.append("\"myTotalEnergy\":").append(player == null ? "{}" : "{\"totalenergy\":" + player.score[0] + "}");
		List<String> medals = new ArrayList<>();
		int[] counts = medalCounts(me);
		for (int m = 0; m < 3; m++) {
			for (int i = 0; i < counts[m]; i++) {
				medals.add("{\"category\":\"" + MEDALS[m] + "\"}");
			}
		}
		return sb.append(",\"medal\":[").append(String.join(",", medals)).append("]}").toString();
	}

	/** A category's top 50, only the ids in sql when it is given, with medals and my result. */
	private String category(int c, Map<String, String> params) {
		Set<Long> only = null;
		if (params.containsKey("sql")) {
			only = new HashSet<>();
			Matcher m = Pattern.compile("\\d+").matcher(params.get("sql"));
			while (m.find()) {
				only.add(Long.valueOf(m.group()));
			}
		}
		List<Player> listed = new ArrayList<>();
		for (Player p : ranked(c)) {
			if (listed.size() < 50 && (only == null || only.contains(p.id))) {
				listed.add(p);
			}
		}
		List<String> rows = new ArrayList<>();
		List<String> medals = new ArrayList<>();
		for (Player p : listed) {
			rows.add("{\"facebookid\":" + p.id + "," + quote(CATEGORIES[c][2]) + ":" + p.score[c] + ",\"country\":"
					+ quote(p.country) + "}");
			for (String medal : medalStrings(p.id)) {
				medals.add("{\"facebookid\":" + p.id + ",\"medal\":" + quote(medal) + "}");
			}
		}
		StringBuilder sb = new StringBuilder("{").append(quote(CATEGORIES[c][1])).append(":[")
				.append(String.join(",", rows)).append("],\"medals\":[").append(String.join(",", medals)).append("]");
		Long me = params.containsKey("myfacebookid") ? Long.valueOf(params.get("myfacebookid")) : null;
		Player mine = mPlayers.get(me);
		if (mine != null) {
			sb.append(",\"MyResult\":{\"MyPosition\":").append(ranked(c).indexOf(mine) + 1).append(",\"MyScore\":")
					.append(mine.score[c]).append("},\"MyMedals\":[");
			List<String> quoted = new ArrayList<>();
			for (String medal : medalStrings(me)) {
				quoted.add(quote(medal));
			}
			sb.append(String.join(",", quoted)).append("]");
		}
		return sb.append("}").toString();
	}

	/** Players by score in category c, highest first */
	private List<Player> ranked(int c) {
		List<Player> list = new ArrayList<>(mPlayers.values());
		list.sort(Comparator.comparingDouble((Player p) -> -p.score[c]).thenComparingLong(p -> p.id));
		return list;
	}

	private List<String> rankedCountries() {
		List<String> list = new ArrayList<>(mCountryTotals.keySet());
		list.sort(Comparator.comparing((String k) -> -mCountryTotals.get(k)).thenComparing(k -> k));
		return list;
	}

	/** Gold, silver and bronze held: the first three places in each category */
	private int[] medalCounts(Long id) {
		int[] counts = new int[3];
		for (int c = 0; c < 4; c++) {
			int place = ranked(c).indexOf(mPlayers.get(id));
			if (place >= 0 && place < 3) {
				counts[place]++;
			}
		}
		return counts;
	}

	/** "gold : G" and so on, for each kind of medal held */
	private List<String> medalStrings(long id) {
		List<String> list = new ArrayList<>();
		int[] counts = medalCounts(id);
		for (int m = 0; m < 3; m++) {
			if (counts[m] > 0) {
				list.add(MEDALS[m] + " : " + counts[m]);
			}
		}
		return list;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
