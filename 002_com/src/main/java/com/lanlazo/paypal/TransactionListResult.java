/*
 * Holds the outcome of a transaction list request: the inherited result code and token, plus a
 * list of per-transaction status records. The parser fills these records field by field, and each
 * record prints its own public fields through reflection.
 */
package com.lanlazo.paypal;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Contains the result of a transaction list request.
 */
public class TransactionListResult extends Result {
    
    public static class TransactionStatusItem {
        public int transactionID;
        public String submittedDate;
        public int enteredAmountInCents;
        public boolean IQAPassed;
        public String IQAMessage;
        public String summaryStatus;
        public int category;
        public String detailedStatus;
        public int processorStatusDate;

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("[");
            // getFields returns the public fields, so all nine item fields are printed, in no
            // fixed order; a null field prints as null.
            Field[] fields = getClass().getFields();
            for (Field f : fields) {
                try {
                    b.append(f.getName() + "=" + f.get(this) + " ");
                } catch (IllegalAccessException e) {
                    // inaccessible fields are skipped
                }
            }
            b.append(']');
            return b.toString();
        }
    }

    /**
     * All TransactionStatusItem instances in the response.
     */
    public List<TransactionStatusItem> allTransactions;
    
}
