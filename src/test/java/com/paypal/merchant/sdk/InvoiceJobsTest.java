package com.paypal.merchant.sdk;

import static com.paypal.merchant.sdk.SdkTestSupport.backendInvoice;
import static com.paypal.merchant.sdk.SdkTestSupport.dec;
import static com.paypal.merchant.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.paypal.merchant.sdk.SdkTestSupport.Result;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.Tip;
import com.paypal.merchant.sdk.internal.exception.ServiceError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

/** Building an invoice and its totals; saving, syncing, sending and cancelling it. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceJobsTest {

    @After
    public void awaitRequestsAnswered() throws Exception {
        SdkTestSupport.awaitRequestsAnswered();
    }

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.signIn();
    }

    /** Two lattes at 15.00 with 8% tax, a 10.00 muffin, 10% off, a 6.00 tip, 5.00 shipping taxed at 10%. */
    private static Invoice cart() {
        Invoice inv = DomainFactory.newEmptyInvoice();
        inv.addItem(DomainFactory.newInvoiceItem("Latte", "latte", dec("15.00"),
                DomainFactory.newTaxRate("Sales", dec("0.08"))), dec("2"));
        inv.addItem(DomainFactory.newInvoiceItem("Muffin", "muffin", dec("10.00")), BigDecimal.ONE);
        inv.setDiscount(DomainFactory.newDiscount(Discount.Type.PercentOff, dec("10")));
        inv.setTip(new Tip(Tip.Type.AMOUNT, dec("6.00")));
        inv.setShipping(DomainFactory.newShipping(dec("5.00"), DomainFactory.newTaxRate("Ship", dec("0.10"))));
        return inv;
    }

    /** Saves the invoice and checks that the back-end took it. */
    private static void save(Invoice inv) {
        Result<Boolean, PPError<PPError.BasicErrors>> saved = new Result<>();
        inv.save(saved);
        assertEquals(Boolean.TRUE, saved.await().value);
    }

    // The discount is shared out before tax: the lattes carry 3.00 of it, so tax is 8% of 27.00.
    @Test
    public void invoiceTotals() {
        Invoice inv = cart();
        assertEquals(dec("40.00"), inv.getSubTotal());
        assertEquals(dec("4.00"), inv.getDiscountTotal());
        assertEquals(dec("2.16"), inv.getTaxAmount());
        assertEquals(dec("6.00"), inv.getTipAmount());
        // 40.00 + 2.16 - 4.00 + 6.00 + 5.00 + 0.50 shipping tax
        assertEquals(dec("49.66"), inv.getGrandTotal());
        assertEquals(0, dec("3").compareTo(inv.getTotalOfAllQuantities()));
    }

    // The totals follow each change: the same item added again, a quantity for a new item, tax
    // switched off, an item removed, and a shipping tax rate of 8.25%.
    @Test
    public void totalsFollowEachChange() {
        Invoice inv = DomainFactory.newEmptyInvoice();
        inv.addItem(DomainFactory.newInvoiceItem("Latte", "latte", dec("4.50")), BigDecimal.ONE);
        inv.addItem(DomainFactory.newInvoiceItem("Latte", "latte", dec("4.50")), BigDecimal.ONE);
        assertEquals(dec("9.00"), inv.getSubTotal());
        InvoiceItem muffin = DomainFactory.newInvoiceItem("Muffin", "muffin", dec("10.00"),
                DomainFactory.newTaxRate("Sales", dec("0.08")));
        inv.setQuantityForItem(muffin, dec("3"));
        assertEquals(dec("41.40"), inv.getGrandTotal()); // 9.00 + 30.00 + 2.40 tax
        inv.setTaxEnabled(false);
        assertEquals(dec("39.00"), inv.getGrandTotal());
        inv.removeItem(muffin);
        assertEquals(dec("9.00"), inv.getGrandTotal());
        inv.setShipping(DomainFactory.newShipping(dec("10.00"), DomainFactory.newTaxRate("Ship", dec("8.25"))));
        assertEquals(dec("19.83"), inv.getGrandTotal()); // 9.00 + 10.00 + 0.825 shipping tax
    }

    // The back-end stores and charges the SDK's totals, with the discounts and with tax switched off.
    @Test
    public void discountedAndUntaxedInvoicesChargedAtSdkTotals() throws Exception {
        Invoice discounted = cart();
        SdkTestSupport.keyedPayment(discounted);
        assertEquals(0, dec("49.66").compareTo(new BigDecimal(backendInvoice(discounted.getId()).getString("total"))));

        Invoice untaxed = DomainFactory.newEmptyInvoice();
        untaxed.setTaxEnabled(false);
        untaxed.addItem(DomainFactory.newInvoiceItem("Latte", "latte", dec("15.00"),
                DomainFactory.newTaxRate("Sales", dec("0.08"))), dec("2"));
        InvoiceItem muffin = DomainFactory.newInvoiceItem("Muffin", "muffin", dec("10.00"));
        muffin.setLineItemDiscount(DomainFactory.newDiscount(Discount.Type.TotalOff, dec("1.00")));
        untaxed.addItem(muffin, BigDecimal.ONE);
        untaxed.setDiscount(DomainFactory.newDiscount(Discount.Type.PercentOff, dec("10")));
        assertEquals(dec("35.10"), untaxed.getGrandTotal()); // 39.00 less 10%, no tax
        SdkTestSupport.keyedPayment(untaxed);
        JSONObject held = backendInvoice(untaxed.getId());
        assertEquals("PAID", held.getString("status"));
        assertEquals(0, dec("35.10").compareTo(new BigDecimal(held.getString("total"))));

        // A line PercentOff is a fraction of the line; shipping tax is added with tax-inclusive prices too.
        Invoice scones = DomainFactory.newEmptyInvoice();
        InvoiceItem scone = DomainFactory.newInvoiceItem("Scone", "scone", dec("3.00"));
        scone.setLineItemDiscount(DomainFactory.newDiscount(Discount.Type.PercentOff, dec("0.25")));
        scones.addItem(scone, dec("2"));
        Invoice inclusive = cart();
        inclusive.setTaxInclusive(true);
        for (Invoice inv : new Invoice[] {scones, inclusive}) {
            save(inv);
            assertEquals(0, inv.getGrandTotal().compareTo(new BigDecimal(backendInvoice(inv.getId()).getString("total"))));
        }
        assertEquals(dec("4.50"), scones.getGrandTotal());
        assertEquals(dec("47.50"), inclusive.getGrandTotal());
    }

    // Invoice totals' branches: discount taken after tax, and tax already included in the prices.
    @Test
    public void discountAfterTaxAndInclusiveTax() {
        Invoice inv = cart();
        inv.setTaxCalculatedAfterDiscount(false);
        assertEquals(dec("2.40"), inv.getTaxAmount());
        assertEquals(dec("4.24"), inv.getDiscountTotal()); // 10% of 40.00 + 2.40
        assertEquals(dec("49.66"), inv.getGrandTotal());

        inv.setTaxInclusive(true);
        assertEquals(dec("2.00"), inv.getTaxAmount()); // 27.00 holds 2.00 of tax at 8%
        assertEquals(dec("47.50"), inv.getGrandTotal()); // the tax is not added again
    }

    // Save, then the back-end holds the SDK's total; load it back by id.
    @Test
    public void saveAndSyncInvoice() throws Exception {
        Invoice inv = DomainFactory.newEmptyInvoice();
        inv.addItem(DomainFactory.newInvoiceItem("Scone", "scone", dec("12.50"),
                DomainFactory.newTaxRate("Sales", dec("0.08"))), dec("2"));
        inv.setTip(new Tip(Tip.Type.AMOUNT, dec("3.00")));
        inv.setShipping(DomainFactory.newShipping(dec("4.00")));
        assertEquals(dec("34.00"), inv.getGrandTotal()); // 25.00 + 2.00 tax + 3.00 + 4.00

        save(inv);
        assertNotNull(inv.getId());
        assertNotNull(inv.getInvoiceNumber());
        JSONObject held = backendInvoice(inv.getId());
        assertEquals(0, dec("34.00").compareTo(new BigDecimal(held.getString("total"))));

        Invoice loaded = DomainFactory.newInvoiceFromId(inv.getId());
        waitFor(() -> !loaded.getItems().isEmpty());
        assertEquals(inv.getInvoiceNumber(), loaded.getInvoiceNumber());
        InvoiceItem item = loaded.getItems().get(0);
        assertEquals("Scone", item.getName());
        assertEquals(0, dec("12.50").compareTo(item.getPrice()));
        assertEquals(0, dec("2").compareTo(loaded.getQuantityForItem(item)));
        assertEquals(dec("2.00"), loaded.getTaxAmount());

        // Prices and rates come back exact, a taxed item keeps its description, two items of one price stay apart,
        // and a loaded item, which has no inventory id, can be removed beside items of other prices.
        Invoice mixed = DomainFactory.newEmptyInvoice();
        InvoiceItem tea = DomainFactory.newInvoiceItem("Tea", "tea", dec("10.10"), DomainFactory.newTaxRate("Sales", dec("0.0825")));
        tea.setDescription("Earl Grey");
        mixed.addItem(tea, dec("2"));
        mixed.addItem(DomainFactory.newInvoiceItem("Latte", "latte", dec("4.50")), BigDecimal.ONE);
        mixed.addItem(DomainFactory.newInvoiceItem("Mocha", "mocha", dec("4.50")), dec("2"));
        save(mixed);
        Invoice back = DomainFactory.newInvoiceFromId(mixed.getId());
        waitFor(() -> back.getItems().size() == 3);
        InvoiceItem backTea = back.getItems().get(0);
        assertEquals(0, dec("10.10").compareTo(backTea.getPrice()));
        assertEquals(0, dec("0.0825").compareTo(backTea.getTaxRate().getRate()));
        assertEquals("Earl Grey", backTea.getDescription());
        assertEquals(0, dec("33.70").compareTo(back.getSubTotal()));
        back.removeItem(back.getItems().get(2));
        assertEquals(0, dec("24.70").compareTo(back.getSubTotal()));
    }

    // Send and cancel are not offered under OAuth; under session (Hybrid) credentials they reach the back-end.
    @Test
    public void sendAndCancelInvoice() throws Exception {
        Invoice inv = DomainFactory.newInvoiceWithFixedAmountItem(dec("20.00"));
        for (boolean send : new boolean[] {true, false}) {
            try {
                if (send) {
                    inv.send(new Result<>());
                } else {
                    inv.cancel(new Result<>());
                }
                fail("expected ServiceError 01045");
            } catch (ServiceError e) {
                assertEquals("01045", e.getErrorCode());
            }
        }

        SdkTestSupport.setHybridCredentials();
        try {
            save(inv);
            Result<Boolean, PPError<PPError.BasicErrors>> sent = new Result<>();
            inv.send(sent);
            assertEquals(Boolean.TRUE, sent.await().value);
            assertEquals("PENDING", backendInvoice(inv.getId()).getString("status"));
            Result<Boolean, PPError<PPError.BasicErrors>> canceled = new Result<>();
            inv.cancel(canceled);
            assertEquals(Boolean.TRUE, canceled.await().value);
            assertEquals("CANCELED", backendInvoice(inv.getId()).getString("status"));
        } finally {
            SdkTestSupport.setOAuthCredentials();
        }
    }
}
