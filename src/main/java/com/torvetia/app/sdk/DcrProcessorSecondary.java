package com.torvetia.app.sdk;

/**
 * Session processor that reports itself as live.
 */
class DcrProcessorSecondary extends PlaybackProcessor {

    /**
     * Constructor for DcrProcessor
     * @param mTIndex processor index
     * @param mDictionary	app dictionary instance
     * @param mApi	app api instance
     */
    public DcrProcessorSecondary(int mTIndex, AppDictionary mDictionary, AppApi mApi) {
        // Same as DcrProcessorPrimary except 0 is passed in place of 7.
        super(mTIndex, 9, 0, mDictionary, mApi);
    }

    @Override boolean isLiveContent()
    {
        return true;
    }
}
