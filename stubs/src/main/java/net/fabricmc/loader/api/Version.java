// Stand-in for Fabric Loader's net.fabricmc.loader.api.Version.
package net.fabricmc.loader.api;

public interface Version {

    String getFriendlyString();
}
