/*
 * Turns a user-entered mod reference into a ModInfo that describes what to download, or returns
 * null when it cannot. parse tests the trimmed input against a fixed order of patterns: Modrinth
 * version links, Modrinth project version links, plain Modrinth mod links, CurseForge links,
 * direct .jar URLs, then a bare slug. It hands the first match to a resolver. The Modrinth
 * resolvers query the v2 API through modrinthApiGet or modrinthApiGetArray, choose a file with
 * findPrimaryFile and collect required dependency project IDs with extractDependencyIds.
 * resolveModrinthById is the public way to turn those IDs into DEPENDENCY entries. All members are
 * static, and the methods share only the logger, the Gson instance and the API base URL.
 */
package com.elneren.autoinstaller.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state, so any method can be called from any point without setup.
 */
public class ModLinkParser {
    private static final Logger LOGGER = LoggerFactory.getLogger("AutoInstaller");
    private static final Gson GSON = new Gson();
    
    // Link patterns
    private static final Pattern MODRINTH_URL_PATTERN = Pattern.compile(
            "(?:https?://)?(?:www\\.)?modrinth\\.com/mod/([a-zA-Z0-9_-]+)(?:/.*)?");
    /**
     * Captures the slug and the version segment. The version segment also allows dots, so a value
     * such as "mc1.21.1-0.6.0" matches.
     */
    private static final Pattern MODRINTH_VERSION_URL_PATTERN = Pattern.compile(
            "(?:https?://)?(?:www\\.)?modrinth\\.com/mod/([a-zA-Z0-9_-]+)/version/([a-zA-Z0-9._-]+)(?:/.*)?");
    /**
     * Same shape as the version pattern, but the first group comes from a "/project/" path instead
     * of "/mod/".
     */
    private static final Pattern MODRINTH_PROJECT_VERSION_PATTERN = Pattern.compile(
            "(?:https?://)?(?:www\\.)?modrinth\\.com/project/([a-zA-Z0-9_-]+)/version/([a-zA-Z0-9._-]+)(?:/.*)?");
    /**
     * Accepts only a bare identifier with no slash or dot, so any text that looks like a URL never
     * reaches this pattern.
     */
    private static final Pattern MODRINTH_SLUG_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");
    
    private static final Pattern CURSEFORGE_URL_PATTERN = Pattern.compile(
            "(?:https?://)?(?:www\\.)?curseforge\\.com/minecraft/mc-mods/([a-zA-Z0-9_-]+)(?:/.*)?");
    
    private static final Pattern DIRECT_JAR_PATTERN = Pattern.compile(
            "(?:https?://).*\\.jar(?:\\?.*)?$", Pattern.CASE_INSENSITIVE);
    
    /**
     * Read once when the class loads and can be overridden with the autoinstaller.modrinth.api
     * system property. Endpoints are appended with a leading slash, so a base with no trailing
     * slash keeps the paths single-slashed.
     */
    private static final String MODRINTH_API = System.getProperty("autoinstaller.modrinth.api", "https://api.modrinth.com/v2");
    private static final String LOADER = "fabric";
    
