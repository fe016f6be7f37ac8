/*
 * Request type that turns its inherited fields into a persistent RequestConfig and creates
 * builders with the plain RequestConfig.ConfigBuilder.
 */
package com.torvetia.app.sdk;

class DefaultRequestConfig extends BaseRequest
{
    /**
     * Constructor
     *
     * @param type the type of request user is submitting
     */
    public DefaultRequestConfig(int type, AppDictionary configMap, AppApi api)
    {    
        super(type, 3, 0, configMap, api);
    }

    @Override
    RequestConfig build()
    {    
        // The first argument is the product of bConnectionInitializer and bSocketInitializer,
        // truncated to int; the last two arguments are always false and null.
        return new RequestConfig((int)(bConnectionInitializer * bSocketInitializer), (int)bSocketInitializer, (int)minConnectionInitializer, duration, sfCode, tID, iID, assetId, StationID, tagKey, (int)discoveryID, (int)xStationID, bufferLimit, enabled, false, null);
    }

    @Override
    RequestConfig.ConfigBuilder createBuilder() { return new RequestConfig.ConfigBuilder(); }

    @Override
    boolean isPersistent() { return true; }
}
