package zero.core.cfadapter;

import java.util.Map;

import zero.network.vendor.channel.Channel;
import zero.network.vendor.channel.Discriminator;
import zero.network.vendor.channel.framework.VirtualConnection;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;

/**
 * Discriminator for ZeroChannel that accepts every request it is given.
 */
public class ZeroDiscriminator implements Discriminator {

  private ZeroChannel channel = null;
  /**
   * Stays -1 only until the constructor assigns the weight.
   */
  private int discWeight = -1;

  /**
   * Constructor
   * 
   * @param _channel
   *            the discriminator links with channel
   * @param weight
   *            the weight to trigger discriminator
   */
  public ZeroDiscriminator(ZeroChannel _channel, int weight) {
    channel = _channel;
    discWeight = weight;
  }

  /**
   * @param vc
   *            the vc value to trigger discriminator
   * @param discrimData
   *            the discrimData value to trigger discriminator
   * @see Discriminator#discriminate(VirtualConnection, java.lang.Object)
   */
  public int discriminate(VirtualConnection vc, Object discrimData) {
    return doDiscrimination(vc, discrimData);
  }

  /**
   * Returns the type of data that this discriminator will discriminate
   * against.
   * 
   * @return the type of data that this discriminator will discriminate
   *         against
   * @see Discriminator#getDiscriminatoryDataType()
   */
  public Class getDiscriminatoryDataType() {
    return HttpRequestMessage.class;
  }

  /**
   * Returns the channel this discriminator is attached to.
   * 
   * @return the chain channel
   * @see Discriminator#getChannel()
   */
  public Channel getChannel() {
    return channel;
  }

  /**
   * Returns no properties.
   * 
   * @return the property
   * @see Discriminator#getProperties()
   */
  public Map getProperties() {
    return null;
  }

  /**
   * Returns the weight associated with this discriminator.
   * 
   * @return the weight assigned to this discriminator
   * @see Discriminator#getWeight()
   */
  public int getWeight() {
    return discWeight;
  }

  /**
   * Reads the request from the service context and always reports a match.
   * 
   * @param vc
   *            the vc value for discrimination
   * @param discrimData
   *            the discriminateData for discrimination
   * 
   * @return the discrimination result
   */
  public int doDiscrimination(VirtualConnection vc, Object discrimData) {
    // discrimData must be an HttpInboundServiceContext, or the cast throws ClassCastException.
    // Otherwise the result is always 1, whatever the request holds.
    HttpInboundServiceContext isc = (HttpInboundServiceContext) discrimData;
    isc.getRequest();
    return 1;
  }

  public void cleanUpState(VirtualConnection vc) {
  }

}
