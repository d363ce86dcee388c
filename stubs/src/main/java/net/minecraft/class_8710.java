// Stand-in for Minecraft's net.minecraft.network.packet.CustomPayload (class_8710) with its Id and Type records.
package net.minecraft;

public interface class_8710 {

    /** getId */
    class_8710.class_9154<? extends class_8710> method_56479();

    /** CustomPayload.Id */
    record class_9154<T extends class_8710>(class_2960 comp_2242) {
    }

    /** CustomPayload.Type: an id and its codec */
    record class_9155<B, T extends class_8710>(class_9154<T> comp_2243, class_9139<B, T> comp_2244) {
    }
}
