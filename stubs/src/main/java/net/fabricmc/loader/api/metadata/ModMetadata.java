// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {

    Version getVersion();
}