    /**
     * Returns null for null or blank input and for input that no pattern accepts. Otherwise it
     * returns whatever the chosen resolver returns, which can also be null.
     */
    public static ModInfo parse(String input, ModInfo.ModCategory category) {
        if (input == null || input.trim().isEmpty()) {
            return null;
        }
        
        input = input.trim();
        
        // Try Modrinth version URL first (e.g., modrinth.com/mod/sodium/version/mc1.21.1-0.6.0)
        Matcher versionUrlMatcher = MODRINTH_VERSION_URL_PATTERN.matcher(input);
        // The version checks must run before MODRINTH_URL_PATTERN, because that pattern's trailing
        // "(?:/.*)?" would also accept a version link and drop the version. For example,
        // "modrinth.com/mod/sodium/version/mc1.21.1-0.6.0" gives slug "sodium" and versionId
        // "mc1.21.1-0.6.0".
        if (versionUrlMatcher.matches()) {
            String slug = versionUrlMatcher.group(1);
            String versionId = versionUrlMatcher.group(2);
            LOGGER.info("Detected Modrinth version URL: slug={}, versionId={}", slug, versionId);
            return resolveModrinthVersion(slug, versionId, input, category);
        }
        
        // Try Modrinth project version URL (e.g., modrinth.com/project/XXXX/version/YYYY)
        Matcher projectVersionMatcher = MODRINTH_PROJECT_VERSION_PATTERN.matcher(input);
        if (projectVersionMatcher.matches()) {
            String projectId = projectVersionMatcher.group(1);
            String versionId = projectVersionMatcher.group(2);
            LOGGER.info("PARSED PROJECT VERSION URL: raw={}, projectId={}, versionId={}", input, projectId, versionId);
            // The result is logged only when it is non-null, so a failed resolution leaves just
            // the resolver's own error line.
            ModInfo result = resolveModrinthVersionById(projectId, versionId, input, category);
            if (result != null) {
                LOGGER.info("RESULT: name={}, version={}, downloadUrl={}", result.getName(), result.getVersion(), result.getDownloadUrl());
            }
            return result;
        }
        
        // Try Modrinth regular URL
        Matcher modrinthMatcher = MODRINTH_URL_PATTERN.matcher(input);
        if (modrinthMatcher.matches()) {
            String slug = modrinthMatcher.group(1);
            return resolveModrinth(slug, input, category);
        }
        
        // Try CurseForge URL
        Matcher curseforgeMatcher = CURSEFORGE_URL_PATTERN.matcher(input);
        if (curseforgeMatcher.matches()) {
            String slug = curseforgeMatcher.group(1);
            return resolveCurseForge(slug, input, category);
        }
        
        // Try direct JAR URL
        if (DIRECT_JAR_PATTERN.matcher(input).matches()) {
            return resolveDirectUrl(input, category);
        }
        
        // Try as Modrinth slug
        if (MODRINTH_SLUG_PATTERN.matcher(input).matches()) {
            // A bare slug such as "sodium" reaches this call with a null originalUrl, so the
            // resolver builds the canonical modrinth.com/mod link itself.
            return resolveModrinth(input, null, category);
        }
        
        LOGGER.warn("Could not parse mod link: {}", input);
        return null;
    }
    
    /**
     * Resolve a specific Modrinth version by version ID
     */
    private static ModInfo resolveModrinthVersion(String slug, String versionId, String originalUrl, ModInfo.ModCategory category) {
        // Makes two API calls, version then project. A missing JSON field makes Gson's get return
        // null, and the following getAsString then throws, so the catch below turns any malformed
        // response into null.
        try {
            // Get the specific version
            JsonObject version = modrinthApiGet("/version/" + versionId);
            if (version == null) {
                LOGGER.error("Modrinth version not found: {}", versionId);
                return null;
            }
            
            String versionNumber = version.get("version_number").getAsString();
            // The project is looked up by the ID stored in the version, not by the slug from the
            // URL.
            String projectId = version.get("project_id").getAsString();
            
            // Get project details for name
            JsonObject project = modrinthApiGet("/project/" + projectId);
            // A failed project lookup is tolerated here and only costs the display name, which
            // falls back to the URL slug. The by-ID variant below returns null in that case
            // instead.
            String name = project != null && project.has("title") ? project.get("title").getAsString() : slug;
            
            // Extract dependencies
            List<String> dependencyIds = extractDependencyIds(version);
            
            // Get the file
            JsonArray files = version.getAsJsonArray("files");
            JsonObject file = findPrimaryFile(files);
            if (file == null) {
                LOGGER.error("No download file for version {}", versionId);
                return null;
            }
            
            String downloadUrl = file.get("url").getAsString();
            String filename = file.get("filename").getAsString();
            
            LOGGER.info("Resolved version {}: {} {} (download: {})", versionId, name, versionNumber, downloadUrl);
            
            // The id is the slug as written in the URL, not a value read back from the API.
            return ModInfo.builder()
                    .id(slug)
                    .name(name)
                    .url(originalUrl != null ? originalUrl : "https://modrinth.com/mod/" + slug)
                    .downloadUrl(downloadUrl)
                    .filename(filename)
                    .version(versionNumber)
                    .source(ModInfo.ModSource.MODRINTH)
                    .category(category)
                    .dependencyIds(dependencyIds)
                    .build();
                    
        } catch (Exception e) {
            LOGGER.error("Error resolving Modrinth version {}: {}", versionId, e.getMessage());
            return null;
        }
    }
    
