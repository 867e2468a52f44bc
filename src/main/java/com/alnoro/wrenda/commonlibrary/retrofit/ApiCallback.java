package com.alnoro.wrenda.commonlibrary.retrofit;

import io.reactivex.observers.DisposableObserver;
import retrofit2.HttpException;

/**
 * Receives the result of a RetrofitManager request on the main thread: onSuccess with the
 * response, or onFailure with a message, and then onFinish in both cases.
 */
public abstract class ApiCallback<T> extends DisposableObserver<T> {

    public abstract void onSuccess(T model);

    public abstract void onFailure(String msg);

    public abstract void onFinish();

    @Override
    public void onNext(T model) {
        onSuccess(model);
    }

    @Override
    public void onError(Throwable e) {
        String msg;
        if (e instanceof HttpException) {
            msg = "HTTP " + ((HttpException) e).code() + " " + ((HttpException) e).message();
        } else {
            msg = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        onFailure(msg);
        onFinish();
    }

    @Override
    public void onComplete() {
        onFinish();
    }
}
