/*
 * Reads autoinstaller.json into raw string lists (server mods and three client-mod tiers) and
 * three message texts, writes those same fields back, and turns the lists into ModInfo objects.
 * load() either parses the file or fills commented defaults, which it saves only when the file was
 * absent. It then always calls resolveMods, which parses each non-comment entry through
 * ModLinkParser, removes duplicate IDs across tiers and appends Modrinth dependencies found
 * breadth-first. The resolved lists are rebuilt only by load, so the ModInfo getters return empty
 * lists until load has run. save() writes the raw strings, never the resolved mods.
 */
package com.elneren.autoinstaller.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.elneren.autoinstaller.util.ModInfo;
import com.elneren.autoinstaller.util.ModLinkParser;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unified configuration manager - only uses autoinstaller.json
 */
public class ServerConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("AutoInstaller");
    /**
     * Pretty printing keeps the saved file readable by hand; the same instance both reads and
     * writes the config.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    private final Path configPath;
    
    // Raw config data
    private List<String> serverModUrls = new ArrayList<>();
    /**
     * Raw entries may be URLs, slugs or lines starting with '#'. isComment drops the '#' lines
     * during resolution, but save keeps them in the file.
     */
    private List<String> requiredModUrls = new ArrayList<>();
    private List<String> recommendedModUrls = new ArrayList<>();
    private List<String> optionalModUrls = new ArrayList<>();
    /**
     * These initial texts are kept when the file exists but omits a message key; createDefault
     * repeats the same values.
     */
    private String welcomeMessage = "Welcome! This server recommends some mods for the best experience.";
    private String requiredWarning = "The following mods are REQUIRED to play on this server:";
    private String restartNotice = "Minecraft will close after downloading. Please restart to join.";
    
    // Resolved mod lists (populated after loading)
    private List<ModInfo> serverMods = new ArrayList<>();
    /**
     * Holds required, then recommended, then optional mods, with resolved dependencies appended
     * after all three.
     */
    private List<ModInfo> clientMods = new ArrayList<>();
    
    public ServerConfig(Path configDir) {
        this.configPath = configDir.resolve("autoinstaller.json");
    }
    
    /**
     * Load configuration from file
     */
    public void load() {
        if (Files.exists(configPath)) {
            try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file, so parseJson then throws and the catch
                // below falls back to defaults.
                JsonObject json = GSON.fromJson(reader, JsonObject.class);
                parseJson(json);
                LOGGER.info("Loaded AutoInstaller config from {}", configPath);
            } catch (Exception e) {
                // createDefault overwrites all seven raw fields, so anything parseJson assigned
                // before failing is discarded. Defaults are not saved here, so the unreadable file
                // stays on disk as it was.
                LOGGER.error("Failed to load config, using defaults: {}", e.getMessage());
                createDefault();
            }
        } else {
            LOGGER.info("Config not found, creating default at {}", configPath);
            // A missing file is replaced by the commented template, which resolves to zero mods
            // because every entry is a '#' line.
            createDefault();
            save();
        }
        
        // Resolve mod links
        resolveMods();
    }
    
    /**
     * Save configuration to file
     */
    public void save() {
        try {
            // Creating the directory first lets the very first save succeed when the config folder
            // does not exist yet.
            Files.createDirectories(configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                GSON.toJson(toJson(), writer);
            }
            LOGGER.info("Saved AutoInstaller config to {}", configPath);
        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal that the file was not written.
            LOGGER.error("Failed to save config: {}", e.getMessage());
        }
    }
    
    /**
     * Every key is optional, and an absent key leaves the current field value untouched. A value
     * of the wrong JSON type throws, and load's catch turns that into defaults.
     */
    private void parseJson(JsonObject json) {
        // Parse server_mods
        if (json.has("server_mods")) {
            serverModUrls = parseStringList(json.getAsJsonArray("server_mods"));
        }
        
        // Parse client_mods
        if (json.has("client_mods")) {
            // This local shadows the clientMods field; it is the nested JSON object, not the
            // resolved list.
            JsonObject clientMods = json.getAsJsonObject("client_mods");
            if (clientMods.has("required")) {
                requiredModUrls = parseStringList(clientMods.getAsJsonArray("required"));
            }
            if (clientMods.has("recommended")) {
                recommendedModUrls = parseStringList(clientMods.getAsJsonArray("recommended"));
            }
            if (clientMods.has("optional")) {
                optionalModUrls = parseStringList(clientMods.getAsJsonArray("optional"));
            }
        }
        
        // Parse messages
        if (json.has("messages")) {
            JsonObject messages = json.getAsJsonObject("messages");
            if (messages.has("welcome")) welcomeMessage = messages.get("welcome").getAsString();
            if (messages.has("required_warning")) requiredWarning = messages.get("required_warning").getAsString();
            if (messages.has("restart_notice")) restartNotice = messages.get("restart_notice").getAsString();
        }
    }
    
    /**
     * Writes exactly the keys parseJson reads, so a save followed by a load round-trips the raw
     * data. "_comment" is written for readers of the file and ignored on parse.
     */
    private JsonObject toJson() {
        JsonObject json = new JsonObject();
        
        // Comment
        json.addProperty("_comment", "AutoInstaller Server Configuration - Add mod URLs (Modrinth, CurseForge, or direct) or Modrinth slugs");
        
        // Server mods
        json.add("server_mods", toJsonArray(serverModUrls));
        
        // Client mods
        JsonObject clientMods = new JsonObject();
        clientMods.add("required", toJsonArray(requiredModUrls));
        clientMods.add("recommended", toJsonArray(recommendedModUrls));
        clientMods.add("optional", toJsonArray(optionalModUrls));
        json.add("client_mods", clientMods);
        
        // Messages
        JsonObject messages = new JsonObject();
        messages.addProperty("welcome", welcomeMessage);
        messages.addProperty("required_warning", requiredWarning);
        messages.addProperty("restart_notice", restartNotice);
        json.add("messages", messages);
        
        return json;
    }
    
    /**
     * Each default entry starts with '#', so it documents the format without resolving to any mod.
     */
    private void createDefault() {
        serverModUrls = new ArrayList<>(Arrays.asList(
            "# Server-side mods (these run on the server)",
            "# Example: https://modrinth.com/mod/lithium"
        ));
        requiredModUrls = new ArrayList<>(Arrays.asList(
            "# Required client mods (players MUST have these to join)",
            "# Example: https://modrinth.com/mod/simple-voice-chat"
        ));
        recommendedModUrls = new ArrayList<>(Arrays.asList(
            "# Recommended mods (suggested, checked by default in GUI)",
            "# Example: sodium",
            "# Example: https://modrinth.com/mod/iris"
        ));
        optionalModUrls = new ArrayList<>(Arrays.asList(
            "# Optional mods (nice to have, unchecked by default)",
            "# Example: https://modrinth.com/mod/lambdynamiclights"
        ));
        welcomeMessage = "Welcome! This server recommends some mods for the best experience.";
        requiredWarning = "The following mods are REQUIRED to play on this server:";
        restartNotice = "Minecraft will close after downloading. Please restart to join.";
    }
    
    private void resolveMods() {
        LOGGER.info("Resolving mod links...");
        
        // Parse each mod URL using ModLinkParser
        // Maps are keyed by lower-cased mod ID to detect duplicates
        Map<String, ModInfo> requiredMap = new LinkedHashMap<>();
        Map<String, ModInfo> recommendedMap = new LinkedHashMap<>();
        Map<String, ModInfo> optionalMap = new LinkedHashMap<>();
        
        for (String url : requiredModUrls) {
            if (isComment(url)) continue;
            ModInfo mod = ModLinkParser.parse(url, ModInfo.ModCategory.REQUIRED);
            if (mod != null) {
                // Keys are lower-cased IDs in a LinkedHashMap, so a repeat within a tier keeps the
                // first entry's position but the later ModInfo. For example, "Sodium" followed by
                // "sodium" leaves one entry, holding the second ModInfo, in the first slot.
                requiredMap.put(mod.getId().toLowerCase(), mod);
            }
        }
        
        for (String url : recommendedModUrls) {
            if (isComment(url)) continue;
            ModInfo mod = ModLinkParser.parse(url, ModInfo.ModCategory.RECOMMENDED);
            if (mod != null) {
                recommendedMap.put(mod.getId().toLowerCase(), mod);
            }
        }
        
        for (String url : optionalModUrls) {
            if (isComment(url)) continue;
            ModInfo mod = ModLinkParser.parse(url, ModInfo.ModCategory.OPTIONAL);
            if (mod != null) {
                optionalMap.put(mod.getId().toLowerCase(), mod);
            }
        }
        
        // Deduplication: priority is required > recommended > optional
        // Remove from lower priority categories if exists in higher priority
        for (String id : requiredMap.keySet()) {
            // Higher tiers win: a mod listed as both required and optional survives only as
            // required. This step and the two loops below give that result.
            recommendedMap.remove(id);
        }
        
        // Remove from optional if in required or recommended
        for (String id : requiredMap.keySet()) {
            optionalMap.remove(id);
        }
        for (String id : recommendedMap.keySet()) {
            optionalMap.remove(id);
        }
        
        // Combine all client mods
        clientMods = new ArrayList<>();
        // Insertion order of the maps is preserved, so the combined list stays grouped by tier in
        // config order.
        clientMods.addAll(requiredMap.values());
        clientMods.addAll(recommendedMap.values());
        clientMods.addAll(optionalMap.values());
        
        // Resolve dependencies of the client mods
        resolveDependencies();
        
        // Parse server mods
        serverMods = new ArrayList<>();
        for (String url : serverModUrls) {
            if (isComment(url)) continue;
            // Server mods are tagged REQUIRED and are not deduplicated, either among themselves or
            // against client mods.
            ModInfo mod = ModLinkParser.parse(url, ModInfo.ModCategory.REQUIRED);
            if (mod != null) {
                serverMods.add(mod);
            }
        }
        
        LOGGER.info("Resolved {} client mods total (including dependencies)", clientMods.size());
        LOGGER.info("Resolved {} server mods", serverMods.size());
    }
    
    /**
     * Resolve dependencies of all client mods by their Modrinth project IDs
     * and append them to the client mod list.
     */
    private void resolveDependencies() {
        // Works on the clientMods already built by resolveMods, so it must run after the tiers are
        // combined.
        LOGGER.info("Resolving dependencies...");
        Set<String> resolvedProjectIds = new HashSet<>();
        Set<String> existingModIds = new HashSet<>();
        
        // Build set of existing mod IDs to avoid duplicates
        for (ModInfo mod : clientMods) {
            existingModIds.add(mod.getId().toLowerCase());
        }
        
        // Iterate through current mods and resolve their dependencies (recursively)
        List<ModInfo> modsToProcess = new ArrayList<>(clientMods);
        List<ModInfo> allDependencies = new ArrayList<>();
        
        // An index loop over a list that grows during iteration makes each newly added dependency
        // get its own dependencies checked (breadth-first). A for-each loop would throw
        // ConcurrentModificationException on the add below.
        int index = 0;
        while (index < modsToProcess.size()) {
            ModInfo mod = modsToProcess.get(index++);
            
            // Skip if mod is null or doesn't have dependencies
            if (mod == null || !mod.hasDependencies()) {
                continue;
            }
            
            // Skip dependency project IDs that were already resolved
            for (String depProjectId : mod.getDependencyIds()) {
                // Only project IDs that produced a newly added mod are recorded. An ID that
                // resolved to null, to an already present mod or to an exception is looked up
                // again when another mod lists it.
                if (depProjectId != null && !resolvedProjectIds.contains(depProjectId)) {
                    try {
                        LOGGER.info("Resolving dependency {} for {}", depProjectId, mod.getName());
                        ModInfo resolved = ModLinkParser.resolveModrinthById(depProjectId, mod.getName());
                        // Comparing the resolved mod's lower-cased ID against every known ID keeps
                        // a dependency that is already configured in any tier from being added a
                        // second time.
                        if (resolved != null && !existingModIds.contains(resolved.getId().toLowerCase())) {
                            resolvedProjectIds.add(depProjectId);
                            existingModIds.add(resolved.getId().toLowerCase());
                            
                            // Add to the list we'll append to clientMods and also to the queue
                            allDependencies.add(resolved);
                            modsToProcess.add(resolved);
                            LOGGER.info("Resolved dependency: {} ({}) for {}", resolved.getName(), resolved.getId(), mod.getName());
                        }
                    } catch (Exception e) {
                        // One failed lookup is logged and skipped, so the remaining dependencies
                        // and mods are still processed.
                        LOGGER.warn("Failed to resolve dependency {}: {}", depProjectId, e.getMessage());
                    }
                }
            }
        }
        
        // Dependencies go after all configured mods. Their category is whatever
        // resolveModrinthById assigned, and that decides which category getter returns them.
        clientMods.addAll(allDependencies);
        LOGGER.info("Resolved {} dependencies", allDependencies.size());
    }
    
    private boolean isComment(String line) {
        // Null, blank and '#'-prefixed entries (after trimming) are all treated as comments, so a
        // stray empty string in the JSON is ignored.
        return line == null || line.trim().isEmpty() || line.trim().startsWith("#");
    }
    
    private List<String> parseStringList(JsonArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                // A number element becomes its text, for example 5 becomes "5". A nested object
                // throws, which load catches as a failed config.
                list.add(array.get(i).getAsString());
            }
        }
        return list;
    }
    
    private JsonArray toJsonArray(List<String> list) {
        JsonArray array = new JsonArray();
        for (String s : list) {
            array.add(s);
        }
        return array;
    }
    
    // === Getters ===
    
    /**
     * Get server-side mods
     */
    public List<ModInfo> getServerMods() {
        // Returns a read-only view, not a copy. Because a later load assigns a new list, a view
        // taken earlier keeps showing the old mods.
        return Collections.unmodifiableList(serverMods);
    }
    
    /**
     * Get client-side mods (all categories)
     */
    public List<ModInfo> getClientMods() {
        return Collections.unmodifiableList(clientMods);
    }
    
    /**
     * Get server mod URLs (raw)
     */
    public List<String> getServerModUrls() {
        return Collections.unmodifiableList(serverModUrls);
    }
    
    /**
     * Get required mods
     */
    public List<ModInfo> getRequiredMods() {
        // Filters on each call and returns a new unmodifiable list, so the result does not follow
        // later reloads.
        return clientMods.stream()
            .filter(m -> m.getCategory() == ModInfo.ModCategory.REQUIRED)
            .toList();
    }
    
    /**
     * Get recommended mods
     */
    public List<ModInfo> getRecommendedMods() {
        return clientMods.stream()
            .filter(m -> m.getCategory() == ModInfo.ModCategory.RECOMMENDED)
            .toList();
    }
    
    /**
     * Get optional mods
     */
    public List<ModInfo> getOptionalMods() {
        return clientMods.stream()
            .filter(m -> m.getCategory() == ModInfo.ModCategory.OPTIONAL)
            .toList();
    }
    
    // === Message getters ===
    
    public String getWelcomeMessage() { return welcomeMessage; }
    public String getRequiredWarning() { return requiredWarning; }
    public String getRestartNotice() { return restartNotice; }
}
