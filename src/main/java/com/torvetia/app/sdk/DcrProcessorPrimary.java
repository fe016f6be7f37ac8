package com.torvetia.app.sdk;

/**
 * Session processor that reports itself as VOD.
 */
class DcrProcessorPrimary extends PlaybackProcessor {

    /**
     * Constructor for DcrProcessor
     * @param mTIndex processor index
     * @param mDictionary	app dictionary instance
     * @param mApi	app api instance
     */
    public DcrProcessorPrimary(int mTIndex, AppDictionary mDictionary, AppApi mApi) {
        // Arguments 9 and 7 are passed to PlaybackProcessor unchanged.
        super(mTIndex, 9, 7, mDictionary, mApi);
    }

    @Override boolean isVodContent()
    {
        return true;
    }
}
