// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer (entrypoint "main").
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {

    void onInitialize();
}
