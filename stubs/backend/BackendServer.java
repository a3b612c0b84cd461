/*
 * Backend stand-in: a small working replacement of the DorviRa app's backend REST API, for runs and
 * tests on this machine (JDK only). It keeps users, sessions, follows, purchases, recordings and their
 * files, ratings, plays, comments, password resets, push device registrations and the request lines it
 * was sent (method and URI, as an access log keeps them) in memory, reads its
 * catalogue (genres, artists, songs, tracks, lyrics) from stubs/backend/catalogue.txt (or the system
 * property backend.catalogue), and serves every file it knows, without auth, under /files/.
 * Start alone: java stubs/backend/BackendServer.java [port]   In-process: BackendServer.start(0).url()
 */
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
	static final String API_KEY = "dorvira-android-key", API_USER = "dorvira", API_PASSWORD = "dorvira-secret";
	static final String DEFAULT_AVATAR = "default_large_mob_avatar.png";
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
	static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	static class Genre { int id; String name; }
	static class Artist { int id; String name; }
	static class Song { long id; String name, publishers, writers, cover, preview; Artist artist; int genreId, price, euros, dollars; boolean featured, classic; List<Track> tracks = new ArrayList<>(); }
	static class Track { long id; Song song; String instrument, backing, xml, video; boolean hasXml; List<String[]> lyrics = new ArrayList<>(); }
	static class User { int id, countryId, redemptions = 1; String name, email, password, token, facebookToken, aboutMe = "", location = "", currency = "USD", avatar = DEFAULT_AVATAR; Set<Integer> following = new LinkedHashSet<>(); Set<Long> tracks = new LinkedHashSet<>(); List<String> purchases = new ArrayList<>(); }
	static class Recording { long id; Instant created; Track track; User user; String name, file; boolean video, isolated, isPublic; int plays; Map<String, String> mix = new LinkedHashMap<>(); Map<Integer, Double> ratings = new LinkedHashMap<>(); List<Comment> comments = new ArrayList<>(); }
	static class Comment { int id, abuseReports; String body; Recording recording; User user; Instant created; }
	static class Part { String filename, type; byte[] data; }
	static class Request { String method, key; int status = 200; Headers headers; List<Long> ids = new ArrayList<>(); Map<String, List<String>> params = new LinkedHashMap<>(); Map<String, Part> files = new LinkedHashMap<>(); }
	static class Fail extends RuntimeException { int status; String body; Fail(int status, String body) { super(body, null, false, false); this.status = status; this.body = body; } }

	final Map<Integer, Genre> genres = new LinkedHashMap<>();
	final Map<Integer, Artist> artists = new LinkedHashMap<>();
	final Map<Long, Song> songs = new LinkedHashMap<>();
	final Map<Long, Track> tracks = new LinkedHashMap<>();
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<Long, Recording> recordings = new LinkedHashMap<>();
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	final List<String> passwordResets = new ArrayList<>();
	final List<String> requestLines = new ArrayList<>();
	final Map<String, Integer> devices = new LinkedHashMap<>();
	final List<String[]> openedNotifications = new ArrayList<>();
	int lastUser, lastComment, lastFile;
	long lastRecording;
	HttpServer server;
	ExecutorService executor;

	public static void main(String[] args) {
		System.out.println("DorviRa backend stand-in: " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
	}

	public static BackendServer start(int port) {
		try {
			BackendServer s = new BackendServer();
			s.load(System.getProperty("backend.catalogue", "stubs/backend/catalogue.txt"));
			s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
			s.server.createContext("/api", s::api);
			s.server.createContext("/files/", s::file);
			s.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
			s.server.setExecutor(s.executor);
			s.server.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String url() { return "http://localhost:" + server.getAddress().getPort() + "/api"; }

	public void stop() { server.stop(0); executor.shutdownNow(); }

	public synchronized List<String> passwordResets() { return new ArrayList<>(passwordResets); }

	public synchronized List<String> requestLines() { return new ArrayList<>(requestLines); }

	public synchronized Map<String, Integer> devices() { return new LinkedHashMap<>(devices); }

	public synchronized List<String[]> openedNotifications() { return new ArrayList<>(openedNotifications); }

	// Catalogue

	void load(String path) throws IOException {
		for (String line : Files.readAllLines(Paths.get(path), UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
			switch (f[0]) {
			case "genre": { Genre g = new Genre(); g.id = Integer.parseInt(f[1]); g.name = f[2]; genres.put(g.id, g); break; }
			case "artist": { Artist a = new Artist(); a.id = Integer.parseInt(f[1]); a.name = f[2]; artists.put(a.id, a); break; }
			case "song": {
				Song s = new Song();
				s.id = Long.parseLong(f[1]); s.name = f[2]; s.artist = artists.get(Integer.parseInt(f[3])); s.genreId = Integer.parseInt(f[4]);
				s.price = Integer.parseInt(f[5]); s.euros = Integer.parseInt(f[6]); s.dollars = Integer.parseInt(f[7]);
				s.publishers = f[8].equals("-") ? "" : f[8]; s.writers = f[9].equals("-") ? "" : f[9];
				s.featured = f[10].contains("featured"); s.classic = f[10].contains("classic");
				s.cover = "cover_" + s.id + ".png"; s.preview = "preview_" + s.id + ".wav";
				files.put(s.cover, png(Integer.parseInt(f[11], 16)));
				files.put(s.preview, wav(3, 660));
				songs.put(s.id, s);
				break;
			}
			case "track": {
				Track t = new Track();
				t.id = Long.parseLong(f[1]); t.song = songs.get(Long.parseLong(f[2])); t.instrument = f[3]; t.hasXml = f[4].equals("xml");
				t.backing = "backing_" + t.id + ".wav"; t.xml = "lyrics_" + t.id + ".xml"; t.video = "video_" + t.id + ".mp4";
				t.song.tracks.add(t);
				tracks.put(t.id, t);
				break;
			}
			case "lyric": tracks.get(Long.parseLong(f[1])).lyrics.add(new String[] { f[2], f[3] }); break;
			default: throw new IOException("catalogue: unknown record: " + line);
			}
		}
		for (Track t : tracks.values()) {
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>\n");
			double end = 5;
			for (String[] l : t.lyrics) {
				x.append("  <p begin=\"").append(l[0]).append("\">").append(l[1].replace("&", "&amp;").replace("<", "&lt;")).append("</p>\n");
				String[] mmss = l[0].split(":");
				end = Integer.parseInt(mmss[0]) * 60 + Double.parseDouble(mmss[1]) + 5;
			}
			files.put(t.xml, x.append("</div></body></tt>\n").toString().getBytes(UTF_8));
			files.put(t.backing, wav((int) Math.ceil(end), 440));
			files.put(t.video, ("video stand-in for track " + t.id).getBytes(UTF_8));
		}
		files.put(DEFAULT_AVATAR, png(0x999999));
	}

	static byte[] png(int rgb) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static byte[] wav(int seconds, int hertz) {
		int n = 8000 * seconds;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + n).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes(ISO_8859_1)).putInt(n);
		for (int i = 0; i < n; i++) b.put((byte) (128 + 24 * Math.sin(2 * Math.PI * hertz * i / 8000.0)));
		return b.array();
	}

	// HTTP

	void file(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		byte[] data = files.get(name);
		if (data == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		int from = 0, to = data.length - 1, status = 200;
		Matcher m = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			if (m.group(1).isEmpty()) from = Math.max(0, data.length - Integer.parseInt(m.group(2)));
			else from = Integer.parseInt(m.group(1));
			if (!m.group(1).isEmpty() && !m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				ex.sendResponseHeaders(416, -1);
				ex.close();
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		}
		String type = URLConnection.guessContentTypeFromName(name);
		ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		boolean head = ex.getRequestMethod().equals("HEAD");
		if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1));
		ex.sendResponseHeaders(status, head ? -1 : to - from + 1);
		if (!head) ex.getResponseBody().write(data, from, to - from + 1);
		ex.close();
	}

	void api(HttpExchange ex) throws IOException {
		int status;
		String body;
		try {
			Request q = parse(ex);
			synchronized (this) {
				requestLines.add(q.method + " " + ex.getRequestURI());
				body = json(route(q));
				status = q.status;
			}
		} catch (Fail f) {
			status = f.status;
			body = f.body;
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = json(obj("errors", String.valueOf(e)));
		}
		byte[] b = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	Request parse(HttpExchange ex) throws IOException {
		Request q = new Request();
		q.method = ex.getRequestMethod();
		q.headers = ex.getRequestHeaders();
		form(ex.getRequestURI().getRawQuery(), q.params);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(q.headers.getFirst("Content-Type")).toLowerCase(Locale.ROOT);
		if (type.startsWith("multipart/")) multipart(body, q.headers.getFirst("Content-Type"), q);
		else if (type.startsWith("application/x-www-form-urlencoded")) form(new String(body, ISO_8859_1), q.params);
		StringBuilder key = new StringBuilder(q.method).append(" ");
		for (String s : ex.getRequestURI().getRawPath().substring("/api".length()).split("/")) {
			if (s.isEmpty()) continue;
			if (s.matches("\\d{1,18}")) {
				q.ids.add(Long.parseLong(s));
				key.append("/#");
			} else {
				key.append("/").append(s);
			}
		}
		q.key = key.toString();
		return q;
	}

	static void form(String s, Map<String, List<String>> into) {
		if (s == null) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			add(into, decode(k), decode(v));
		}
	}

	static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') {
				out.write(' ');
			} else if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.writeBytes(String.valueOf(c).getBytes(UTF_8));
			}
		}
		return new String(out.toByteArray(), UTF_8);
	}

	static void add(Map<String, List<String>> into, String k, String v) { into.computeIfAbsent(k, x -> new ArrayList<>()).add(v); }

	static void multipart(byte[] body, String type, Request q) {
		Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
		if (!b.find()) return;
		byte[] first = ("--" + b.group(1)).getBytes(ISO_8859_1), next = ("\r\n--" + b.group(1)).getBytes(ISO_8859_1);
		int pos = indexOf(body, first, 0);
		if (pos < 0) return;
		pos += first.length;
		while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), pos);
			if (headersEnd < 0) return;
			int end = indexOf(body, next, headersEnd + 4);
			if (end < 0) return;
			String headers = new String(body, pos, headersEnd - pos, ISO_8859_1);
			byte[] data = Arrays.copyOfRange(body, headersEnd + 4, end);
			String name = group(headers, "(?i)[; ]name=\"([^\"]*)\""), filename = group(headers, "(?i)filename=\"([^\"]*)\"");
			String contentType = group(headers, "(?i)content-type:\\s*([^\\r\\n]+)");
			if (name != null && filename != null) {
				Part p = new Part();
				p.filename = filename;
				p.type = contentType;
				p.data = data;
				q.files.put(name, p);
			} else if (name != null) {
				String charset = contentType == null ? null : group(contentType, "(?i)charset=\"?([^\";]+)");
				add(q.params, name, new String(data, charset == null ? ISO_8859_1 : Charset.forName(charset)));
			}
			pos = end + next.length;
		}
	}

	static String group(String s, String regex) {
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.find() ? m.group(1).trim() : null;
	}

	static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
			return i;
		}
		return -1;
	}

	// JSON

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		json(o, sb);
		return sb.toString();
	}

	static void json(Object o, StringBuilder sb) {
		if (o == null || o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else if (o instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
				json(e.getKey().toString(), sb);
				sb.append(':');
				json(e.getValue(), sb);
			}
			sb.append('}');
		} else if (o instanceof Iterable) {
			sb.append('[');
			for (Object e : (Iterable<?>) o) {
				if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
				json(e, sb);
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		}
	}

	String fileUrl(String name) { return "http://localhost:" + server.getAddress().getPort() + "/files/" + name; }

	Map<String, Object> userJson(User u, boolean withToken) {
		List<Recording> recs = recordingsOf(u).collect(Collectors.toList());
		Map<String, Object> m = obj("id", u.id, "name", u.name, "email", u.email, "about_me", u.aboutMe, "currency", u.currency, "redemptions", u.redemptions,
				"avatar", fileUrl(u.avatar), "secure_avatar", fileUrl(u.avatar), "location", u.location,
				"followers_count", followers(u).size(), "following_count", u.following.size(),
				"average_rating", average(recs.stream().flatMap(r -> r.ratings.values().stream()).collect(Collectors.toList())),
				"recordings_count", recs.size(), "views_count", recs.stream().mapToInt(r -> r.plays).sum(), "country_id", u.countryId);
		if (withToken) m.put("token", u.token);
		return m;
	}

	Map<String, Object> songJson(Song s) {
		return obj("id", s.id, "name", s.name, "artist", s.artist.name, "artist_id", s.artist.id, "genre_id", s.genreId, "publishers", s.publishers, "writers", s.writers,
				"price", s.price, "price_euros", s.euros, "price_dollars", s.dollars, "cover_url", fileUrl(s.cover), "preview_url", fileUrl(s.preview),
				"recordings_count", s.tracks.stream().mapToLong(t -> publicOf(t).count()).sum(),
				"listens_count", s.tracks.stream().mapToInt(t -> publicOf(t).mapToInt(r -> r.plays).sum()).sum(),
				"featured", s.featured, "instruments", s.tracks.stream().map(this::trackJson).collect(Collectors.toList()));
	}

	Map<String, Object> trackJson(Track t) {
		return obj("id", t.id, "name", t.instrument, "song_id", t.song.id, "instrument", t.instrument, "recordings_count", publicOf(t).count(),
				"listens_count", publicOf(t).mapToInt(r -> r.plays).sum(), "xml", t.hasXml, "encrypted_backing_url", fileUrl(t.backing),
				"encrypted_xml_url", fileUrl(t.xml), "encrypted_video_url", fileUrl(t.video), "unlockable", true);
	}

	Map<String, Object> recordingJson(Recording r) {
		String avatar = fileUrl(r.user.avatar), cover = fileUrl(r.track.song.cover), url = fileUrl(r.file);
		return obj("id", r.id, "created_at", DATE.format(r.created), "track_id", r.track.id, "name", r.name, "notified_user_id", 0,
				"title", r.track.song.name, "artist", r.track.song.artist.name, "user_id", r.user.id, "user_name", r.user.name,
				"user_avatar", avatar, "secure_user_avatar", avatar, "secure_user_avatar_thumb", avatar, "cover_url", cover,
				"rating", average(r.ratings.values()), "rating_count", r.ratings.size(), "play_count", r.plays, "video", r.video,
				"video_still", cover, "secure_video_still", cover, "url", url, "secure_url", url, "isolated", r.isolated,
				"public", r.isPublic, "featured", featured(r), "state", "processed", "youtube_state", "none", "youtube_id", "", "mix", r.mix);
	}

	Map<String, Object> commentJson(Comment c) {
		return obj("id", c.id, "body", c.body, "recording_id", c.recording.id, "user_id", c.user.id, "user_name", c.user.name,
				"user_avatar", fileUrl(c.user.avatar), "user_followers_count", followers(c.user).size(),
				"user_recordings_count", recordingsOf(c.user).count(), "created_at", DATE.format(c.created));
	}

	Map<String, Object> details(List<Song> all) {
		List<Song> top = popularSongs(all.stream()).stream().limit(5).collect(Collectors.toList());
		Stream<Recording> recs = recordings.values().stream().filter(r -> r.isPublic && all.contains(r.track.song));
		return obj("top_songs", songsJson(top.stream()), "recordings", recordingsJson(sorted(recs, "recent", null)), "all_songs", songsJson(all.stream()));
	}

	List<Object> songsJson(Stream<Song> s) { return s.map(this::songJson).collect(Collectors.toList()); }

	List<Object> recordingsJson(List<Recording> l) { return l.stream().map(this::recordingJson).collect(Collectors.toList()); }

	List<Object> usersJson(Stream<User> s) { return s.map(u -> userJson(u, false)).collect(Collectors.toList()); }

	// State queries

	static double average(Collection<Double> values) {
		return Math.round(values.stream().mapToDouble(Double::doubleValue).average().orElse(0) * 10) / 10.0;
	}

	static boolean featured(Recording r) { return r.isPublic && !r.ratings.isEmpty() && average(r.ratings.values()) >= 4; }

	Stream<Recording> recordingsOf(User u) { return recordings.values().stream().filter(r -> r.user == u); }

	Stream<Recording> publicOf(Track t) { return recordings.values().stream().filter(r -> r.isPublic && r.track == t); }

	List<User> followers(User u) { return users.values().stream().filter(f -> f.following.contains(u.id)).collect(Collectors.toList()); }

	List<Recording> sorted(Stream<Recording> s, String filter, String period) {
		Duration within = period == null ? null : switch (period) {
			case "day", "today" -> Duration.ofDays(1);
			case "week" -> Duration.ofDays(7);
			case "month" -> Duration.ofDays(30);
			case "year" -> Duration.ofDays(365);
			default -> null;
		};
		Instant since = within == null ? null : Instant.now().minus(within);
		List<Recording> l = s.filter(r -> since == null || r.created.isAfter(since)).collect(Collectors.toList());
		if ("featured".equals(filter)) l.removeIf(r -> !featured(r));
		Comparator<Recording> newest = Comparator.comparingLong(r -> -r.id);
		if ("popular".equals(filter) || "top".equals(filter)) l.sort(Comparator.comparingInt((Recording r) -> -r.plays).thenComparing(newest));
		else if ("rated".equals(filter) || "top_rated".equals(filter) || "featured".equals(filter)) l.sort(Comparator.comparingDouble((Recording r) -> -average(r.ratings.values())).thenComparing(newest));
		else l.sort(newest);
		return l;
	}

	// Popularity of songs: plays of their public recordings, then their number.
	List<Song> popularSongs(Stream<Song> s) {
		return s.sorted(Comparator.comparingLong((Song x) -> -x.tracks.stream().mapToLong(t -> publicOf(t).mapToInt(r -> r.plays).sum()).sum())
				.thenComparingLong(x -> -x.tracks.stream().mapToLong(t -> publicOf(t).count()).sum()).thenComparingLong(x -> x.id)).collect(Collectors.toList());
	}

	static <T> List<T> page(Request q, List<T> l) {
		int page = (int) number(p(q, "page"), 0), per = (int) number(p(q, "per_page"), 0);
		if (page < 1 || per < 1) return l;
		return l.subList(Math.min(l.size(), (page - 1) * per), Math.min(l.size(), page * per));
	}

	static String p(Request q, String k) {
		List<String> l = q.params.get(k);
		return l == null ? null : l.get(0);
	}

	static long number(String s, long otherwise) {
		try {
			return s == null ? otherwise : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			throw fail(422, "Not a number: " + s);
		}
	}

	static Fail fail(int status, String message) { return new Fail(status, json(obj("errors", message))); }

	static Fail invalid(String field, String message) { return new Fail(422, json(obj(field, List.of(message)))); }

	<T> T found(T o, String what) {
		if (o == null) throw fail(404, what + " not found");
		return o;
	}

	static User signedIn(User me) {
		if (me == null) throw fail(403, "Please sign in");
		return me;
	}

	static User self(User me, long id) {
		if (signedIn(me).id != id) throw fail(403, "Not allowed for this user");
		return me;
	}

	User byEmail(String email) {
		return email == null ? null : users.values().stream().filter(u -> u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
	}

	static String extension(String filename, String otherwise) {
		String ext = filename == null || filename.lastIndexOf('.') < 0 ? "" : filename.substring(filename.lastIndexOf('.') + 1);
		return ext.matches("[A-Za-z0-9]{1,5}") ? ext.toLowerCase(Locale.ROOT) : otherwise;
	}

	static boolean truth(String s) { return "1".equals(s) || "true".equalsIgnoreCase(s); }

	User newUser(String name, String email, String password, String countryCode) {
		User u = new User();
		u.id = ++lastUser;
		u.name = name;
		u.email = email;
		u.password = password;
		String cc = countryCode == null ? "" : countryCode.trim().toUpperCase(Locale.ROOT);
		u.countryId = Arrays.asList(Locale.getISOCountries()).indexOf(cc) + 1;
		if (u.countryId > 0) {
			u.location = new Locale("", cc).getDisplayCountry(Locale.ENGLISH);
			Currency c = Currency.getInstance(new Locale("", cc));
			if (c != null) u.currency = c.getCurrencyCode();
		}
		users.put(u.id, u);
		return u;
	}

	// Routes

	void checkClient(Request q) {
		String user = q.headers.getFirst("http-user"), password = q.headers.getFirst("http-password"), basic = q.headers.getFirst("Authorization");
		if ((user != null || password != null) && !(API_USER.equals(user) && API_PASSWORD.equals(password))) throw fail(401, "Wrong API credentials");
		if (basic != null && !basic.trim().equals("Basic " + Base64.getEncoder().encodeToString((API_USER + ":" + API_PASSWORD).getBytes(UTF_8)))) throw fail(401, "Wrong API credentials");
		String key = p(q, "api_key");
		boolean push = q.key.equals("POST /devices") || q.key.equals("POST /notifications/opened");
		if (key == null ? !push : !API_KEY.equals(key)) throw fail(401, "Wrong API key");
	}

	Object route(Request q) {
		checkClient(q);
		String token = p(q, "user_token");
		User me = token == null ? null : users.values().stream().filter(u -> token.equals(u.token)).findFirst().orElse(null);
		long id = q.ids.isEmpty() ? 0 : q.ids.get(0);
		switch (q.key) {
		case "POST /sessions": {
			String facebook = p(q, "session[facebook_token]");
			User u;
			if (facebook != null) {
				if (facebook.isEmpty()) throw fail(401, "Invalid Facebook token");
				u = users.values().stream().filter(x -> facebook.equals(x.facebookToken)).findFirst().orElse(null);
				if (u == null) {
					u = newUser("Facebook user " + (lastUser + 1), "facebook" + (lastUser + 1) + "@facebook.example", UUID.randomUUID().toString(), null);
					u.facebookToken = facebook;
				}
			} else {
				u = byEmail(p(q, "session[email]"));
				if (u == null || !u.password.equals(p(q, "session[password]"))) throw fail(401, "Invalid email or password");
			}
			if (u.token == null) u.token = UUID.randomUUID().toString().replace("-", "");
			q.status = 201;
			return userJson(u, true);
		}
		case "DELETE /sessions/#":
			self(me, id).token = null;
			return obj();
		case "POST /users": {
			String name = p(q, "user[name]"), email = p(q, "user[email]"), password = p(q, "user[password]");
			if (name == null || name.trim().isEmpty()) throw fail(422, "Name can't be blank");
			if (email == null || !email.contains("@")) throw invalid("email", "is invalid");
			if (byEmail(email) != null) throw invalid("email", "has already been taken");
			if (password == null || password.isEmpty()) throw invalid("password", "can't be blank");
			User u = newUser(name.trim(), email.trim(), password, p(q, "country_code"));
			u.token = UUID.randomUUID().toString().replace("-", "");
			q.status = 201;
			return userJson(u, true);
		}
		case "GET /users/#":
			return userJson(found(users.get((int) id), "User"), false);
		case "PUT /users/#": {
			User u = self(me, id);
			String name = p(q, "user[name]"), email = p(q, "user[email]"), password = p(q, "user[password]"), about = p(q, "user[about_me]");
			if (name != null && name.trim().isEmpty()) throw fail(422, "Name can't be blank");
			if (email != null && !email.contains("@")) throw invalid("email", "is invalid");
			if (email != null && byEmail(email) != null && byEmail(email) != u) throw invalid("email", "has already been taken");
			if (name != null) u.name = name.trim();
			if (email != null) u.email = email.trim();
			if (password != null && !password.isEmpty()) u.password = password;
			if (about != null) u.aboutMe = about;
			return userJson(u, true);
		}
		case "DELETE /users/#": {
			User u = self(me, id);
			users.remove(u.id);
			recordings.values().removeIf(r -> r.user == u);
			recordings.values().forEach(r -> r.comments.removeIf(c -> c.user == u));
			users.values().forEach(x -> x.following.remove(u.id));
			devices.values().removeIf(x -> x == u.id);
			return obj();
		}
		case "POST /users/#/images": {
			User u = self(me, id);
			Part avatar = q.files.get("user[avatar]");
			if (avatar == null || avatar.data.length == 0) throw fail(422, "No avatar image");
			u.avatar = "avatar_" + u.id + "_" + (++lastFile) + "." + extension(avatar.filename, "png");
			files.put(u.avatar, avatar.data);
			return userJson(u, true);
		}
		case "POST /password_resets": {
			String email = p(q, "password_reset[email]");
			found(byEmail(email), "Account for " + email);
			passwordResets.add(email.trim());
			q.status = 201;
			return obj();
		}
		case "GET /users/#/followers":
			return page(q, usersJson(followers(found(users.get((int) id), "User")).stream()));
		case "GET /users/#/following":
			return page(q, usersJson(found(users.get((int) id), "User").following.stream().map(users::get)));
		case "POST /users/#/followers": {
			User target = found(users.get((int) id), "User"), u = signedIn(me);
			if (target == u) throw fail(422, "You can't follow yourself");
			u.following.add(target.id);
			q.status = 201;
			return userJson(target, false);
		}
		case "DELETE /users/#/followers/#": {
			User target = found(users.get((int) id), "User");
			self(me, q.ids.get(1)).following.remove(target.id);
			return userJson(target, false);
		}
		case "GET /users/#/recordings": {
			User u = found(users.get((int) id), "User");
			return page(q, recordingsJson(sorted(recordingsOf(u).filter(r -> r.isPublic || u == me), p(q, "filter"), p(q, "period"))));
		}
		case "GET /users/#/tracks":
			return found(users.get((int) id), "User").tracks.stream().map(t -> trackJson(tracks.get(t))).collect(Collectors.toList());
		case "GET /songs": {
			String only = p(q, "only");
			if (only == null) return songsJson(songs.values().stream());
			return songsJson(Arrays.stream(only.split(",")).map(String::trim).filter(s -> s.matches("\\d{1,18}")).map(s -> songs.get(Long.parseLong(s))).filter(s -> s != null));
		}
		case "GET /songs/recommended":
			return songsJson(songs.values().stream().filter(s -> s.featured && (me == null || !s.tracks.stream().allMatch(t -> me.tracks.contains(t.id)))));
		case "GET /songs/classics":
			return songsJson(songs.values().stream().filter(s -> s.classic));
		case "GET /songs/popular": {
			long genre = number(p(q, "genre_id"), 0);
			return songsJson(popularSongs(songs.values().stream().filter(s -> genre == 0 || s.genreId == genre)).stream());
		}
		case "GET /songs/#/similar": {
			Song song = found(songs.get(id), "Song");
			return songsJson(popularSongs(songs.values().stream().filter(s -> s != song && s.genreId == song.genreId)).stream());
		}
		case "GET /tracks/#":
			return trackJson(found(tracks.get(id), "Track"));
		case "POST /purchases": {
			User u = signedIn(me);
			List<Long> ids = new ArrayList<>();
			for (String s : q.params.getOrDefault("purchase[tracks][]", List.of())) ids.add(found(tracks.get(number(s, 0)), "Track").id);
			if (ids.isEmpty()) throw fail(422, "No track to purchase");
			List<Long> buy = ids.stream().filter(t -> !u.tracks.contains(t)).distinct().collect(Collectors.toList());
			String receipt = p(q, "purchase[google_play_receipt]");
			boolean paid = receipt != null && !receipt.trim().isEmpty();
			if (!paid && u.redemptions < buy.size()) throw fail(402, "No free track left: buy this track in the store");
			if (!paid) u.redemptions -= buy.size();
			for (long t : buy) {
				u.tracks.add(t);
				u.purchases.add(t + (paid ? " google_play " + receipt + " " + p(q, "purchase[data]") : " redemption"));
			}
			q.status = 201;
			return obj("tracks", ids);
		}
		case "POST /recordings": {
			User u = signedIn(me);
			Track t = found(tracks.get(number(p(q, "track_id"), 0)), "Track");
			Part data = q.files.get("data");
			if (data == null || data.data.length == 0) throw fail(422, "No recording file");
			Recording r = new Recording();
			r.id = ++lastRecording;
			r.created = Instant.now();
			r.track = t;
			r.user = u;
			r.name = p(q, "title") != null ? p(q, "title") : t.song.name + " as by " + u.name;
			String ext = extension(data.filename, "aac");
			r.video = ext.equals("mp4") || String.valueOf(data.type).startsWith("video/");
			r.file = "recording_" + r.id + "." + ext;
			r.isPublic = !truth(p(q, "private"));
			r.isolated = truth(p(q, "isolated"));
			for (String k : List.of("backing_level", "vocal_level", "headset_plugged_in", "loopback", "hash")) if (p(q, k) != null) r.mix.put(k, p(q, k));
			files.put(r.file, data.data);
			recordings.put(r.id, r);
			return recordingJson(r);
		}
		case "GET /recordings": {
			long genre = number(p(q, "genre_id"), 0);
			return recordingsJson(sorted(recordings.values().stream().filter(r -> r.isPublic && (genre == 0 || r.track.song.genreId == genre)), p(q, "filter"), p(q, "period")));
		}
		case "GET /recordings/recommended":
			return recordingsJson(sorted(recordings.values().stream().filter(r -> r.isPublic && r.user != me && (featured(r) || me != null && me.following.contains(r.user.id))), "rated", null));
		case "GET /recordings/#":
			return recordingJson(found(recordings.get(id), "Recording"));
		case "PUT /recordings/#": {
			Recording r = found(recordings.get(id), "Recording");
			if (signedIn(me) != r.user) throw fail(403, "Not your recording");
			if (p(q, "recording[public]") != null) r.isPublic = truth(p(q, "recording[public]"));
			return recordingJson(r);
		}
		case "POST /recordings/#/ratings": {
			Recording r = found(recordings.get(id), "Recording");
			User u = signedIn(me);
			double rating;
			try {
				rating = Double.parseDouble(String.valueOf(p(q, "rating")));
			} catch (NumberFormatException e) {
				throw fail(422, "Rating must be a number");
			}
			if (rating < 0 || rating > 5) throw fail(422, "Rating must be between 0 and 5");
			r.ratings.put(u.id, rating);
			q.status = 201;
			return recordingJson(r);
		}
		case "POST /recordings/#/plays": {
			Recording r = found(recordings.get(id), "Recording");
			r.plays++;
			q.status = 201;
			return recordingJson(r);
		}
		case "GET /recordings/#/comments":
			return found(recordings.get(id), "Recording").comments.stream().map(this::commentJson).collect(Collectors.toList());
		case "POST /recordings/#/comments": {
			Recording r = found(recordings.get(id), "Recording");
			User u = signedIn(me);
			String body = p(q, "comment[body]");
			if (body == null || body.trim().isEmpty()) throw fail(422, "Comment can't be blank");
			Comment c = new Comment();
			c.id = ++lastComment;
			c.body = body;
			c.recording = r;
			c.user = u;
			c.created = Instant.now();
			r.comments.add(c);
			q.status = 201;
			return commentJson(c);
		}
		case "DELETE /recordings/#/comments/#": {
			Recording r = found(recordings.get(id), "Recording");
			Comment c = found(r.comments.stream().filter(x -> x.id == q.ids.get(1)).findFirst().orElse(null), "Comment");
			if (signedIn(me) != c.user && me != r.user) throw fail(403, "Not your comment");
			r.comments.remove(c);
			return obj();
		}
		case "POST /recordings/#/comments/#/abuse_reports": {
			Recording r = found(recordings.get(id), "Recording");
			found(r.comments.stream().filter(x -> x.id == q.ids.get(1)).findFirst().orElse(null), "Comment").abuseReports++;
			q.status = 201;
			return obj();
		}
		case "GET /genres":
			return genres.values().stream().map(g -> obj("id", g.id, "name", g.name)).collect(Collectors.toList());
		case "GET /genres/#": {
			Genre g = found(genres.get((int) id), "Genre");
			return details(songs.values().stream().filter(s -> s.genreId == g.id).collect(Collectors.toList()));
		}
		case "GET /artists":
			return artists.values().stream().map(a -> obj("id", a.id, "name", a.name)).collect(Collectors.toList());
		case "GET /artists/#": {
			Artist a = found(artists.get((int) id), "Artist");
			return details(songs.values().stream().filter(s -> s.artist == a).collect(Collectors.toList()));
		}
		case "GET /artists/#/songs": {
			Artist a = found(artists.get((int) id), "Artist");
			return songsJson(songs.values().stream().filter(s -> s.artist == a));
		}
		case "GET /search": {
			String query = p(q, "query") == null ? "" : p(q, "query").trim().toLowerCase(Locale.ROOT);
			long genre = number(p(q, "genre_id"), 0);
			return obj("songs", songsJson(songs.values().stream().filter(s -> (genre == 0 || s.genreId == genre)
					&& (s.name.toLowerCase(Locale.ROOT).contains(query) || s.artist.name.toLowerCase(Locale.ROOT).contains(query)))));
		}
		case "POST /devices": {
			String registration = p(q, "registration_id");
			if (registration == null || registration.isEmpty()) throw fail(422, "registration_id is missing");
			devices.put(registration, me == null ? devices.getOrDefault(registration, 0) : me.id);
			q.status = 201;
			return obj("registration_id", registration, "user_id", devices.get(registration));
		}
		case "POST /notifications/opened": {
			if (p(q, "campaign_id") == null || p(q, "registration_id") == null) throw fail(422, "campaign_id and registration_id are needed");
			openedNotifications.add(new String[] { p(q, "campaign_id"), p(q, "registration_id") });
			return obj();
		}
		default:
			throw fail(404, "No such resource: " + q.key);
		}
	}
}
