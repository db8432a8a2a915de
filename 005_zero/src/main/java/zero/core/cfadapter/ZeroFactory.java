/*
 * Channel factory that hands each ChannelData to a new ZeroChannel and reports
 * HttpInboundServiceContext as the only device-side interface it accepts; init and destroy do
 * nothing.
 */
package zero.core.cfadapter;

import zero.network.vendor.channel.Channel;
import zero.network.vendor.channel.base.ApplicationChannelFactory;
import zero.network.vendor.channel.framework.ChannelData;
import zero.network.vendor.channel.framework.ChannelFactoryData;
import zero.network.vendor.channel.framework.exception.InvalidChannelFactoryException;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;

public class ZeroFactory extends ApplicationChannelFactory {

  private Class[] devSideClasses = null;

  /**
   * Constructor
   * 
   * @throws InvalidChannelFactoryException
   */
  public ZeroFactory() throws InvalidChannelFactoryException {
    devSideClasses = new Class[1];
    devSideClasses[0] = HttpInboundServiceContext.class;
  }

  /**
   * @param config
   *            the config for channel factory
   * @return the channel
   * @see ApplicationChannelFactory#createChannel(ChannelData)
   */
  protected Channel createChannel(ChannelData config) {
    return new ZeroChannel(config);
  }

  public Class[] getDeviceInterface() {
    // Returns a copy, so a caller that changes the array cannot change the factory's own interface
    // list.
    return (Class[]) devSideClasses.clone();
  }

  public void init(ChannelFactoryData data) {
  };

  public void destroy() {
  };

}
