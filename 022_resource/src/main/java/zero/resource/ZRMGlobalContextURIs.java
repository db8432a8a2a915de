/*
 * Names the global-context keys under /request/zrm that hold a request's type name, collection
 * URI, member prefix and resource id.
 */
package zero.resource;

public final class ZRMGlobalContextURIs {

  public static final class ZRM {

    public static final String _self = "/request/zrm";

    public static final String typeName = _self + "/typeName";

    public static final String collectionUri = _self + "/collectionUri";

    public static final String memberPrefix = _self + "/memberPrefix";

    public static final String resourceId = _self + "/resourceId";

  }

}
