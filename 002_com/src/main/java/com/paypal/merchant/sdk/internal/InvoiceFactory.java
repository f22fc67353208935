/*
 * Keeps a small pool of draft invoices, hands them out and refills the pool, registering new
 * drafts with the invoice service on a background thread. initializeInvoicePool must run first,
 * since an unseeded pool is empty and yields null. Each createNewInvoice takes the oldest draft,
 * may replace its buyer, prices its single cart item and recalculates. The pool and the set of
 * drafts under registration are guarded by the factory's monitor, which the synchronized methods
 * and the worker thread share.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.shopping.CartItem;
import com.paypal.merchant.sdk.internal.domain.BuyerInfoImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceImpl;
import com.paypal.merchant.sdk.internal.domain.InvoiceStatus;
import com.paypal.merchant.sdk.internal.service.InvoiceServiceImpl;
import com.paypal.merchant.sdk.internal.service.ServiceCallback;
import com.paypal.merchant.sdk.internal.util.Logging;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class InvoiceFactory {
    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static InvoiceFactory sInvoiceFactory = new InvoiceFactory();
    private static final int INVOICE_POOL_MAX_SIZE = 30;
    private static final int INVOICE_POOL_STEP_SIZE = 5;

    /**
     * With both values at 1, drawing the last pooled draft adds one replacement at once, so a
     * seeded pool never stays empty.
     */
    private static final int INVOICE_POOL_INIT_SIZE = 1;
    private static final int INVOICE_POOL_REALLOCATION_THRESHOLD = 1;

    public static InvoiceFactory getInstance(){
        return sInvoiceFactory;
    }
    private ArrayList<Invoice> mDraftInvoices = new ArrayList<Invoice>();
    // Drafts whose registration is under way, so that a second thread does not register them too
    private final Set<Invoice> mRegistering = Collections.newSetFromMap(new IdentityHashMap<Invoice, Boolean>());

    private InvoiceFactory() {
    }

    /**
     * Discards any pooled drafts, adds fresh ones with a fixed email and a 59.0 amount, then
     * starts a thread to register them; drafts already handed out are unaffected.
     */
    public synchronized void initializeInvoicePool() {
        mDraftInvoices.clear();

        if (mDraftInvoices.isEmpty()) {
            for (int i = 0; i < INVOICE_POOL_INIT_SIZE; i++) {
                Invoice inv = new Invoice("noreply@mail.example", new BigDecimal("59.0"));
                mDraftInvoices.add(inv);
            }
        }

        InvoicePoolInitThread invoiceCreationThread = new InvoicePoolInitThread();
        invoiceCreationThread.start();
    }

    /**
     * The returned draft may still lack an id, since registration is asynchronous; its service
     * invoice was built from the 59.0 total at registration time.
     */
    public Invoice createNewInvoice(BigDecimal amount) {
        Invoice inv = retrieveInvoiceFromPool();
        inv.getShoppingCart().getCartItems().get(0).setPrice(amount);
        inv.getShoppingCart().recalculate();
        return inv;
    }

    /**
     * Replaces the draft's buyer with one built from the given email before pricing the cart.
     */
    public Invoice createNewInvoice(String buyerEmail, BigDecimal amount) {
        Invoice inv = retrieveInvoiceFromPool();
        inv.setBuyerInfo(new BuyerInfoImpl.Builder().setEmail(buyerEmail).build());
        inv.getShoppingCart().getCartItems().get(0).setPrice(amount);
        inv.getShoppingCart().recalculate();
        return inv;
    }

    public Invoice createNewInvoice(BuyerInfo buyerInfo, BigDecimal amount) {
        Invoice inv = retrieveInvoiceFromPool();
        inv.setBuyerInfo(buyerInfo);
        inv.getShoppingCart().getCartItems().get(0).setPrice(amount);
        inv.getShoppingCart().recalculate();
        return inv;
    }

    /**
     * Example: with one draft pooled, the call removes it, sees size 0 below the threshold of 1,
     * adds a new draft and starts a thread for it, then returns the removed one.
     */
    private synchronized Invoice retrieveInvoiceFromPool() {
        if (mDraftInvoices.isEmpty()) {
            return null;
        } else {
            Invoice inv = mDraftInvoices.remove(0);
            if (mDraftInvoices.size() < INVOICE_POOL_REALLOCATION_THRESHOLD) {

                for (int i = 0; i < INVOICE_POOL_INIT_SIZE; i++) {
                    Invoice inv2 = new Invoice("noreply@mail.example", new BigDecimal("59.0"));
                    mDraftInvoices.add(inv2);
                }
                InvoicePoolInitThread invoiceCreationThread = new InvoicePoolInitThread();
                invoiceCreationThread.start();
            }
            return inv;
        }
    }

    // Registers every pooled invoice that has no id yet with the invoice service
    class InvoicePoolInitThread extends Thread {
        /**
         * Snapshots, under the factory lock, drafts with no id that mRegistering accepts, so
         * concurrent threads never register the same draft twice; service calls run outside the
         * lock.
         */
        @Override
        public void run() {
            ArrayList<Invoice> drafts = new ArrayList<Invoice>();
            synchronized (InvoiceFactory.this) {
                for (Invoice draft : mDraftInvoices) {
                    if (null == draft.getInvoiceID() && mRegistering.add(draft)) {
                        drafts.add(draft);
                    }
                }
            }
            for (int k = 0; k < drafts.size(); k++) {
                final Invoice inv = drafts.get(k);
                // Skips a draft that got an id after the snapshot; drafts already handed out are
                // still registered, and the callback updates the object the caller holds.
                if (null == inv.getInvoiceID()) {
                    // The service registers an InvoiceImpl with the pooled invoice's buyer email and total.
                    InvoiceServiceImpl.getInstance().createInvoice(
                            new InvoiceImpl(inv.getBuyerInfo().getEmail(), inv.getShoppingCart().getGrandTotal()),
                            new ServiceCallback<InvoiceStatus>() {

                                @Override
                                public void invoke(InvoiceStatus response) {
                                    // On success the draft takes the service's URL, id and number
                                    // plus the merchant active at callback time; on failure its id
                                    // stays null.
                                    if (isSuccess()) {
                                        inv.setInvoiceUrl(response.getUrl());
                                        inv.setInvoiceID(response.getInvoiceId());
                                        inv.setInvoiceNumber(response.getInvoiceNumber());
                                        inv.setMerchant(
                                                MerchantManagerImpl.getInstance().getActiveMerchant());
                                    } else {
                                        Logging.e("PPHSDK",
                                                "Errors while attempting to create invoice inside of factory.");
                                    }
                                    // Removing the draft in both cases lets a later thread retry
                                    // one whose registration failed.
                                    synchronized (InvoiceFactory.this) {
                                        mRegistering.remove(inv);
                                    }
                                }
                            });
                }

            }
        }
    }
}
