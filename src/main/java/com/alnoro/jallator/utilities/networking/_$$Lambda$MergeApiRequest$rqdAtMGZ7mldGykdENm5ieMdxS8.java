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
public final class _$$Lambda$MergeApiRequest$rqdAtMGZ7mldGykdENm5ieMdxS8 implements Consumer {
    public final MergeApiRequest f$0;
    public final AtomicBoolean f$1;
    public final AtomicInteger f$2;
    public final String f$3;
    public final long f$4;
    public final List f$5;
    public final ServerApi.ApiCallback f$6;
    public final io.reactivex.disposables.CompositeDisposable f$7;
    public final boolean f$8;

    public _$$Lambda$MergeApiRequest$rqdAtMGZ7mldGykdENm5ieMdxS8(MergeApiRequest mergeApiRequest, AtomicBoolean atomicBoolean, AtomicInteger atomicInteger, String str, long value, List list, ServerApi.ApiCallback apiCallback, io.reactivex.disposables.CompositeDisposable disposables, boolean flag) {
        this.f$0 = mergeApiRequest;
        this.f$1 = atomicBoolean;
        this.f$2 = atomicInteger;
        this.f$3 = str;
        this.f$4 = value;
        this.f$5 = list;
        this.f$6 = apiCallback;
        this.f$7 = disposables;
        this.f$8 = flag;
    }

    @Override
    public final void accept(Object obj) {
        MergeApiRequest.lambda$sendMergeRequest$0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, (JSONObject) obj);
    }
}
