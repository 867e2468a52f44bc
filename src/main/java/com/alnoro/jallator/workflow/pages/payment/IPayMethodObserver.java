package com.alnoro.jallator.workflow.pages.payment;

import org.json.JSONObject;

/**
 * Observer of one checkout request of the payment.sub factories.
 */
public interface IPayMethodObserver {
    void processPreExecute();

    void processSucceededResult(JSONObject result);

    void processFailedResult(JSONObject result);

    void processNullResult();
}
