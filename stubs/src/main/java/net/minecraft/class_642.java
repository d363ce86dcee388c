// Stand-in for Minecraft's net.minecraft.client.network.ServerInfo (class_642).
package net.minecraft;

public class class_642 {

    /** address */
    public String field_3761;

    /**
     * Drops the name and type, which the game keeps.
     */
    public class_642(String name, String address, class_8678 type) {
        this.field_3761 = address;
    }

    /** ServerInfo.ServerType */
    public enum class_8678 {
        field_45609,
        field_45610,
        field_45611
    }
}
