/*
 * Builds one processor per config tag and keeps them in a list that the config load fills and that
 * the event dispatch reads. Each processor gets its own dictionary, with the config globals
 * applied first and then the tag's values. It also gets the tag's URL template, a ping sender
 * bound to the tag index, and this manager as its ping callback. Every method that touches the
 * list holds the instance lock, so a reload cannot interleave with a lookup.
 */
package com.torvetia.app.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The processor manager: builds one processor for each tag of the config, by the tag's product
 * (dcrvod, dcrlive, dtvr), and finds the template of a stored ping.
 */
class DcrProcessor implements PingCallback {
    static final String PRODUCT_VOD = "dcrvod";
    static final String PRODUCT_LIVE = "dcrlive";
    /**
     * No branch of createProcessors matches this product, so a dcrstatic tag is logged and
     * skipped; isDcrStatic checks it against the loaded products instead.
     */
    static final String PRODUCT_STATIC = "dcrstatic";
    static final String PRODUCT_DTVR = "dtvr";

    private final AppApi appApi;
    private final List<ProcessorBase> processors = new ArrayList<>();
    private Notifier.CompletionListener completionListener;

    DcrProcessor(AppApi appApi) {
        this.appApi = appApi;
    }

    void setCompletionListener(Notifier.CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    synchronized void createProcessors(AppDictionary config) {
        // Clearing first makes a repeated config load replace the processors instead of appending
        // to them.
        processors.clear();
        for (AppDictionary.Tag tag : config.getTags()) {
            // A fresh dictionary per tag keeps one processor's values out of the others.
            AppDictionary dictionary = new AppDictionary(appApi);
            dictionary.applyValues(appApi.getConfig().getGlobalsMap());
            dictionary.applyValues(tag.values);
            ProcessorBase processor;
            if (PRODUCT_VOD.equalsIgnoreCase(tag.product)) {
                processor = new DcrProcessorPrimary(tag.index, dictionary, appApi);
            } else if (PRODUCT_LIVE.equalsIgnoreCase(tag.product)) {
                processor = new DcrProcessorSecondary(tag.index, dictionary, appApi);
            } else if (PRODUCT_DTVR.equalsIgnoreCase(tag.product)) {
                processor = new LiveSegmentSession(tag.index, dictionary, appApi);
            } else {
                appApi.log('W', "No processor for product (%s) of tag (%s)", tag.product, tag.comment);
                // A skipped tag leaves the list shorter than the tag list, so a ping stored under
                // its index finds no template.
                continue;
            }
            processor.pingFormat = tag.url;
            processor.launchPing = tag.values;
            processor.pingSender = new PingSender(appApi.getPingDatabase(), tag.index);
            processor.pingCallback = this;
            // The listener is copied at creation, so setCompletionListener must run before
            // createProcessors to reach these processors.
            processor.completionListener = completionListener;
            processors.add(processor);
        }
    }

    synchronized List<ProcessorBase> getProcessors() {
        // Callers get a copy, so they can iterate without the lock while a reload clears the list.
        return new ArrayList<>(processors);
    }

    synchronized PingTemplate getPingTemplate(int templateId) {
        for (ProcessorBase processor : processors) {
            // The id is the tag index; the first match wins, and null comes back when no processor
            // has that id.
            if (processor.id == templateId) {
                return processor;
            }
        }
        return null;
    }

    /**
     * This instance is the master when its config says so (nol_master).
     */
    boolean isMaster() {
        AppDictionary config = appApi.getConfig().getDictionary();
        // With no config dictionary loaded yet, the instance is never master.
        return config != null && config.getBoolean("nol_master");
    }

    boolean isDcrStatic() {
        return appApi.getConfig().getLoadedProducts().contains(PRODUCT_STATIC);
    }

    @Override
    public String getPingData(AppDictionary dictionary) {
        String assetId = dictionary.getValue("nol_assetid");
        // A missing asset id becomes "", so the stored data is never null.
        return assetId == null ? "" : assetId;
    }
}
