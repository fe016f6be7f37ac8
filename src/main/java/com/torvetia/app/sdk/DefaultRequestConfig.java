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
    PingRequest createTimer() {
        // The first argument is the first timer span, the interval scaled by the segment factor,
        // e.g. 60 with 4.0 gives 240; each long value is narrowed to int.
        return new PingRequest((int) (this.segmentFactor * this.interval), (int) this.interval, (int) this.interval, this.requestName, this.pingRequestType, this.httpRequestType, this.requestUrl, this.userAgent, this.charsetName, this.params, (int) this.retryCount, (int) this.maxRetries, this.requestMode, this.appDictionary, false, null);
    }

    @Override
    PingRequest.Builder createTimerBuilder() {
        return new PingRequest.Builder();
    }

    @Override
    boolean isSegmented() {
        // Always segmented: its pings go out on the timer.
        return true;
    }
}
