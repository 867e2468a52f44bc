/*
 * Holds nine values from its constructor and, for each reply object, hands them with the reply to
 * MergeApiRequest's static handler. Nothing is copied: the handler gets the same objects each
 * time, so changes it makes to the AtomicBoolean and AtomicInteger are seen by every other holder
 * of them.
 */
package com.alnoro.jallator.utilities.networking;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.functions.Consumer;

import org.json.JSONObject;

/**
 * This Consumer forwards each emitted object, cast to JSONObject, to
 * MergeApiRequest.lambda$sendMergeRequest$0, along with the constructor values in field order. Any
 * other type fails the cast with ClassCastException.
 */
public final class MergeRequestReplyConsumer implements Consumer {
    /**
     * All fields are final and set once, so every accept call passes the same references.
     */
    public final MergeApiRequest mergeApiRequest;
    public final AtomicBoolean result;
    public final AtomicInteger retryTime;
    public final String rId;
    public final long startTime;
    public final List keys;
    public final ServerApi.ApiCallback callBack;
    public final io.reactivex.disposables.CompositeDisposable disposable;
    public final boolean needRefreshPrefs;

    public MergeRequestReplyConsumer(MergeApiRequest mergeApiRequest, AtomicBoolean result, AtomicInteger retryTime, String rId, long startTime, List keys, ServerApi.ApiCallback callBack, io.reactivex.disposables.CompositeDisposable disposable, boolean needRefreshPrefs) {
        this.mergeApiRequest = mergeApiRequest;
        this.result = result;
        this.retryTime = retryTime;
        this.rId = rId;
        this.startTime = startTime;
        this.keys = keys;
        this.callBack = callBack;
        this.disposable = disposable;
        this.needRefreshPrefs = needRefreshPrefs;
    }

    @Override
    public final void accept(Object obj) {
        // The argument order must match the handler's parameter order, with the reply last.
        MergeApiRequest.lambda$sendMergeRequest$0(this.mergeApiRequest, this.result, this.retryTime, this.rId, this.startTime, this.keys, this.callBack, this.disposable, this.needRefreshPrefs, (JSONObject) obj);
    }
}