    /**
     * Resolve a specific Modrinth version by project ID and version ID
     */
    private static ModInfo resolveModrinthVersionById(String projectId, String versionId, String originalUrl, ModInfo.ModCategory category) {
        // Resolves the version by its ID alone. The title, the slug used as id, and the mod-type
        // check all come from the project named in the version's project_id field.
        try {
            // Get the specific version
            JsonObject version = modrinthApiGet("/version/" + versionId);
            if (version == null) {
                LOGGER.error("Modrinth version not found: {}", versionId);
                return null;
            }
            
            String versionNumber = version.get("version_number").getAsString();
            String actualProjectId = version.get("project_id").getAsString();
            
            // Get project details for name and slug
            JsonObject project = modrinthApiGet("/project/" + actualProjectId);
            if (project == null) {
                LOGGER.error("Modrinth project not found: {}", actualProjectId);
                return null;
            }
            
            // Both title and slug are required here. If either is absent, the call throws and the
            // method returns null through the catch block.
            String name = project.get("title").getAsString();
            String slug = project.get("slug").getAsString();
            
            // Check if it's a mod
            String projectType = project.has("project_type") ? project.get("project_type").getAsString() : "mod";
            // A project without a project_type is treated as a mod. Any other type makes this
            // entry resolve to null rather than produce a download.
            if (!projectType.equals("mod")) {
                LOGGER.debug("Skipping non-mod: {} (type: {})", name, projectType);
                return null;
            }
            
            // Extract dependencies
            List<String> dependencyIds = extractDependencyIds(version);
            
            // Get the file
            JsonArray files = version.getAsJsonArray("files");
            JsonObject file = findPrimaryFile(files);
            if (file == null) {
                LOGGER.error("No download file for version {}", versionId);
                return null;
            }
            
            String downloadUrl = file.get("url").getAsString();
            String filename = file.get("filename").getAsString();
            
            LOGGER.info("Resolved version {}: {} {} (download: {})", versionId, name, versionNumber, downloadUrl);
            
            return ModInfo.builder()
                    .id(slug)
                    .name(name)
                    .url(originalUrl != null ? originalUrl : "https://modrinth.com/mod/" + slug)
                    .downloadUrl(downloadUrl)
                    .filename(filename)
                    .version(versionNumber)
                    .source(ModInfo.ModSource.MODRINTH)
                    .category(category)
                    .dependencyIds(dependencyIds)
                    .build();
                    
        } catch (Exception e) {
            LOGGER.error("Error resolving Modrinth version {}: {}", versionId, e.getMessage());
            return null;
        }
    }
    
    /**
     * Resolve a Modrinth mod dependency by project ID
     */
    public static ModInfo resolveModrinthById(String projectId, String parentModName) {
        // Used for IDs produced by extractDependencyIds. The result always has category DEPENDENCY
        // and records parentModName in dependencyOf. Failures are logged only at debug level and
        // return null.
        try {
            LOGGER.info("Fetching project info for dependency: {}", projectId);
            
            // Get project details
            JsonObject project = modrinthApiGet("/project/" + projectId);
            if (project == null) {
                LOGGER.warn("Could not resolve dependency (API returned null): {}", projectId);
                return null;
            }
            
            String slug = project.get("slug").getAsString();
            String name = project.get("title").getAsString();
            
            LOGGER.info("Found project: {} ({})", name, slug);
            
            // Check if it's a mod
            String projectType = project.has("project_type") ? project.get("project_type").getAsString() : "mod";
            if (!projectType.equals("mod")) {
                LOGGER.info("Skipping non-mod dependency: {} (type: {})", name, projectType);
                return null;
            }
            
            // Get Fabric version
            String versionUrl = "/project/" + projectId + "/version?loaders=%5B%22" + LOADER + "%22%5D";
            LOGGER.info("Looking for {} Fabric version", slug);
            
            JsonArray versions = modrinthApiGetArray(versionUrl);
            if (versions == null || versions.isEmpty()) {
                LOGGER.warn("No Fabric version found for dependency {}", slug);
                return null;
            }
            
            // The first element of the returned array is taken as-is. No Minecraft version filter
            // is applied, so the choice depends only on the API's ordering.
            JsonObject version = versions.get(0).getAsJsonObject();
            String versionNumber = version.get("version_number").getAsString();
            
            // Extract nested dependencies
            List<String> depIds = extractDependencyIds(version);
            
            JsonArray files = version.getAsJsonArray("files");
            JsonObject file = findPrimaryFile(files);
            if (file == null) {
                LOGGER.debug("No download file for dependency {}", slug);
                return null;
            }
            
            String downloadUrl = file.get("url").getAsString();
            String filename = file.get("filename").getAsString();
            
            LOGGER.info("Resolved dependency {}: {} {} (download: {})", projectId, name, versionNumber, downloadUrl);
            
            return ModInfo.builder()
                    .id(slug)
                    .name(name)
                    .url("https://modrinth.com/mod/" + slug)
                    .downloadUrl(downloadUrl)
                    .filename(filename)
                    .version(versionNumber)
                    .source(ModInfo.ModSource.MODRINTH)
                    .category(ModInfo.ModCategory.DEPENDENCY)
                    .dependencyIds(depIds)
                    .dependencyOf(parentModName)
                    .build();
            
        } catch (Exception e) {
            LOGGER.debug("Error resolving dependency {}: {}", projectId, e.getMessage());
            return null;
        }
    }
    
