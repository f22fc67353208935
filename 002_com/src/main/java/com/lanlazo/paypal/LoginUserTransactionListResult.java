package com.lanlazo.paypal;

/**
 * Contains the result of a combined login and transaction list request.
 * See {@link LoginResult} and {@link TransactionListResult}.
 */
public class LoginUserTransactionListResult extends Result {
    /**
     * The combined parser creates either nested result when it is null.
     */
    public LoginResult loginResult;
    public TransactionListResult transactionListResult;
}
