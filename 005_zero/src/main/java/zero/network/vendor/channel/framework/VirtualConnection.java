package zero.network.vendor.channel.framework;

/** Identifies one connection as it passes through the links of a chain. */
public interface VirtualConnection {
}
