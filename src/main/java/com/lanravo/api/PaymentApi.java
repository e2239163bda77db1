package com.lanravo.api;

/**
 * Calls on the payment endpoint, built by ApiTransactions. The SDK makes none of them itself.
 */
public interface PaymentApi {
}
