// Stand-in for Modrinth's API (v2): an HTTP server on 127.0.0.1 serving the mod jars of a folder. Every answer is
// computed from each jar's fabric.mod.json: the project (slug = mod id, title = name), its versions newest first,
// their required dependencies among the projects served here, and the jar itself as the version's primary file.
// Start: ModrinthStandIn FOLDER PORT; point the mod at it with -Dautoinstaller.modrinth.api=http://127.0.0.1:PORT/v2
package com.modrinth.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Rebuilds the jar list from the folder on every request, so jars can be added or removed while it
 * runs. Unlike Modrinth, ids are hashes of slug and version rather than assigned ones, projects
 * and versions carry only the few fields built below, and files download from this same server
 * under /download instead of Modrinth's CDN.
 */
public class ModrinthStandIn {

    private static final Gson GSON = new Gson();

    private record ModJar(Path path, String slug, String title, String version, Set<String> depends) {
    }

    private final Path folder;
    private final HttpServer server;

    public ModrinthStandIn(Path folder, int port) throws IOException {
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ModrinthStandIn standIn = new ModrinthStandIn(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Modrinth stand-in serving " + standIn.jars().size() + " jars of " + args[0] + " at "
                + standIn.apiUrl());
    }

    /** The address to give the mod as autoinstaller.modrinth.api. */
    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v2";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        List<ModJar> jars = jars();
        Object answer = null;
        if (parts.length == 4 && parts[1].equals("v2") && parts[2].equals("project")) {
            answer = jars.stream().filter(j -> matches(j, parts[3])).findFirst().map(this::project).orElse(null);
        } else if (parts.length == 5 && parts[1].equals("v2") && parts[2].equals("project")
                && parts[4].equals("version")) {
            String query = exchange.getRequestURI().getRawQuery();
            String loaders = query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8);
            // Versions are ordered newest first by their version numbers, using compareVersions;
            // Modrinth orders them by publication date instead.
            List<ModJar> versions = jars.stream().filter(j -> matches(j, parts[3]))
                    .sorted(Comparator.comparing(ModJar::version, ModrinthStandIn::compareVersions).reversed())
                    .toList();
            if (!versions.isEmpty()) {
                JsonArray array = new JsonArray();
                // Only the loaders filter is honoured, by a plain text check for the quoted word
                // fabric anywhere in the decoded query. game_versions and any other filter are
                // ignored, so every jar is offered for whatever game version is asked, which
                // Modrinth would filter.
                if (!loaders.contains("loaders=") || loaders.contains("\"fabric\"")) {
                    versions.forEach(j -> array.add(version(j, jars)));
                }
                answer = array;
            }
        } else if (parts.length == 4 && parts[1].equals("v2") && parts[2].equals("version")) {
            answer = jars.stream().filter(j -> versionId(j).equals(parts[3])).findFirst()
                    .map(j -> version(j, jars)).orElse(null);
        } else if (parts.length == 4 && parts[1].equals("download")) {
            ModJar jar = jars.stream().filter(j -> versionId(j).equals(parts[2])
                    && j.path().getFileName().toString().equals(parts[3])).findFirst().orElse(null);
            if (jar != null) {
                send(exchange, 200, "application/java-archive", Files.readAllBytes(jar.path()));
                return;
            }
        }
        if (answer == null) {
            send(exchange, 404, "application/json",
                    "{\"error\":\"not_found\",\"description\":\"the requested route does not exist\"}"
                            .getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private List<ModJar> jars() throws IOException {
        List<ModJar> jars = new ArrayList<>();
        if (!Files.isDirectory(folder)) {
            return jars;
        }
        try (Stream<Path> files = Files.list(folder)) {
            for (Path path : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                try (ZipFile zip = new ZipFile(path.toFile())) {
                    ZipEntry entry = zip.getEntry("fabric.mod.json");
                    if (entry == null) {
                        continue;
                    }
                    JsonObject mod = JsonParser.parseReader(
                            new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)).getAsJsonObject();
                    String slug = mod.get("id").getAsString();
                    String title = mod.has("name") ? mod.get("name").getAsString() : slug;
                    // Only depends is read, so version() reports just required dependencies on
                    // slugs served here; recommends and suggests never become the optional entries
                    // Modrinth can list.
                    Set<String> depends = mod.has("depends") ? mod.getAsJsonObject("depends").keySet() : Set.of();
                    jars.add(new ModJar(path, slug, title, mod.get("version").getAsString(), depends));
                }
            }
        }
        return jars;
    }

    private static boolean matches(ModJar jar, String idOrSlug) {
        return jar.slug().equals(idOrSlug) || projectId(jar.slug()).equals(idOrSlug);
    }

    private JsonObject project(ModJar jar) {
        JsonObject project = new JsonObject();
        project.addProperty("id", projectId(jar.slug()));
        project.addProperty("slug", jar.slug());
        project.addProperty("title", jar.title());
        project.addProperty("project_type", "mod");
        return project;
    }

    private JsonObject version(ModJar jar, List<ModJar> jars) {
        JsonObject version = new JsonObject();
        version.addProperty("id", versionId(jar));
        version.addProperty("project_id", projectId(jar.slug()));
        version.addProperty("version_number", jar.version());
        JsonArray loaders = new JsonArray();
        loaders.add("fabric");
        version.add("loaders", loaders);
        Set<String> served = jars.stream().map(ModJar::slug).collect(Collectors.toSet());
        JsonArray dependencies = new JsonArray();
        for (String depend : jar.depends()) {
            if (served.contains(depend) && !depend.equals(jar.slug())) {
                JsonObject dependency = new JsonObject();
                dependency.addProperty("project_id", projectId(depend));
                dependency.addProperty("dependency_type", "required");
                dependencies.add(dependency);
            }
        }
        version.add("dependencies", dependencies);
        JsonObject file = new JsonObject();
        String filename = jar.path().getFileName().toString();
        file.addProperty("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/download/"
                + versionId(jar) + "/" + filename);
        file.addProperty("filename", filename);
        file.addProperty("primary", true);
        JsonArray files = new JsonArray();
        files.add(file);
        version.add("files", files);
        return version;
    }

    private static String projectId(String slug) {
        return shortId("project:" + slug);
    }

    private static String versionId(ModJar jar) {
        return shortId("version:" + jar.slug() + ":" + jar.version());
    }

    /** Eight base-62 characters derived from the text, as Modrinth's ids look. */
    private static String shortId(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            String digits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
            BigInteger value = new BigInteger(1, hash);
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                BigInteger[] division = value.divideAndRemainder(BigInteger.valueOf(62));
                id.append(digits.charAt(division[1].intValue()));
                value = division[0];
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Compares version numbers part by part, numerically where both parts are numbers. */
    private static int compareVersions(String a, String b) {
        String[] left = a.split("[.+-]");
        String[] right = b.split("[.+-]");
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            int c = left[i].matches("\\d+") && right[i].matches("\\d+")
                    ? new BigInteger(left[i]).compareTo(new BigInteger(right[i])) : left[i].compareTo(right[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(left.length, right.length);
    }
}
