package zero.network.internal.http.channel.outbound.impl;

/**
 * Names the HTTP layer of outbound chains. Outbound connections are not implemented by this
 * network layer yet (see ChannelFrameworkImpl.getOutboundVCFactory).
 */
public class HttpOutboundChannelFactory {
}
