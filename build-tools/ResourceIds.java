import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step: compiles res/ with aapt so that every resource keeps the id the committed R.java gives it.
 * Copies res/ to OUT/res, adds values/zz_pinned_ids.xml (an <item type="id"> for each @+id and a
 * <public> pin for each defined resource that R.java names), runs aapt into OUT/resources.ap_ and writes
 * the com/android/tools/test_config.properties Robolectric reads into TEST_CLASSES.
 * Usage: java build-tools/ResourceIds.java OUT TEST_CLASSES
 */
public class ResourceIds {
	private static final Pattern TYPE = Pattern.compile("public static final class (\\w+) \\{");
	private static final Pattern ENTRY = Pattern.compile("public static final int (\\w+) = (0x[0-9a-fA-F]+);");
	private static final Pattern VALUE = Pattern.compile("<(string|color|dimen|style|plurals|attr|bool|integer|item)\\b([^>]*?)\\bname=\"([^\"]+)\"([^>]*)>?");
	private static final Pattern ITEM_TYPE = Pattern.compile("type=\"(\\w+)\"");
	private static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");

	public static void main(String[] args) throws Exception {
		Path out = Paths.get(args[0]).toAbsolutePath();
		Path testClasses = Paths.get(args[1]).toAbsolutePath();
		Map<String, String> pinned = new TreeMap<String, String>();
		String type = null;
		for (String line : Files.readAllLines(Paths.get("src/main/java/com/dorvira/android/R.java"))) {
			Matcher t = TYPE.matcher(line);
			if (t.find()) {
				type = t.group(1);
			}
			Matcher e = ENTRY.matcher(line);
			if (e.find() && !"styleable".equals(type)) {
				pinned.put(type + "/" + e.group(1), e.group(2));
			}
		}
		Path res = out.resolve("res");
		deleteTree(res);
		TreeSet<String> defined = new TreeSet<String>();
		TreeSet<String> newIds = new TreeSet<String>();
		List<Path> files = new ArrayList<Path>();
		try (Stream<Path> walk = Files.walk(Paths.get("res"))) {
			walk.filter(Files::isRegularFile).forEach(files::add);
		}
		for (Path file : files) {
			Path copy = res.resolve(Paths.get("res").relativize(file).toString());
			Files.createDirectories(copy.getParent());
			Files.copy(file, copy);
			String dir = file.getParent().getFileName().toString().split("-")[0];
			String name = file.getFileName().toString();
			if (!dir.equals("values")) {
				defined.add(dir + "/" + name.split("\\.")[0]);
			}
			if (!name.endsWith(".xml")) {
				continue;
			}
			String text = new String(Files.readAllBytes(file), "UTF-8");
			Matcher v = VALUE.matcher(dir.equals("values") ? text : "");
			while (v.find()) {
				String kind = v.group(1);
				if (kind.equals("item")) {
					Matcher it = ITEM_TYPE.matcher(v.group(2) + v.group(4));
					if (!it.find()) {
						continue;
					}
					kind = it.group(1);
				}
				defined.add(kind + "/" + v.group(3));
			}
			Matcher n = NEW_ID.matcher(text);
			while (n.find()) {
				newIds.add(n.group(1));
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (String id : newIds) {
			if (defined.add("id/" + id)) {
				xml.append("\t<item type=\"id\" name=\"").append(id).append("\"/>\n");
			}
		}
		for (String key : defined) {
			String id = pinned.get(key);
			if (id == null) {
				System.err.println("ResourceIds: " + key + " is not in R.java; aapt numbers it itself");
				continue;
			}
			String[] parts = key.split("/");
			xml.append("\t<public type=\"").append(parts[0]).append("\" name=\"").append(parts[1])
					.append("\" id=\"").append(id).append("\"/>\n");
		}
		Files.createDirectories(res.resolve("values"));
		Files.write(res.resolve("values/zz_pinned_ids.xml"), xml.append("</resources>\n").toString().getBytes("UTF-8"));
		Path assets = Paths.get("assets").toAbsolutePath();
		if (!Files.isDirectory(assets)) {
			assets = Files.createDirectories(out.resolve("assets"));
		}
		Path apk = out.resolve("resources.ap_");
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-S", res.toString(),
				"-A", assets.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
				"-F", apk.toString()).inheritIO().start();
		if (aapt.waitFor() != 0) {
			throw new IllegalStateException("aapt failed");
		}
		Path config = testClasses.resolve("com/android/tools/test_config.properties");
		Files.createDirectories(config.getParent());
		Files.write(config, ("android_merged_manifest=" + Paths.get("AndroidManifest.xml").toAbsolutePath()
				+ "\nandroid_resource_apk=" + apk + "\nandroid_merged_assets=" + assets
				+ "\nandroid_custom_package=com.dorvira.android\n").getBytes("UTF-8"));
	}

	private static void deleteTree(Path dir) throws IOException {
		if (!Files.exists(dir)) {
			return;
		}
		try (Stream<Path> walk = Files.walk(dir)) {
			for (Object p : walk.sorted((a, b) -> b.compareTo(a)).toArray()) {
				Files.delete((Path) p);
			}
		}
	}
}
