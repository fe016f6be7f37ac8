package com.torvetia.app.sdk;

/**
 * @class DefaultRequestConfig
 */
class DefaultRequestConfig extends BasePing {
    //===========================  
    // -- constructor
    //===========================   
    public DefaultRequestConfig(int id, AppDictionary appDictionary, AppApi appApi) {
        super(id, 3, 0, appDictionary, appApi);
    }
    
    //==============================  
    // -- methods
    //==============================
    @Override
    PingRequest createConfig() {
        // The first argument is the total interval span, e.g. 4 intervals of 60 give 240; each
        // long value is narrowed to int.
        return new PingRequest((int) (this.intervalCount * this.intervalLength), (int) this.intervalLength, (int) this.durationLimit, this.requestSettings, this.requestFilter, this.requestFormat, this.sessionConfig, this.startDelay, this.endDelay, this.delayMode, (int) this.uploadInterval, (int) this.retryInterval, this.retryPolicy, this.pingTag, false, null);
    }

    @Override
    PingRequest.Builder createBuilder() {
        return new PingRequest.Builder();
    }

    @Override
    boolean isEnabled() {
        // Always enabled, unlike other pings that may be switched off by configuration.
        return true;
    }
}
