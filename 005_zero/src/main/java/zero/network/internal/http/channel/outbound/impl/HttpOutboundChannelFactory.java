package zero.network.internal.http.channel.outbound.impl;

/**
 * Names the HTTP layer of outbound chains; their connections are HttpOutboundLinks (see
 * ChannelFrameworkImpl.getOutboundVCFactory).
 */
public class HttpOutboundChannelFactory {
}
