/*
 * Inbound channel that the channel framework builds from ChannelData and that accepts every
 * connection. The constructor takes the request handler from the property bag under
 * channel.framework.adapter and creates a ZeroDiscriminator with the configured discriminator
 * weight. Each connection link is a new ZeroLink bound to that handler. The lifecycle, update and
 * cleanup methods do nothing.
 */
package zero.core.cfadapter;

import java.util.Map;

import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.channel.Channel;
import zero.network.vendor.channel.ConnectionLink;
import zero.network.vendor.channel.Discriminator;
import zero.network.vendor.channel.base.InboundApplicationChannel;
import zero.network.vendor.channel.framework.ChannelData;
import zero.network.vendor.channel.framework.VirtualConnection;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;

/**
 * The one and only channel in zero.
 */
public class ZeroChannel extends InboundApplicationChannel {

  public static final String CHANNEL_FRAMEWORK_ADAPTER_PROPERTY =
                                        "channel.framework.adapter";

  private Class devSideClass = null;
  private Discriminator discriminatorInstance = null;
  private ZeroHttpRequestHandler handler = null;
  
  public ZeroChannel(ChannelData config) {
    super(config);
    
    Map prop = config.getPropertyBag();
    Object tmpValue = prop.get(CHANNEL_FRAMEWORK_ADAPTER_PROPERTY);
    // Only a ChannelFrameworkAdapter is taken; any other value or none leaves handler null, and
    // each ZeroLink then receives null.
    if (tmpValue instanceof ChannelFrameworkAdapter) 
      handler = (ChannelFrameworkAdapter)tmpValue;

    devSideClass = HttpInboundServiceContext.class;
    discriminatorInstance = new ZeroDiscriminator(this, config.getDiscriminatorWeight());

    //TODO - can this be by http request message data?
  }
  
  /**
   * Returning 1 reports a match for every connection without looking at the data.
   */
  public int discriminate(VirtualConnection vc, Object discrimData) {
    return 1;
  }

  public Class getDiscriminatoryDataType(){
    return ZeroByteBuffer.class;
  }

  public Channel getChannel(){
    return this;
  }

  public Map getProperties(){
    return null;
  }

  public int getWeight(){
      return config.getDiscriminatorWeight();
  }
  
  public Discriminator getDiscriminator(){
    return discriminatorInstance;
  }
  
  /**
   * One new link per connection, all sharing the single handler.
   */
  public ConnectionLink getConnectionLink(VirtualConnection vc){
    return new ZeroLink(handler);
  }
  
  public Class getDeviceInterface(){
    return HttpInboundServiceContext.class;
  }
  public void update(ChannelData config) {
  }
  public void start() {
  }
  public void stop(long arg0) {
  }
  public void init() {
  }
  public void destroy() {
  }
  public void cleanUpState(VirtualConnection vc) {
  }

}
