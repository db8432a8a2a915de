package zero.network.vendor.channel.framework;

/** The configuration given to a channel factory when it is initialised. */
public interface ChannelFactoryData {
}
