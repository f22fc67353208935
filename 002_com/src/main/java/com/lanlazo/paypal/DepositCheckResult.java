package com.lanlazo.paypal;

/**
 * Contains the result of a check deposit request. In addition to the general result,
 * it holds the transaction details returned by the service.
 */
public class DepositCheckResult extends Result {
    /**
     * Amount is an integer count of cents, so 1234 means 12.34.
     */
    public int transactionID;
    public String submittedDate;
    public int enteredAmountInCents;
    public boolean IQAPassed;
    public String IQAMessage;
    public String summaryStatus;
    public int category;
    public String detailedStatus;
    public int processorStatusDate;
}