    /**
     * The slug can come from a mod URL or be the whole input. The project endpoint resolves it,
     * and the project's own id is then used for the version listing.
     */
    private static ModInfo resolveModrinth(String slug, String originalUrl, ModInfo.ModCategory category) {
        try {
            // Get project info first
            JsonObject project = modrinthApiGet("/project/" + slug);
            if (project == null) {
                LOGGER.error("Modrinth project not found: {}", slug);
                return null;
            }
            
            String projectId = project.get("id").getAsString();
            String name = project.get("title").getAsString();
            
            // Get latest Fabric version (no game version filter)
            String versionUrl = "/project/" + projectId + "/version" +
                    "?loaders=%5B%22" + LOADER + "%22%5D";
            
            JsonArray versions = modrinthApiGetArray(versionUrl);
            if (versions == null || versions.isEmpty()) {
                LOGGER.error("No Fabric version found for {}", slug);
                return null;
            }
            
            // As in resolveModrinthById, the first listed version filtered to the Fabric loader
            // wins.
            JsonObject version = versions.get(0).getAsJsonObject();
            String versionNumber = version.get("version_number").getAsString();
            
            // Extract required dependencies
            List<String> dependencyIds = extractDependencyIds(version);
            
            JsonArray files = version.getAsJsonArray("files");
            JsonObject file = findPrimaryFile(files);
            if (file == null) {
                LOGGER.error("No download file found for {}", slug);
                return null;
            }
            
            String downloadUrl = file.get("url").getAsString();
            String filename = file.get("filename").getAsString();
            
            return ModInfo.builder()
                    .id(slug)
                    .name(name)
                    .url(originalUrl != null ? originalUrl : "https://modrinth.com/mod/" + slug)
                    .downloadUrl(downloadUrl)
                    .filename(filename)
                    .version(versionNumber)
                    .source(ModInfo.ModSource.MODRINTH)
                    .category(category)
                    .dependencyIds(dependencyIds)
                    .build();
                    
        } catch (Exception e) {
            LOGGER.error("Error resolving Modrinth mod {}: {}", slug, e.getMessage());
            return null;
        }
    }
    
    /**
     * Keeps only entries whose dependency_type is "required" and whose project_id is present and
     * not JSON null. A missing dependency_type counts as "" and is dropped. For example,
     * [{required, A}, {optional, B}, {required, null}] yields [A]. Duplicates are kept, and a
     * version without a "dependencies" key yields an empty list.
     */
    private static List<String> extractDependencyIds(JsonObject version) {
        List<String> depIds = new ArrayList<>();
        if (version.has("dependencies")) {
            JsonArray dependencies = version.getAsJsonArray("dependencies");
            for (int i = 0; i < dependencies.size(); i++) {
                JsonObject dep = dependencies.get(i).getAsJsonObject();
                String depType = dep.has("dependency_type") ? dep.get("dependency_type").getAsString() : "";
                if ("required".equals(depType) && dep.has("project_id") && !dep.get("project_id").isJsonNull()) {
                    String depProjectId = dep.get("project_id").getAsString();
                    // Skip Fabric API
                    if (!"P7dR8mSH".equals(depProjectId)) {
                        depIds.add(depProjectId);
                    }
                }
            }
        }
        return depIds;
    }
    
