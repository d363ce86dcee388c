// Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {

    ModMetadata getMetadata();
}
