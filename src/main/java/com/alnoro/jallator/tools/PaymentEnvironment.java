package com.alnoro.jallator.tools;

/**
 * StagePayConfig under the name the holiday card checkout uses.
 */
public class PaymentEnvironment extends StagePayConfig {
}