    /**
     * Makes no network call. The filename is guessed as slug + ".jar", the version is "unknown",
     * and no dependency IDs are set.
     */
    private static ModInfo resolveCurseForge(String slug, String originalUrl, ModInfo.ModCategory category) {
        // CurseForge links are not resolved; return a placeholder without a download URL
        LOGGER.warn("CurseForge support is limited. Consider using Modrinth links instead: {}", slug);
        return ModInfo.builder()
                .id(slug)
                .name(slug)
                .url(originalUrl)
                .downloadUrl(null)
                .filename(slug + ".jar")
                .version("unknown")
                .source(ModInfo.ModSource.CURSEFORGE)
                .category(category)
                .build();
    }
    
    private static ModInfo resolveDirectUrl(String url, ModInfo.ModCategory category) {
        try {
            String filename = url.substring(url.lastIndexOf('/') + 1);
            if (filename.contains("?")) {
                filename = filename.substring(0, filename.indexOf('?'));
            }
            
            // The suffix check is done on a lower-cased copy, so ".JAR" is stripped too, while the
            // filename keeps its original case.
            String id = filename.toLowerCase().endsWith(".jar") ? filename.substring(0, filename.length() - 4) : filename;
            
            return ModInfo.builder()
                    .id(id)
                    .name(id)
                    .url(url)
                    .downloadUrl(url)
                    .filename(filename)
                    .version("unknown")
                    .source(ModInfo.ModSource.DIRECT_URL)
                    .category(category)
                    .build();
        } catch (Exception e) {
            LOGGER.error("Error parsing direct URL {}: {}", url, e.getMessage());
            return null;
        }
    }
    
    /**
     * Returns the first file whose "primary" flag is true. If none is flagged, it returns the
     * first entry, and it returns null only when the array is null or empty. For example, files
     * [a, b(primary), c] give b, and [a, c] with no flags give a.
     */
    private static JsonObject findPrimaryFile(JsonArray files) {
        if (files == null || files.isEmpty()) return null;
        
        for (int i = 0; i < files.size(); i++) {
            JsonObject file = files.get(i).getAsJsonObject();
            if (file.has("primary") && file.get("primary").getAsBoolean()) {
                return file;
            }
        }
        return files.get(0).getAsJsonObject();
    }
    
    /**
     * Every status other than 200, including 404, returns null just like a network or parse error.
     * Callers therefore log "not found" for both cases. Connect and read each time out after 10
     * seconds.
     */
    private static JsonObject modrinthApiGet(String endpoint) {
        HttpURLConnection conn = null;
        try {
            URL url = URI.create(MODRINTH_API + endpoint).toURL();
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "AutoInstaller/1.0 (Minecraft Mod)");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    // The body must be a JSON object. Any other shape throws inside Gson and is
                    // caught below as an API error.
                    return GSON.fromJson(reader, JsonObject.class);
                }
            }
            return null;
        } catch (Exception e) {
            LOGGER.error("Modrinth API error: {}", e.getMessage());
            return null;
        } finally {
            // Runs on every path, including early returns and exceptions, so each request releases
            // its connection.
            if (conn != null) conn.disconnect();
        }
    }
    
    /**
     * Mirrors modrinthApiGet but expects a top-level JSON array, as the version-list endpoints
     * return.
     */
    private static JsonArray modrinthApiGetArray(String endpoint) {
        HttpURLConnection conn = null;
        try {
            URL url = URI.create(MODRINTH_API + endpoint).toURL();
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "AutoInstaller/1.0 (Minecraft Mod)");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    return GSON.fromJson(reader, JsonArray.class);
                }
            }
            return null;
        } catch (Exception e) {
            LOGGER.error("Modrinth API error: {}", e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
    
    /**
     * Reads the loaded "minecraft" mod container's version string. It falls back to "1.21" both
     * when no such container exists and when the lookup throws.
     */
    private static String getMinecraftVersion() {
        try {
            return FabricLoader.getInstance().getModContainer("minecraft")
                    .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                    .orElse("1.21");
        } catch (Exception e) {
            LOGGER.warn("Could not detect Minecraft version, using fallback 1.21");
            return "1.21";
        }
    }
}
