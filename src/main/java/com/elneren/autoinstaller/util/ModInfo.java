/*
 * Holds one installable mod's description: its id, display name, page and download URLs, target
 * file name, version, source, category and dependency links. Instances come from the constructor
 * or from the nested Builder, which requires an id, fills a missing name from the id, and defaults
 * the source to UNKNOWN and the category to OPTIONAL. Fields are final, and withCategory and
 * withDependencyOf return new copies instead of changing the instance. Equality and hashing look
 * only at the id, ignoring case, so hash sets and maps keep one entry per id whatever the other
 * fields hold.
 */
package com.elneren.autoinstaller.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Contains information about a mod that can be installed.
 */
public class ModInfo {

    public enum ModSource {
        MODRINTH,
        CURSEFORGE,
        DIRECT_URL,
        UNKNOWN
    }

    public enum ModCategory {
        REQUIRED,
        RECOMMENDED,
        OPTIONAL,
        DEPENDENCY // Auto-added as a dependency of another mod
    }

    private final String id;
    private final String name;
    private final String url;
    private final String downloadUrl;
    private final String filename;
    private final String version;
    private final ModSource source;
    private final ModCategory category;
    /**
     * Never null, because the constructor swaps a null argument for an empty list.
     */
    private final List<String> dependencyIds; // Required dependencies
    /**
     * Null or empty means the mod is not a dependency, as isDependency checks.
     */
    private final String dependencyOf; // If this is a dependency, which mod needs it?

    public ModInfo(String id, String name, String url, String downloadUrl, String filename, String version,
            ModSource source, ModCategory category, List<String> dependencyIds, String dependencyOf) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.downloadUrl = downloadUrl;
        this.filename = filename;
        this.version = version;
        this.source = source;
        this.category = category;
        // The list is copied, so later changes to the caller's list do not reach this instance.
        this.dependencyIds = dependencyIds != null ? new ArrayList<>(dependencyIds) : new ArrayList<>();
        this.dependencyOf = dependencyOf;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFilename() {
        return filename;
    }

    public String getVersion() {
        return version;
    }

    public ModSource getSource() {
        return source;
    }

    public ModCategory getCategory() {
        return category;
    }

    /**
     * A read-only view of the private list, so callers cannot add dependencies after construction.
     */
    public List<String> getDependencyIds() {
        return Collections.unmodifiableList(dependencyIds);
    }

    public String getDependencyOf() {
        return dependencyOf;
    }

    /**
     * An empty parent name counts the same as null.
     */
    public boolean isDependency() {
        return dependencyOf != null && !dependencyOf.isEmpty();
    }

    public boolean hasDependencies() {
        return !dependencyIds.isEmpty();
    }

    /**
     * Creates a copy of this ModInfo with a different category.
     */
    public ModInfo withCategory(ModCategory newCategory) {
        // Every other field carries over, including dependencyOf, so a dependency copy keeps its
        // parent name under a new category.
        return new ModInfo(id, name, url, downloadUrl, filename, version, source, newCategory, dependencyIds,
                dependencyOf);
    }

    /**
     * Creates a copy of this ModInfo marked as a dependency of another mod.
     */
    public ModInfo withDependencyOf(String parentModName) {
        // Sets the category and the parent name together, so withDependencyOf("Sodium") gives
        // category DEPENDENCY and isDependency() true.
        return new ModInfo(id, name, url, downloadUrl, filename, version, source, ModCategory.DEPENDENCY,
                dependencyIds, parentModName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ModInfo modInfo = (ModInfo) o;
        // Only the id is compared: ids "Sodium" and "sodium" are equal even when their URLs or
        // versions differ.
        return id.equalsIgnoreCase(modInfo.id);
    }

    @Override
    public int hashCode() {
        // Lowercasing with Locale.ROOT gives ids that differ only in case the same hash whatever
        // the default locale, matching equals.
        return id.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        // The dependency list shows only as a count, and the dependencyOf part appears only when
        // it is not null.
        return "ModInfo{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", category=" + category +
                ", source=" + source +
                ", dependencies=" + dependencyIds.size() +
                (dependencyOf != null ? ", dependencyOf='" + dependencyOf + "'" : "") +
                '}';
    }

    public static class Builder {
        private String id;
        private String name;
        private String url;
        private String downloadUrl;
        private String filename;
        private String version;
        private ModSource source = ModSource.UNKNOWN;
        private ModCategory category = ModCategory.OPTIONAL;
        /**
         * Mutable so addDependencyId can append. build passes it through the constructor's copy,
         * so later use of the builder does not change a built ModInfo.
         */
        private List<String> dependencyIds = new ArrayList<>();
        private String dependencyOf;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder downloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
            return this;
        }

        public Builder filename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder source(ModSource source) {
            this.source = source;
            return this;
        }

        public Builder category(ModCategory category) {
            this.category = category;
            return this;
        }

        /**
         * Replaces any ids added earlier through addDependencyId.
         */
        public Builder dependencyIds(List<String> dependencyIds) {
            this.dependencyIds = dependencyIds != null ? new ArrayList<>(dependencyIds) : new ArrayList<>();
            return this;
        }

        /**
         * No duplicate check, so adding the same id twice keeps both entries.
         */
        public Builder addDependencyId(String depId) {
            this.dependencyIds.add(depId);
            return this;
        }

        public Builder dependencyOf(String dependencyOf) {
            this.dependencyOf = dependencyOf;
            return this;
        }

        public ModInfo build() {
            // The id is the one required field, since equality and hashing depend on it.
            if (id == null || id.isEmpty()) {
                throw new IllegalStateException("ModInfo requires an id");
            }
            // A null or empty name falls back to the id, so id "iris" with no name builds a mod
            // named "iris".
            if (name == null || name.isEmpty()) {
                name = id;
            }
            return new ModInfo(id, name, url, downloadUrl, filename, version, source, category, dependencyIds,
                    dependencyOf);
        }
    }
}
