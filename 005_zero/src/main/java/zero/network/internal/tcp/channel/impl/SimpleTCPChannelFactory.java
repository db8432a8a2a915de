package zero.network.internal.tcp.channel.impl;

/** The TCP layer used when the NRR property is set; it listens as TCPChannelFactory does. */
public class SimpleTCPChannelFactory extends TCPChannelFactory {
}
