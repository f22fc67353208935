/*
 * Models a merchant invoice that works as a cart. It holds line items with quantities, an
 * invoice-level discount, shipping, a tip and tax settings. Most mutators call recalculate, which
 * runs the static Tools helpers in a fixed order: subtotal first, then discount and tax in an
 * order chosen by the tax flags, then the grand total. It then notifies the registered update
 * listeners. The sync, save, send and cancel calls go through the invoice service singleton and
 * report to a handler, copying any returned identifiers onto this instance. Builder assembles or
 * copies invoices and always ends with recalculate.
 */
package com.paypal.merchant.sdk.internal.domain;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.PaymentMethod;
import com.paypal.merchant.sdk.domain.PaymentTerms;
import com.paypal.merchant.sdk.domain.ReceiptDetails;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;
import com.paypal.merchant.sdk.domain.shopping.Tip;
import com.paypal.merchant.sdk.internal.MerchantManagerImpl;
import com.paypal.merchant.sdk.internal.TransactionRecordImpl;
import com.paypal.merchant.sdk.internal.domain.shopping.DiscountImpl;
import com.paypal.merchant.sdk.internal.domain.shopping.ShippingImpl;
import com.paypal.merchant.sdk.internal.exception.ServiceError;
import com.paypal.merchant.sdk.internal.service.InvoiceService;
import com.paypal.merchant.sdk.internal.service.InvoiceServiceImpl;
import com.paypal.merchant.sdk.internal.service.ServiceCallback;
import com.paypal.merchant.sdk.internal.util.BigDecimalUtils;
import com.paypal.merchant.sdk.internal.util.StringUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InvoiceImpl implements Invoice, Serializable {


    /**
     * Items in insertion order; totals iterate this list, while quantities live in mItemQuantities
     * keyed by the same objects, so every mutation must update both together.
     */
    private List<InvoiceItem> mItems = new ArrayList<InvoiceItem>();
    /**
     * Quantity per item, found through the item's equals and hashCode; getQuantityForItem reports
     * a missing entry as zero.
     */
    private HashMap<InvoiceItem, BigDecimal> mItemQuantities = new HashMap<InvoiceItem, BigDecimal>();
    /**
     * Starts at the shared Empty sentinels, so a new invoice has a discount and a shipping object
     * without the caller setting one.
     */
    private Discount mDiscount = DiscountImpl.Empty;
    private Shipping mShipping = ShippingImpl.Empty;
    /**
     * Set to zero by the no-argument constructor; the other constructors leave it null until
     * something calls recalculate.
     */
    private BigDecimal mSubTotal = null;
    /**
     * Null until recalculate first runs; getTaxAmount reports null as zero.
     */
    private BigDecimal mTaxAmount;
    private BigDecimal  mGrandTotal = null;
    private BigDecimal mDiscountedAmount;
    /**
     * Null means no tip, in which case getTipAmount returns zero.
     */
    private Tip mTip;
    /**
     * Invoice-level discount in currency units, written only by recalculate through one of the two
     * discount helpers.
     */
    private BigDecimal mDiscountTotal = BigDecimal.ZERO;


    private boolean mIsPaid;
    private boolean mTaxEnabled = true;
    private boolean mTaxInclusive = false;
    private boolean mTaxCalculatedAfterDiscount = true;
    private String mTxNum;
    /**
     * Counter of charge attempts above the allowed maximum; only stored and read here.
     */
    private int mChargeAboveMaximumAllowedCount = 0;
    private String mCashierId;
    /**
     * Filled from the SDK-wide referrer code by the no-argument constructor, and replaced by the
     * merchant's code in setMerchant.
     */
    private String mReferrerCode = null;
    /**
     * Stored by setCustomAmount only; no total computed in this class includes it.
     */
    private BigDecimal mCustomAmount;
    private String mCustomAmountDescription;

    /**
     * Kept free of duplicates by addFlag.
     */
    private List<InvoiceFlag> mFlags = new ArrayList<InvoiceFlag>();

    private Merchant mMerchant;
    private BuyerInfo mBuyerInfo;

    private String mInvoiceId;
    private String mInvoiceNumber;
    private String mInvoiceUrl;
    private String mMerchantMemo;

    private PaymentTerms mPaymentTerms;
    private PaymentMethod mPaymentMethod;
    private Date mInvoiceDate;
    private Date mDueDate;
    private Invoice.Status mStatus;
    private boolean mIsDirty;

    /**
     * Created lazily by addTransactionRecord, so it is null until the first record is added.
     */
    private  ArrayList<TransactionRecord> mTransactionRecords;
    private ReceiptDetails mReceiptDetails;
    private String mSoftDescriptor;
    
    /**
     * A copy-on-write list lets listeners add or remove themselves during dispatch without a
     * ConcurrentModificationException, because each loop walks a snapshot.
     */
    private transient CopyOnWriteArrayList<InvoiceUpdateListener>mInvoiceUpdateListeners = new CopyOnWriteArrayList<>();

    /**
     * Listeners belong to the running payment, so they are not written with the invoice; a
     * restored invoice starts with none.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // defaultReadObject leaves the transient list null, so it must be recreated here or the
        // first recalculate after a restore would fail in dispatchInvoiceUpdatedEvent.
        in.defaultReadObject();
        mInvoiceUpdateListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * The no-argument constructor that Builder.build uses: invoiceSetup supplies defaults, then
     * the totals are set to zero so the getters return zero rather than null on an empty invoice.
     */
    public  InvoiceImpl() {
        invoiceSetup("noreply@merchant.example");
        this.mMerchant = MerchantManagerImpl.getInstance().getActiveMerchant();

        // The referrer code is copied only when the SDK reports a non-empty one; otherwise it
        // stays null.
        if (StringUtil.isNotEmpty(PayPalHereSDK.getReferrerCode())) {
            mReferrerCode = PayPalHereSDK.getReferrerCode();
        }
        mBuyerInfo = new com.paypal.merchant.sdk.internal.domain.BuyerInfoImpl.Builder().setEmail("noreply@merchant.example").build();

        // Payment terms and zero totals are set after invoiceSetup, so these values win over
        // anything it assigned.
        mPaymentTerms = PaymentTerms.DUE_ON_RECEIPT;
        mSubTotal = BigDecimal.ZERO;
        mGrandTotal = BigDecimal.ZERO;
    }

    /**
     * The amount becomes one item with quantity one, and addItem recalculates, so the totals
     * reflect the amount as soon as the constructor returns.
     */
    public InvoiceImpl(String _buyerEmail, BigDecimal _amount) {
        invoiceSetup(_buyerEmail);
        InvoiceItem item = new InvoiceItemImpl("Amount", "0", _amount);
        addItem(item, BigDecimal.ONE);
    }

    /**
     * No item is added and recalculate is not called, so the subtotal and grand total stay null
     * until the first mutation.
     */
    public InvoiceImpl(String _buyerEmail) {
        invoiceSetup(_buyerEmail);
    }

    /**
     * Uses the given buyer object as is instead of building one from an email address.
     */
    public InvoiceImpl(BuyerInfo _buyerInfo) {
        invoiceSetup(_buyerInfo);
    }

    /**
     * Same as the email-and-amount constructor, but keeps the given buyer object.
     */
    public InvoiceImpl(BuyerInfo _buyerInfo, BigDecimal _amount) {
        invoiceSetup(_buyerInfo);
        InvoiceItem item = new InvoiceItemImpl("Amount", "0", _amount);
        addItem(item, BigDecimal.ONE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BigDecimal getGrandTotal() {
        // Returns the value cached by the last recalculate; nothing is computed on read.
        return mGrandTotal;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public BigDecimal getSubTotal() {
        return mSubTotal;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Discount getDiscount() {
        return mDiscount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDiscount(Discount _discount) {
        // A null discount is accepted, because both discount helpers check for null before using
        // it and then yield zero.
        mDiscount = _discount;
        recalculate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Shipping getShipping() {
        return mShipping;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setShipping(Shipping _shippingInfo) {
        // The grand total includes shipping only when ShippingImpl.Validators.isValid accepts it,
        // so an invalid shipping object leaves the total unchanged.
        mShipping = _shippingInfo;
        recalculate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Merchant getSeller() {
        return mMerchant;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCustomAmount(BigDecimal _customAmount, String _customAmountName) {
        // Only stores the values: no recalculate runs, so no total changes.
        mCustomAmount = _customAmount;
        mCustomAmountDescription = _customAmountName;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getMemo() {
        return mMerchantMemo;
    }

    @Override
    public String getCardLastFour() {
        return null;
    }

    @Override
    public String getId() {
        return mInvoiceId;
    }


    @Override
    public String getAsJSON() {
        // Builds a fresh JSON object through the service converter on every call, so it reflects
        // the current field values.
        return InvoiceServiceImpl.Converters.toJSONObject(this).toString();
    }


    public void sync(final DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> handler) {
        // With a null handler, no request is made. The response fills this invoice in place, so
        // on success only true is reported.
        if (null == handler) {
            return;
        }
        // getInvoice is given this instance. isSuccess, hasErrors and getErrors inside the
        // callback belong to the ServiceCallback and describe the finished call.
        InvoiceService invoiceService = InvoiceServiceImpl.getInstance();
        invoiceService.getInvoice(this, new ServiceCallback<InvoiceImpl>() {
            @Override
            public String getCorrelationId() {
                return null;
            }

            @Override
            public void invoke(InvoiceImpl response) {
                // Exactly one handler method runs. Success needs a non-null response; otherwise
                // the first service error is reported as Failure, and if there is none the result
                // is Unknown.
                if (isSuccess() && null != response) {
                    handler.onSuccess(true);
                } else if (hasErrors()) {
                    List<ServiceError> errors = getErrors();
                    // Only the first error's code and message reach the handler; any further
                    // errors are dropped.
                    ServiceError e = errors.get(0);
                    handler.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Failure, e.getErrorCode(), e.getMessage()));
                } else {
                    handler.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Unknown, "An unknown error occurred while performing this operation."));
                }
            }
        });
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void save(final DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> handler) {
        // Updates the invoice remotely. send and cancel identify the invoice by mInvoiceId, which
        // is set here or through setInvoiceID, so one of those must happen first.
        InvoiceService invoiceService = InvoiceServiceImpl.getInstance();
        invoiceService.updateInvoice(this, new ServiceCallback<InvoiceStatus>() {
            @Override
            public String getCorrelationId() {
                return null;
            }

            @Override
            public void invoke(InvoiceStatus response) {
                if (isSuccess() && null != response) {
                    // Update the invoice
                    mInvoiceId = response.getInvoiceId();
                    mInvoiceUrl = response.getUrl();
                    mInvoiceNumber = response.getInvoiceNumber();
                    handler.onSuccess(true);
                } else if (hasErrors()) {
                    List<ServiceError> errors = getErrors();
                    ServiceError e = errors.get(0);
                    handler.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Failure, e.getErrorCode(), e.getMessage()));
                } else {
                    handler.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Unknown, "An unknown error occurred while performing this operation."));
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void send(final DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> handler) {
        final InvoiceService invoiceService = InvoiceServiceImpl.getInstance();
        // Identifies the invoice only by mInvoiceId. On success it refreshes the id and URL but,
        // unlike save and cancel, not the invoice number.
        invoiceService.sendInvoice(mInvoiceId, new ServiceCallback<InvoiceStatus>() {
            @Override
            public String getCorrelationId() {
                return null;
            }

            @Override
            public void invoke(InvoiceStatus response) {

                if (isSuccess() && response != null) {
                    // Update the invoice
                    mInvoiceId = response.getInvoiceId();
                    mInvoiceUrl = response.getUrl();
                    handler.onSuccess(true);
                } else if (hasErrors()) {
                    List<ServiceError> errors = getErrors();
                    ServiceError e = errors.get(0);
                    handler.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Failure, e.getErrorCode(), e.getMessage()));
                } else {
                    handler.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Unknown, "An unknown error occurred while performing this operation."));
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel(final DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> handler) {
        final InvoiceService invoiceService = InvoiceServiceImpl.getInstance();
        // A successful cancel refreshes the identifiers but leaves mStatus alone; the local status
        // changes only through markAsCancelled or setStatus.
        invoiceService.cancelInvoice(mInvoiceId, new ServiceCallback<InvoiceStatus>() {
            @Override
            public String getCorrelationId() {
                return null;
            }

            @Override
            public void invoke(InvoiceStatus response) {

                if (isSuccess() && response != null) {
                    // Update the invoice
                    mInvoiceId = response.getInvoiceId();
                    mInvoiceUrl = response.getUrl();
                    mInvoiceNumber = response.getInvoiceNumber();
                    handler.onSuccess(true);
                } else if (hasErrors()) {
                    List<ServiceError> errors = getErrors();
                    ServiceError e = errors.get(0);
                    handler.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Failure, e.getErrorCode(), e.getMessage()));
                } else {
                    handler.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Unknown, "An unknown error occurred while performing this operation."));
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BigDecimal getTipAmount() {

        // The fraction digits come from the seller's currency, so a seller must be set; the result
        // depends on mSubTotal, so it is current only after recalculate.
        if (mTip != null) {
            // The tip amount is calculated each time from the current subtotal
            int maxDecimalDigits = BigDecimalUtils.getDefaultFractionDigits(getSeller().getMerchantCurrency());
            BigDecimal calculatedTip = Tip.Tools.calculateTipAmount(mTip, mSubTotal, maxDecimalDigits);
            return calculatedTip;
        }

        return BigDecimal.ZERO;
    }


    /**
     * Counter of charge attempts above the maximum, stored and returned as given.
     */
    public int getChargeAttemptAboveMaxCount() {
        return mChargeAboveMaximumAllowedCount;
    }

    public void setChargeAttemptAboveMaxCount(int _newValue) {
        mChargeAboveMaximumAllowedCount = _newValue;
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public Tip getTip() {
        return mTip;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setTip(Tip _tip) {
        // Recalculates because the tip amount, derived from the subtotal, is part of the grand
        // total.
        mTip = _tip;
        recalculate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getTaxEnabled() {
        return mTaxEnabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTaxEnabled(boolean _enabled) {
        // The flag only decides whether tax is added to the grand total: recalculate still
        // computes mTaxAmount, so getTaxAmount can be non-zero while tax is disabled.
        mTaxEnabled = _enabled;
        recalculate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BigDecimal getTaxAmount() {
        if (mTaxAmount != null) {
            return mTaxAmount;
        }
        return BigDecimal.ZERO;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearAllItems() {
        // Both collections are cleared together so no quantity is left for an item that is no
        // longer listed.
        mItems.clear();
        mItemQuantities.clear();
        recalculate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<InvoiceItem> getItems() {
        // Returns a copy, so callers can modify the list without changing the invoice; the item
        // objects themselves are shared.
        return new ArrayList<InvoiceItem>(mItems);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HashMap<InvoiceItem, BigDecimal> getItemQuantities() {
        // A copy of the map; changing it does not change the invoice's quantities.
        return new HashMap<InvoiceItem, BigDecimal>(mItemQuantities);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addItem(InvoiceItem _item, BigDecimal _quantityToAdd, boolean autoRecalculate) {
        // The quantity is normalized first, and a null result means the input is rejected and
        // nothing changes. An item already present, by equals, has the quantity added to it: with
        // 2 held, adding -2 gives 0 and the item is removed.
        _quantityToAdd = BigDecimalUtils.roundingQuantityFraction(_quantityToAdd);
        if (_quantityToAdd == null) {
            return;
        }


        if (!mItems.contains(_item)) {
            mItems.add(_item);
            mItemQuantities.put(_item, _quantityToAdd);
        } else {
            updateItemInInvoice(_item, _quantityToAdd);
        }

        // Passing false lets a caller add many items and then call recalculate once; until then
        // the totals are stale.
        if (autoRecalculate) {
            recalculate();
        }
    }

    /**
     * Matches existing items with InvoiceItemImpl.compare instead of equals, so the argument must
     * be an InvoiceItemImpl or the cast throws. The loop does not break, so the last matching item
     * is the one updated, and the passed object is then not stored.
     */
    public void addItemViaService(InvoiceItem _item, BigDecimal _quantityToAdd, boolean autoRecalculate) {
        _quantityToAdd = BigDecimalUtils.roundingQuantityFraction(_quantityToAdd);
        if (_quantityToAdd == null) {
            return;
        }

        InvoiceItemImpl itemImpl = (InvoiceItemImpl) _item;
        InvoiceItem match = null;
        for(InvoiceItem itm : mItems){
            if (itemImpl.compare(itm)) {
                match = itm;
            }
        }
        if (match == null) {
            mItems.add(_item);
            mItemQuantities.put(_item, _quantityToAdd);
        } else {
            updateItemInInvoice(match, _quantityToAdd);
        }
        if (autoRecalculate) {
            recalculate();
        }
    }

    /**
     * Adds the delta to the current quantity, where a missing item counts as zero. A sum of
     * exactly zero removes the item from both collections; any other sum is stored.
     */
    private void updateItemInInvoice(InvoiceItem item, BigDecimal quantityToAdd) {
        quantityToAdd = BigDecimalUtils.roundingQuantityFraction(quantityToAdd);
        if (quantityToAdd == null) {
            return;
        }
        BigDecimal oldQuantity = getQuantityForItem(item);
        quantityToAdd = quantityToAdd.add(oldQuantity);
        if(quantityToAdd.compareTo(BigDecimal.ZERO) == 0) {
            // Remove the item as the quantity dropped to zero
            mItems.remove(item);
            mItemQuantities.remove(item);
        } else {
            // Update the quantity
            mItemQuantities.put(item, quantityToAdd);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addItem(InvoiceItem _item, BigDecimal _quantityToAdd) {
        addItem(_item, _quantityToAdd, true);
    }

    public void addItemViaService(InvoiceItem _item, BigDecimal _quantityToAdd) {
        addItemViaService(_item, _quantityToAdd, true);
    }

    /**
     * Only items with a positive price are counted. For example, 2 of an item at 5.00 plus 1 at
     * 0.00 gives 2.
     */
    public BigDecimal getTotalOfAllQuantitiesInCart() {
        BigDecimal totalItemsCount = BigDecimal.ZERO;
        for(InvoiceItem item : getItems()) {
            if(item.getPrice().compareTo(BigDecimal.ZERO) > 0){
                BigDecimal itemCount = getQuantityForItem(item);
                totalItemsCount = totalItemsCount.add(itemCount);
            }
        }
        return totalItemsCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeItem(InvoiceItem _item) {
        // Removes the item from both collections and recalculates; an item that is not present
        // leaves the contents unchanged but still triggers a recalculate.
        mItems.remove(_item);
        mItemQuantities.remove(_item);
        recalculate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setQuantityForItem(InvoiceItem _item, BigDecimal _newQuantity) {
        // Replaces the quantity rather than adding to it, and adds the item if it is absent.
        // Unlike addItem, a zero quantity keeps the item listed.
        _newQuantity = BigDecimalUtils.roundingQuantityFraction(_newQuantity);
        if (_newQuantity == null) {
            return;
        }

        if (!mItems.contains(_item)) {
            mItems.add(_item);
        }
        mItemQuantities.put(_item, _newQuantity);
        recalculate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BigDecimal getQuantityForItem(InvoiceItem _item) {
        // A missing item reads as zero, which lets updateItemInInvoice and the Tools helpers add
        // to or multiply by the quantity without null checks.
        if(!mItemQuantities.containsKey(_item)) {
            return BigDecimal.ZERO;
        }
        return mItemQuantities.get(_item);
    }

    /**
     * Returns a builder seeded from this invoice's cart state: items, quantities, discount,
     * shipping, tip and tax flags.
     */
    public Builder getBuilder() {
        return new Builder(this);
    }

    public String getTxNum() {
        return mTxNum;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Invoice getCopy() {
        // The copy is made through the no-argument constructor, so it has the active merchant, a
        // default buyer and DRAFT status. Only the cart fields are carried over, not the id,
        // number, memo or records.
        return new Builder(this).build();
    }

    @Override
    public boolean getTaxInclusive() {
        return mTaxInclusive;
    }

    @Override
    public void setTaxInclusive(boolean useInclusiveTax) {
        // Recalculates only when the flag actually changes, so repeated calls do not notify
        // listeners again.
        if(mTaxInclusive != useInclusiveTax) {
            mTaxInclusive = useInclusiveTax;
            recalculate();
        }
    }

    @Override
    public boolean getTaxCalculatedAfterDiscount() {
        return mTaxCalculatedAfterDiscount;
    }

    @Override
    public void setTaxCalculatedAfterDiscount(boolean taxCalculatedAfterDiscount) {
        // Same change-only rule as setTaxInclusive.
        if(mTaxCalculatedAfterDiscount != taxCalculatedAfterDiscount) {
            mTaxCalculatedAfterDiscount = taxCalculatedAfterDiscount;
            recalculate();
        }
    }

    @Override
    public void recalculate() {
        // The subtotal comes first because both branches read it. The first branch, used when tax
        // comes after the discount or is inclusive, turns a percent discount into a share of the
        // subtotal and then taxes each item net of its share. Otherwise item tax comes first and
        // the percent applies to subtotal plus tax. For 100.00 of goods at getRate() 0.08 with a
        // 10 percent discount, ignoring tip and shipping, the first branch gives a discount of
        // 10.00, tax of 7.20 and a total of 97.20; the second gives tax of 8.00, a discount of
        // 10.80 and the same 97.20.
        mSubTotal = Tools.calculateSubTotal(this);
        if(getTaxCalculatedAfterDiscount() || getTaxInclusive()) {
            mDiscountTotal = calculatePreTaxDiscountForItemSubtotal(mSubTotal);
            mTaxAmount = Tools.calculateTaxesAmountForWithTaxDiscount(this, mDiscountTotal, mSubTotal);
        } else {
            mTaxAmount = Tools.calculateTaxesForItems(this);
            mDiscountTotal = calculateDiscountWithItemSubTotal(mSubTotal, mTaxAmount);

        }
        // Computed last because it reads the subtotal, tax and discount total through the getters;
        // mTaxEnabled decides whether tax is added.
        mGrandTotal = Tools.calculateGrandTotal(this, mTaxEnabled);

        // Listeners are notified only after every total is assigned, so they see consistent
        // values. This happens on every recalculate, even if nothing changed.
        dispatchInvoiceUpdatedEvent();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BigDecimal getTotalOfAllQuantities() {
        return getTotalOfAllQuantitiesInCart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InvoiceItem getItemById(String _itemId) {
        // Returns the first item whose inventory id equals the argument, or null if none matches.
        InvoiceItem retVal = null;
        for(InvoiceItem i : mItems) {
            if (i.getInventoryId().equals(_itemId)) {
                retVal = i;
                break;
            }
        }
        return retVal;
    }

    @Override
    public BigDecimal getDiscountTotal() {
        return mDiscountTotal;
    }

    /**
     * A TotalOff value is used as is, in currency units. A percent value is in whole percent and
     * is scaled by 0.01: 15 percent of 19.99 is 2.9985, which becomes 3.00 with two fraction
     * digits.
     */
    private BigDecimal calculatePreTaxDiscountForItemSubtotal(BigDecimal _itemSubtotal) {
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        int maxDecimalDigits = BigDecimalUtils.getDefaultFractionDigits(getSeller().getMerchantCurrency());

        // NOTE: If Discount is null we can simply return 0
        BigDecimal discountTotal = BigDecimal.ZERO;
        Discount discount = getDiscount();
        if (discount != null && DiscountImpl.Validator.isValid(mDiscount)) {

            BigDecimal discountValue = discount.getValue();
            // A zero discount returns early, which skips the scaling and multiplication.
            if (BigDecimalUtils.isZero(discountValue)) {
                return discountTotal;
            }

            if (discount.getType() == Discount.Type.TotalOff) {
                discountTotal = discountValue;
            } else {
                discountValue = discountValue.multiply(new BigDecimal("0.01"));
                discountTotal = discountValue.multiply(_itemSubtotal);
                discountTotal = discountTotal.setScale(maxDecimalDigits, roundingMode);
            }
        }

        return discountTotal;
    }

    /**
     * The percent base here is subtotal plus tax: 10 percent of 100.00 plus 8.00 gives 10.80.
     * TotalOff is again taken as is.
     */
    private BigDecimal calculateDiscountWithItemSubTotal(BigDecimal _itemSubtotal, BigDecimal _itemTax) {
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        int maxDecimalDigits = BigDecimalUtils.getDefaultFractionDigits(getSeller().getMerchantCurrency());

        // NOTE: If Discount is null we can simply return 0
        BigDecimal discountTotal = BigDecimal.ZERO;
        Discount discount = getDiscount();
        if (discount != null && DiscountImpl.Validator.isValid(mDiscount)) {

            BigDecimal discountValue = discount.getValue();
            if (BigDecimalUtils.isZero(discountValue)) {
                return discountTotal;
            }

            if (discount.getType() == Discount.Type.TotalOff) {
                discountTotal = discountValue;
            } else {
                discountTotal = discountValue.multiply(new BigDecimal("0.01")).multiply(_itemSubtotal.add(_itemTax));
                discountTotal = discountTotal.setScale(maxDecimalDigits, roundingMode);
            }
        }

        return discountTotal;
    }

    /**
     * Money totals are compared with compareTo, so 10.0 and 10.00 count as equal, and items are
     * compared as sets in both directions, so their order does not matter. Ids, status, buyer,
     * merchant and dates are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InvoiceImpl)) return false;

        InvoiceImpl invoice = (InvoiceImpl) o;

        if (mIsPaid != invoice.mIsPaid) return false;
        if (mTaxEnabled != invoice.mTaxEnabled) return false;
        if (mTaxInclusive != invoice.mTaxInclusive) return false;
        if (mDiscount != null ? !mDiscount.equals(invoice.mDiscount) : invoice.mDiscount != null)
            return false;
        if (mDiscountedAmount != null ? !mDiscountedAmount.equals(invoice.mDiscountedAmount) : invoice.mDiscountedAmount != null)
            return false;
        if (mGrandTotal != null ? (invoice.mGrandTotal == null || mGrandTotal.compareTo(invoice.mGrandTotal) != 0) : invoice.mGrandTotal != null)
            return false;
        // Mutual containsAll ignores order and repeated entries, which matches the HashSet used in
        // hashCode.
        if (mItems != null ? !(mItems.containsAll(invoice.mItems) && invoice.mItems.containsAll(mItems)) : invoice.mItems != null)
            return false;
        if (mItemQuantities != null ? !mItemQuantities.equals(invoice.mItemQuantities) : invoice.mItemQuantities != null)
            return false;
        if (mShipping != null ? !mShipping.equals(invoice.mShipping) : invoice.mShipping != null)
            return false;
        if (mSubTotal != null ? (invoice.mSubTotal == null || mSubTotal.compareTo(invoice.mSubTotal) != 0) : invoice.mSubTotal != null)
            return false;
        if (mTaxAmount != null ? (invoice.mTaxAmount == null || mTaxAmount.compareTo(invoice.mTaxAmount) != 0) : invoice.mTaxAmount != null)
            return false;
        if (mTip != null ? !mTip.equals(invoice.mTip) : invoice.mTip != null)
            return false;
        if (mTxNum != null ? !mTxNum.equals(invoice.mTxNum) : invoice.mTxNum != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The items are hashed as a HashSet and the totals through doubleValue, so invoices that
        // equals accepts, such as ones whose totals differ only in scale, get the same hash.
        int result = mItems != null ? new HashSet<InvoiceItem>(mItems).hashCode() : 0;
        result = 31 * result + (mItemQuantities != null ? mItemQuantities.hashCode() : 0);
        result = 31 * result + (mDiscount != null ? mDiscount.hashCode() : 0);
        result = 31 * result + (mShipping != null ? mShipping.hashCode() : 0);
        result = 31 * result + (mSubTotal != null ? Double.valueOf(mSubTotal.doubleValue()).hashCode() : 0);
        result = 31 * result + (mTaxAmount != null ? Double.valueOf(mTaxAmount.doubleValue()).hashCode() : 0);
        result = 31 * result + (mGrandTotal != null ? Double.valueOf(mGrandTotal.doubleValue()).hashCode() : 0);
        result = 31 * result + (mDiscountedAmount != null ? mDiscountedAmount.hashCode() : 0);
        result = 31 * result + (mTip != null ? mTip.hashCode() : 0);
        result = 31 * result + (mTip != null ? mTip.hashCode() : 0);
        result = 31 * result + (mIsPaid ? 1 : 0);
        result = 31 * result + (mTaxEnabled ? 1 : 0);
        result = 31 * result + (mTaxInclusive ? 1 : 0);
        result = 31 * result + (mTxNum != null ? mTxNum.hashCode() : 0);
        return result;
    }

    /**
     * Sets up defaults for a buyer given by email address. The due date is the same Date object as
     * the invoice date.
     */
    private void invoiceSetup(String buyerEmail) {
        mBuyerInfo = new com.paypal.merchant.sdk.internal.domain.BuyerInfoImpl.Builder().setEmail(buyerEmail).build();

        mPaymentMethod = PaymentMethod.CREDITCARD;
        mPaymentTerms = PaymentTerms.DUE_ON_RECEIPT;
        mMerchant = MerchantManagerImpl.getInstance().getActiveMerchant();
        mInvoiceDate = new Date();
        mDueDate = mInvoiceDate;
        // The status starts null on a new object, so setStatus always assigns DRAFT here.
        setStatus(Invoice.Status.DRAFT);
    }

    /**
     * Same defaults as the email variant, keeping the given buyer object.
     */
    private void invoiceSetup(BuyerInfo buyerInfo) {
        mBuyerInfo = buyerInfo;
        mPaymentMethod = PaymentMethod.CREDITCARD;
        mPaymentTerms = PaymentTerms.DUE_ON_RECEIPT;
        mMerchant = MerchantManagerImpl.getInstance().getActiveMerchant();
        mInvoiceDate = new Date();
        mDueDate = mInvoiceDate;
        setStatus(Invoice.Status.DRAFT);
    }

    /**
     * Every status other than CANCELED counts as active, including FAILURE and null.
     */
    public boolean isActive() {
        return mStatus != Status.CANCELED;
    }

    /**
     * MARKED_AS_PAID, REFUNDED and PAID count as paid; REFUNDED is included even though money went
     * back.
     */
    public boolean isPaid() {
        return mStatus == Status.MARKED_AS_PAID || mStatus == Status.REFUNDED || mStatus == Status.PAID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        // Setting the current status again returns early without any other effect.
        if (mStatus == status) {
            return;
        }

        mStatus = status;
    }

    /**
     * Assigns the status directly, without going through setStatus.
     */
    public void markAsFailed() {
        mStatus = Status.FAILURE;
    }

    public void markAsCancelled() {
        mStatus = Status.CANCELED;
    }

    public PaymentTerms getPaymentTerms() {
        return mPaymentTerms;
    }

    public void setPaymentTerms(PaymentTerms paymentTerms){
        this.mPaymentTerms = paymentTerms;
    }

    /**
     * The id set here is what send, cancel and createTransactionRecord use.
     */
    public void setInvoiceID(String id) {
        mInvoiceId = id;
    }

    public String getInvoiceUrl() {
        return mInvoiceUrl;
    }

    public void setInvoiceUrl(String url) {
        mInvoiceUrl = url;
    }

    @Override
    public String getInvoiceNumber() {
        return mInvoiceNumber;
    }

    @Override
    public void setInvoiceNumber(String number) {
        this.mInvoiceNumber = number;
    }

    @Override
    public PaymentMethod getPaymentMethod() {
        return mPaymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        mPaymentMethod = paymentMethod;
    }

    @Override
    public Date getDueDate() {
        return mDueDate;
    }

    @Override
    public void setDueDate(Date dueDate) {
        this.mDueDate = dueDate;
    }

    @Override
    public Date getInvoiceDate() {
        return mInvoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.mInvoiceDate = invoiceDate;
    }

    public Merchant getMerchant() {
        return mMerchant;
    }

    /**
     * The merchant must be non-null because its referrer code is read at once. That code replaces
     * the current one, even with null.
     */
    public void setMerchant(Merchant mMerchant) {
        this.mMerchant = mMerchant;
        this.mReferrerCode = mMerchant.getReferrerCode();
    }

    /**
     * Reads the same field as getMemo.
     */
    public String getPrivateMemo() {
        return mMerchantMemo;
    }

    public void setPrivateMemo(String memo) {
        mMerchantMemo = memo;
    }

    @Override
    public BuyerInfo getBuyerInfo() {
        return mBuyerInfo;
    }

    @Override
    public void setBuyerInfo(BuyerInfo buyerInfo) {
        this.mBuyerInfo = buyerInfo;
    }

    @Override
    public String getBuyerEmail() {
        return null;
    }

    @Override
    public void setBuyerEmail(String buyerEmail) {

    }

    @Override
    public String getReferrerCode() {
        return mReferrerCode;
    }

    @Override
    public void setReferrerCode(String referrerCode) {
        this.mReferrerCode = referrerCode;
    }

    @Override
    public String getCashierId() {
        return mCashierId;
    }

    @Override
    public void setCashierId(String cashierId) {
        mCashierId = cashierId;
    }

    /**
     * The list is created on the first call, and records are appended in call order.
     */
    public void addTransactionRecord(TransactionRecord record) {
        if (null == mTransactionRecords) {
            mTransactionRecords = new ArrayList<>();
        }
        mTransactionRecords.add(record);
    }

    public TransactionRecord createTransactionRecord(String transactionNumber) {
        // The record takes the current mInvoiceId and the time of creation, but is not added to
        // this invoice; addTransactionRecord or markAsPaid must be called for that.
        return new TransactionRecordImpl(transactionNumber, mInvoiceId, new Date(), this);
    }

    public TransactionRecord createTransactionRecord(String transactionNumber, String authorizationId) {
        return new TransactionRecordImpl(transactionNumber, authorizationId, mInvoiceId, new Date(), this);
    }

    /**
     * Same as the number-only variant, with buyer details set on the record.
     */
    public TransactionRecord createTransactionRecord(String transactionNumber, BuyerInfo buyerInfo) {
        TransactionRecordImpl transactionRecord = new TransactionRecordImpl(transactionNumber, mInvoiceId, new Date(), this);
        transactionRecord.setBuyerInfo(buyerInfo);
        return transactionRecord;
    }

    /**
     * Sets the auth, handle and response values on a record built from the current invoice id.
     */
    public TransactionRecord createTransactionRecord(String transactionNumber, String transactionHandle, String authCode, String responseCode) {
        TransactionRecordImpl record = new TransactionRecordImpl(transactionNumber, mInvoiceId, new Date(), this);
        record.setAuthCode(authCode);
        record.setTransactionHandle(transactionHandle);
        record.setResponseCode(responseCode);
        return record;
    }

    public TransactionRecord createTransactionRecord(String transactionNumber, String transactionHandle, String authCode, String responseCode, BuyerInfo buyerInfo) {
        TransactionRecordImpl record = new TransactionRecordImpl(transactionNumber, mInvoiceId, new Date(), this);
        record.setAuthCode(authCode);
        record.setTransactionHandle(transactionHandle);
        record.setResponseCode(responseCode);
        record.setBuyerInfo(buyerInfo);
        return record;
    }

    private void setSecondaryUserInfo(Merchant merchant) {
    }

    /**
     * Sets the status to PAID, then appends the record to the transaction list.
     */
    public void markAsPaid(TransactionRecord transactionRecord) {
        setStatus(Status.PAID);
        addTransactionRecord(transactionRecord);
    }


    /**
     * An authorized payment is represented by PENDING status.
     */
    public void markAsAuthorized() {
        setStatus(Status.PENDING);
    }

    /**
     * Clears the buyer, merchant and dates, but leaves items and totals. Because the Tools helpers
     * read the seller's currency, restoreInitialState or setMerchant must run before the next
     * recalculate.
     */
    public void cleanUp() {
        mBuyerInfo = null;
        mPaymentMethod = PaymentMethod.CREDITCARD;
        mPaymentTerms = PaymentTerms.DUE_ON_RECEIPT;
        mMerchant = null;
        mInvoiceDate = null;
        mDueDate = null;
        setStatus(Status.DRAFT);
    }

    /**
     * Keeps the existing buyer, creating an empty one only when it was cleared. It also restores
     * the active merchant and sets both dates to now.
     */
    public void restoreInitialState() {
        if (null == mBuyerInfo) {
            mBuyerInfo = new BuyerInfoImpl.Builder().build();
        }

        mPaymentMethod = PaymentMethod.CREDITCARD;
        mPaymentTerms = PaymentTerms.DUE_ON_RECEIPT;
        mMerchant = MerchantManagerImpl.getInstance().getActiveMerchant();
        mInvoiceDate = new Date();
        mDueDate = mInvoiceDate;
        setStatus(Status.DRAFT);
    }

    public  enum InvoiceFlag {
        RESUBMIT,
    }

    /**
     * Adding a flag that is already present does nothing.
     */
    public void addFlag(InvoiceFlag flag) {
        if (!mFlags.contains(flag)) {
            mFlags.add(flag);
        }
    }

    public void clearFlags() {
        mFlags.clear();
    }

    /**
     * Returns the live list, so changes made by the caller affect this invoice.
     */
    public List<InvoiceFlag> getFlags() {
        return mFlags;
    }

    /**
     * Stateless helpers that read an invoice only through the Invoice interface. Each one scales
     * its result to the fraction digits of the seller's currency with HALF_UP rounding.
     */
    public static class Tools {



        /**
         * Adds up each item's cost after its line discount and rounds the sum. For example, 3 at
         * 4.50 with 2.00 TotalOff gives 11.50.
         */
        public static BigDecimal calculateSubTotal(Invoice _cart) {
            RoundingMode roundingMode = RoundingMode.HALF_UP;
            int maxDecimalDigits = BigDecimalUtils.getDefaultFractionDigits(_cart.getSeller().getMerchantCurrency());

            BigDecimal subTotal = BigDecimal.ZERO;
            for (InvoiceItem item : _cart.getItems()) {
                BigDecimal itemCost = calculateItemCost(_cart, item);
                subTotal = subTotal.add(itemCost);
            }
            return subTotal.setScale(maxDecimalDigits, roundingMode);
        }

        /**
         * A PercentOff line discount value multiplies the cost directly, so it is held as a
         * fraction, unlike the invoice-level percent, which is scaled by 0.01.
         */
        public static BigDecimal calculateItemCost(Invoice _cart, InvoiceItem item) {
            RoundingMode roundingMode = RoundingMode.HALF_UP;
            int maxDecimalDigits = BigDecimalUtils.getDefaultFractionDigits(_cart.getSeller().getMerchantCurrency());

            BigDecimal price = item.getPrice();
            BigDecimal quantity = _cart.getQuantityForItem(item);
            BigDecimal itemCost = price.multiply(quantity);
            Discount lineItemDiscount = item.getLineItemDiscount();
            if (lineItemDiscount != null) {
                BigDecimal amountToDiscount = null;
                if(lineItemDiscount.getType() == Discount.Type.PercentOff) {
                    amountToDiscount = itemCost.multiply(lineItemDiscount.getValue());
                    amountToDiscount = amountToDiscount.setScale(maxDecimalDigits, roundingMode);
                    itemCost = itemCost.subtract(amountToDiscount);
                } else {
                    amountToDiscount = lineItemDiscount.getValue();
                    // A TotalOff larger than the cost clamps it to zero: 5.00 off 3.00 gives 0.00
                    // rather than a negative cost.
                    if(amountToDiscount.compareTo(itemCost) > 0) {
                        itemCost = new BigDecimal(0);
                    } else {
                        itemCost = itemCost.subtract(amountToDiscount);
                    }
                }
            }

            itemCost = itemCost.setScale(maxDecimalDigits, roundingMode);
            return itemCost;
        }

        /**
         * Taxes each item on price times quantity. Line discounts are removed only when tax comes
         * after the discount, which is never the case on the path from recalculate.
         */
        public static BigDecimal calculateTaxesForItems(Invoice _cart) {
            BigDecimal taxTotal = BigDecimal.ZERO;
            RoundingMode roundingMode = RoundingMode.HALF_UP;
            int maxDecimalDigits = BigDecimalUtils.getDefaultFractionDigits(_cart.getSeller().getMerchantCurrency());

            for (InvoiceItem item : _cart.getItems()) {
                BigDecimal price = item.getPrice();
                BigDecimal quantity = _cart.getQuantityForItem(item);

                BigDecimal itemContribution = BigDecimal.ZERO;
                if (!BigDecimalUtils.isZero(price)) {
                    itemContribution = price.multiply(quantity);
                    if(_cart.getTaxCalculatedAfterDiscount()) {
                        Discount lineItemDiscount = item.getLineItemDiscount();
                        if (lineItemDiscount != null) {
                            BigDecimal amountToRemove = null;
                            if(lineItemDiscount.getType() == Discount.Type.PercentOff) {
                                amountToRemove = itemContribution.multiply(lineItemDiscount.getValue());
                                amountToRemove = amountToRemove.setScale(maxDecimalDigits, roundingMode);
                                itemContribution = itemContribution.subtract(amountToRemove);
                            } else {
                                amountToRemove = lineItemDiscount.getValue();
                                if(amountToRemove.compareTo(itemContribution) > 0) {
                                    itemContribution = BigDecimal.ZERO;
                                } else {
                                    itemContribution = itemContribution.subtract(amountToRemove);
                                }
                            }
                        }
                    }
                }
                // Items without a tax rate, or at zero percent, add no tax; items with a zero
                // price contribute zero.
                if(item.getTaxRate() == null || item.getTaxRate().getRateAsPercent().compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                TaxRate taxRate = item.getTaxRate();
                BigDecimal taxRateAmount = taxRate.getRate();
                itemContribution = itemContribution.setScale(maxDecimalDigits, roundingMode);
                BigDecimal amountOfTaxForThisItem = null;
                // With inclusive tax, the tax is taken out of the gross: 108.00 at a rate of 0.08
                // gives 108.00 minus 100, so 8.00.
                if(_cart.getTaxInclusive()) {
                    BigDecimal amountToDivideBy = taxRateAmount.add(BigDecimal.ONE);
                    BigDecimal taxSub = itemContribution.divide(amountToDivideBy);
                    amountOfTaxForThisItem = itemContribution.subtract(taxSub);
                    amountOfTaxForThisItem = amountOfTaxForThisItem.setScale(maxDecimalDigits, roundingMode);
                } else {
                    // With exclusive tax, the tax is the contribution times the rate, rounded per
                    // item before summing.
                    amountOfTaxForThisItem = itemContribution.multiply(taxRateAmount);
                    amountOfTaxForThisItem = amountOfTaxForThisItem.setScale(maxDecimalDigits, roundingMode);
                }
                taxTotal = taxTotal.add(amountOfTaxForThisItem);
            }
            return taxTotal.setScale(maxDecimalDigits, roundingMode);
        }

        /**
         * Line discounts are always removed here. The invoice discount is spread over items in
         * proportion to each item's share of the subtotal, and each taxed item is taxed on what is
         * left.
         */
        public static BigDecimal calculateTaxesAmountForWithTaxDiscount(Invoice _cart, BigDecimal discountTotal, BigDecimal itemSubtotal) {
            BigDecimal taxTotal = BigDecimal.ZERO;
            RoundingMode roundingMode = RoundingMode.HALF_UP;
            int maxDecimalDigits = BigDecimalUtils.getDefaultFractionDigits(_cart.getSeller().getMerchantCurrency());

            for (InvoiceItem item : _cart.getItems()) {
                BigDecimal price = item.getPrice();
                BigDecimal quantity = _cart.getQuantityForItem(item);

                BigDecimal itemContribution = BigDecimal.ZERO;
                if (!BigDecimalUtils.isZero(price)) {
                    itemContribution = price.multiply(quantity);
                    Discount lineItemDiscount = item.getLineItemDiscount();
                    if(lineItemDiscount != null) {
                        BigDecimal amountToRemove = null;
                        if(lineItemDiscount.getType() == Discount.Type.PercentOff) {
                            amountToRemove = itemContribution.multiply(lineItemDiscount.getValue());
                            amountToRemove = amountToRemove.setScale(maxDecimalDigits, roundingMode);
                            itemContribution = itemContribution.subtract(amountToRemove);
                        } else {
                            amountToRemove = lineItemDiscount.getValue();
                            if(amountToRemove.compareTo(itemContribution) > 0) {
                                itemContribution = BigDecimal.ZERO;
                            } else {
                                itemContribution = itemContribution.subtract(amountToRemove);
                            }
                        }
                    }
                }
                BigDecimal itemDiscount = BigDecimal.ZERO;
                if(!BigDecimalUtils.isZero(discountTotal)) {
                    BigDecimal itemTotal = itemContribution;
                    if(!BigDecimalUtils.isZero(itemSubtotal)) {
                        // The share is rounded to four places. An item of 40.00 in a 100.00
                        // subtotal with a 10.00 discount gets 0.4000, so 4.00, and at 0.08
                        // exclusive its tax is 36.00 times 0.08, so 2.88. A zero subtotal leaves
                        // the share at zero.
                        BigDecimal quotient = itemTotal.divide(itemSubtotal, 4, roundingMode);
                        itemDiscount = discountTotal.multiply(quotient);
                        itemDiscount = itemDiscount.setScale(maxDecimalDigits, roundingMode);
                    }
                }

                if(item.getTaxRate() == null || item.getTaxRate().getRateAsPercent().compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                TaxRate taxRate = item.getTaxRate();
                BigDecimal taxRateAmount = taxRate.getRate();
                itemContribution = itemContribution.setScale(maxDecimalDigits, roundingMode);
                BigDecimal myTaxAmount = null;
                if(_cart.getTaxInclusive()) {
                    BigDecimal taxSub = itemContribution.subtract(itemDiscount);
                    BigDecimal taxFactor = taxRateAmount.add(BigDecimal.ONE);
                    // Inclusive tax is taken from the discounted gross using a four-place
                    // division: 36.00 / 1.08 = 33.3333, leaving 2.6667, which rounds to 2.67.
                    BigDecimal taxSubP2 = taxSub.divide(taxFactor, 4, roundingMode);
                    myTaxAmount = taxSub.subtract(taxSubP2);
                    myTaxAmount = myTaxAmount.setScale(maxDecimalDigits, roundingMode);
                } else {
                    BigDecimal discountedItemContribution = itemContribution.subtract(itemDiscount);
                    myTaxAmount = discountedItemContribution.multiply(taxRateAmount);
                    myTaxAmount = myTaxAmount.setScale(maxDecimalDigits, roundingMode);
                }
                taxTotal = taxTotal.add(myTaxAmount);
            }
            return taxTotal.setScale(maxDecimalDigits, roundingMode);
        }

        /**
         * Adds the subtotal, the tax when it is exclusive and enabled, the tip and shipping, then
         * takes off the discount total. Inclusive tax is already inside the subtotal, so it is not
         * added again.
         */
        public static BigDecimal calculateGrandTotal(Invoice _cart, boolean addTaxToTotal) {
            RoundingMode roundingMode = RoundingMode.HALF_UP;
            int maxDecimalDigits = BigDecimalUtils.getDefaultFractionDigits(_cart.getSeller().getMerchantCurrency());

            BigDecimal total = _cart.getSubTotal();
            if(!_cart.getTaxInclusive() && addTaxToTotal) {
                total = total.add(_cart.getTaxAmount());
            }
            total = total.subtract(_cart.getDiscountTotal());
            BigDecimal tipAmount = _cart.getTipAmount();
            if (tipAmount != BigDecimal.ZERO) {
                total = total.add(tipAmount);
            }

            // Shipping...
            if (ShippingImpl.Validators.isValid(_cart.getShipping())) {
                Shipping shipping = _cart.getShipping();
                total = total.add(shipping.getCost());
                if (ShippingImpl.Validators.hasTax(shipping)) {
                    total = total.add(ShippingImpl.Tools.getTaxAmount(shipping));
                }
            }
            return total.setScale(maxDecimalDigits, roundingMode);
        }
    }

    /**
     * Collects cart state for a new invoice. Values given to setSubTotal or copied from an invoice
     * are replaced when build runs recalculate.
     */
    public static class Builder {

        private List<InvoiceItem> mItems = new ArrayList<InvoiceItem>();
        HashMap<InvoiceItem, BigDecimal> mItemQuantities = new HashMap<InvoiceItem, BigDecimal>();
        private Discount mDiscount = DiscountImpl.Empty;
        private Shipping mShipping = ShippingImpl.Empty;
        private BigDecimal mSubTotal;
        private BigDecimal mTotalTax;
        /**
         * The default tip is a zero amount rather than null, so a built invoice has a tip object.
         */
        private Tip mTip = new Tip(Tip.Type.AMOUNT, BigDecimal.ZERO);
        private boolean mTaxEnabled = true;
        private boolean mTaxInclusive = false;
        private boolean mTaxCalculatedAfterDiscount = true;

        public Builder() {
        }

        /**
         * Items and quantities arrive as copies through the getters, so the builder does not share
         * collections with the source invoice.
         */
        private Builder(Invoice _cart) {
            mDiscount = _cart.getDiscount();
            mShipping = _cart.getShipping();
            mItems = _cart.getItems();
            mItemQuantities = _cart.getItemQuantities();
            mSubTotal = _cart.getSubTotal();
            mTaxEnabled = _cart.getTaxEnabled();
            mTip = _cart.getTip();
            mTotalTax = _cart.getTaxAmount();
            mShipping = _cart.getShipping();
            mTaxInclusive = _cart.getTaxInclusive();
            mTaxCalculatedAfterDiscount = _cart.getTaxCalculatedAfterDiscount();
        }

        public InvoiceImpl build() {
            // The no-argument constructor supplies the active merchant, a default buyer and DRAFT
            // status; only the cart fields are then overwritten.
            InvoiceImpl invoice = new InvoiceImpl();
            invoice.mDiscount = mDiscount;
            // The invoice takes the builder's own list and map, so a later addItem on this builder
            // also changes the built invoice's contents.
            invoice.mItems = mItems;
            invoice.mSubTotal = this.mSubTotal;
            invoice.mTaxEnabled = this.mTaxEnabled;
            invoice.mTip = this.mTip;
            invoice.mTaxAmount = mTotalTax;
            invoice.mShipping = this.mShipping;
            invoice.mItemQuantities = this.mItemQuantities;
            invoice.mTaxInclusive = this.mTaxInclusive;
            invoice.mTaxCalculatedAfterDiscount = mTaxCalculatedAfterDiscount;
            // Recomputes every total from the items, overriding the subtotal and tax assigned just
            // above, and notifies listeners, of which a fresh invoice has none.
            invoice.recalculate();
            return invoice;
        }

        public Builder setIsTaxEnabled(boolean enabled) {
            mTaxEnabled = enabled;
            return this;
        }

        public Builder setTaxInclusive(boolean taxInclusive) {
            mTaxInclusive = taxInclusive;
            return this;
        }

        public Builder setTaxCalculatedAfterDiscount(boolean taxAfterDiscount) {
            mTaxCalculatedAfterDiscount = taxAfterDiscount;
            return this;
        }

        public Builder setSubTotal(BigDecimal subTotal) {
            this.mSubTotal = subTotal;
            return this;
        }

        public Builder setDiscount(Discount _discount) {
            mDiscount = _discount;
            return this;
        }

        public Builder setTip(Tip _tip) {
            mTip = _tip;
            return this;
        }

        /**
         * Same merge rules as the invoice's addItem: rounded quantities, a null result ignored, a
         * sum of zero removing the item. Nothing is totaled until build.
         */
        public Builder addItem(InvoiceItem _item, BigDecimal _quantityToAdd) {
            _quantityToAdd = BigDecimalUtils.roundingQuantityFraction(_quantityToAdd);
            if (_quantityToAdd == null) {
                return this;
            }
            if (!mItems.contains(_item)) {
                mItems.add(_item);
                mItemQuantities.put(_item, _quantityToAdd);
            } else {
                BigDecimal oldQuantity = mItemQuantities.get(_item);
                BigDecimal newQuantity = _quantityToAdd.add(oldQuantity);
                if(newQuantity.compareTo(BigDecimal.ZERO) == 0) {
                    // Remove the item as the quantity dropped to zero
                    mItems.remove(_item);
                    mItemQuantities.remove(_item);
                } else {
                    // Update the quantity
                    mItemQuantities.put(_item, newQuantity);
                }
            }
            return this;
        }

        public Builder setShipping(Shipping _shippingInfo) {
            mShipping = _shippingInfo;
            return this;
        }
    }

    /**
     * Returns zero when there are no receipt details or they carry no refund total.
     */
    public BigDecimal getRefundedAmount(){
        if (null == mReceiptDetails) {
            return BigDecimal.ZERO;
        }
        BigDecimal refundTotal = mReceiptDetails.getRefundTotal();
        return (null != refundTotal) ? refundTotal : BigDecimal.ZERO;
    }

    public void addInvoiceUpdateListener(InvoiceUpdateListener _listener) {
        // Null and already-registered listeners are ignored, so each listener is called at most
        // once per update.
        if((_listener != null) && (!mInvoiceUpdateListeners.contains(_listener))){
            mInvoiceUpdateListeners.add(_listener);
        }
    }

    public void removeInvoiceUpdateListener(InvoiceUpdateListener _listener) {
        // Only a registered, non-null listener is removed.
        if((_listener != null) && mInvoiceUpdateListeners.contains(_listener)) {
            mInvoiceUpdateListeners.remove(_listener);
        }
    }

    private void dispatchInvoiceUpdatedEvent(){
        // Listeners run one after another on the thread that called recalculate, over a snapshot
        // of the list.
        for (InvoiceUpdateListener listener : mInvoiceUpdateListeners) {
            listener.onGrandTotalUpdated(this);
        }
    }

    /**
     * Invoice Update Listener
     */
    public interface InvoiceUpdateListener {
        /**
         * Called after every recalculate, with every total already updated on the passed invoice.
         */
        void onGrandTotalUpdated(InvoiceImpl currentInvoice);
    }

    /*Setters and Getters for receipt details*/
    @Override
    public void addReceiptDetails(ReceiptDetails _receiptDetails){
        // Replaces any earlier receipt details rather than merging them; getRefundedAmount reads
        // from the latest.
        this.mReceiptDetails = _receiptDetails;
    }

    @Override
    public ReceiptDetails getReceiptDetails(){
            return this.mReceiptDetails;
    }

    /* appear in the buyer's credit or debit card statement as an additional information about the charge */
    @Override
    public void setSoftDescriptor(String softDescriptor){
        // Only stored here; no total or service call in this class reads it.
        this.mSoftDescriptor = softDescriptor;
    }
    @Override
    public String getSoftDescriptor(){
        return this.mSoftDescriptor;
    }
}
