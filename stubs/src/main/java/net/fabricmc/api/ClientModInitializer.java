// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer (entrypoint "client").
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {

    void onInitializeClient();
}
