package com.torvetia.app.sdk;

/**
 * What a stored ping was built from: its URL template, the dictionary that fills it and the type
 * of the processor that built it.
 */
interface PingTemplate {
    String getPingString();

    AppDictionary getDictionary();

    /**
     * The uploader rewrites the send-time fields of a stored ping for every type except 9.
     */
    int getType();
}
