/*
 * A mutable shopping cart that keeps an ordered item list beside a per-item quantity map, along
 * with a discount, shipping, a tip and a tax switch, and caches its subtotal, tax and grand total.
 * Every setter and item mutator calls recalculate, except addItem when autoRecalculate is false.
 * recalculate runs the static Tools calculators in a fixed order, and the grand total reads the
 * other two results back through the cart's getters. Carts are created only through Builder.build,
 * which copies the collected state and recalculates. getCopy uses the same path. equals and
 * hashCode compare amounts by numeric value.
 */
package com.paypal.merchant.sdk.internal.domain.shopping;

import com.paypal.merchant.sdk.domain.shopping.CartItem;
import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.domain.shopping.ShoppingCart;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;
import com.paypal.merchant.sdk.internal.util.BigDecimalUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class ShoppingCartImpl implements ShoppingCart, Serializable
{
    /**
     * Kept in step with mItemQuantities: each mutator below adds or removes an item in both, so an
     * item is in this list exactly when it is a key in the map.
     */
    private List<CartItem> mItems = new ArrayList<>();

    /**
     * Package-private, so the Builder and other classes in the package can reach it; lookups rely
     * on CartItem's equals and hashCode.
     */
    HashMap<CartItem, Long> mItemQuantities = new HashMap<>();
    private Discount mDiscount              = DiscountImpl.Empty;
    private Shipping mShipping              = ShippingImpl.Empty;

    /**
     * Null only until recalculate runs, which build always does before returning the cart.
     */
    private BigDecimal mSubTotal      = null;
    private BigDecimal mTaxAmount;
    private BigDecimal mGrandTotal    = null;
    private BigDecimal mDiscountedAmount;
    private BigDecimal mTip;
    private BigDecimal mTipAmount;
    private boolean    mIsPaid;
    private boolean    mTaxEnabled;
    private String     mTxNum;

    /**
     * Private, so an instance can only come from Builder.build, which guarantees that the totals
     * are computed before anyone reads them.
     */
    private ShoppingCartImpl() {
    }

    /*
        Default implementation
    * */
    @Override
    public BigDecimal getGrandTotal() { return mGrandTotal; }

    @Override
    public BigDecimal getSubTotal()       { return mSubTotal; }

    @Override
    public Discount getDiscount() { return mDiscount; }

    @Override
    public void setDiscount(Discount discount) {
        // Only the discount object changes; the subtracted amount stays mDiscountedAmount, which
        // only the Builder can set.
        this.mDiscount = discount;
        this.recalculate();
    }

    @Override
    public Shipping getShipping() {
        return mShipping;
    }

    @Override
    public void setShipping(Shipping shippingInfo) {
        this.mShipping = shippingInfo;
        this.recalculate();
    }

    /**
     * A null amount reads as zero, so calculateGrandTotal can subtract it without a null check.
     */
    @Override
    public BigDecimal getDiscountedAmount() { return mDiscountedAmount != null ? mDiscountedAmount : BigDecimal.ZERO; }

    @Override
    public BigDecimal getTipAmount() {
        // Returns the BigDecimal.ZERO constant itself for null; calculateGrandTotal relies on this
        // identity to skip the tip.
        return mTipAmount != null ? mTipAmount : BigDecimal.ZERO;
    }

    @Override
    public void setTipAmount(BigDecimal tip) {
        this.mTipAmount = tip;
        this.recalculate();
    }

    @Override
    public boolean getTaxEnabled() {
       return mTaxEnabled;
    }

    /**
     * Tax is always computed into mTaxAmount; this flag only decides whether calculateGrandTotal
     * adds it.
     */
    @Override
    public void setTaxEnabled(boolean enabled) {
        mTaxEnabled = enabled;
        recalculate();
    }

    @Override
    public BigDecimal getTaxAmount() {
        return mTaxAmount != null ? mTaxAmount : BigDecimal.ZERO;
    }

    @Override
    public void clearAllItems() {
        // Discount, shipping and tip survive a clear, so for example a cart with 5 shipping still
        // totals 5 afterwards.
        mItems.clear();
        mItemQuantities.clear();
        recalculate();
    }

    @Override
    public List<CartItem> getCartItems() {
        // Returns a fresh list, so callers cannot change the cart's order or membership, though
        // the CartItem objects are shared.
        return new ArrayList<>(mItems);
    }

    @Override
    public HashMap<CartItem, Long> getCartQuantities() {
        return new HashMap<>(mItemQuantities);
    }

    @Override
    public void addItem(CartItem item, long quantityToAdd, boolean autoRecalculate)
    {
        if (!mItems.contains(item)) {
            mItems.add(item);
            // A new item is stored with quantityToAdd as given, even zero or negative. Only an
            // existing item whose sum reaches exactly zero is dropped: 3 plus -3 removes it, while
            // 3 plus -5 leaves -2.
            mItemQuantities.put(item, quantityToAdd);

        }
        else {
            long oldQuantity = this.getQuantityForItem(item);
            // Plain long addition, which wraps silently on overflow.
            long newQuantity = oldQuantity + quantityToAdd;
            if(newQuantity == 0)
            {
                mItems.remove(item);
                mItemQuantities.remove(item);
            }
            else
            {
                mItemQuantities.put(item, newQuantity);
            }
        }

        // Passing false lets a caller batch several adds and call recalculate once. Until then the
        // getters return the previous totals.
        if(autoRecalculate)
            recalculate();
    }

    @Override
    public void addItem(CartItem item, long quantityToAdd)
    {
        addItem(item, quantityToAdd, true);
    }

    @Override
    public long getTotalOfAllQuantitiesInCart()
    {
         // Sums raw quantities, so a negative quantity lowers the count.
         long totalItemsCount = 0;

         for (CartItem item : getCartItems()) {
             long itemCount = getQuantityForItem(item);
             totalItemsCount += itemCount;
         }

         return totalItemsCount;
    }



    @Override
    public void removeItem(CartItem item) {
        mItems.remove(item);
        mItemQuantities.remove(item);
        recalculate();
    }

    @Override
    public void setQuantityForItem(CartItem item, long newQuantity) {
        // Unlike addItem, a quantity of zero keeps the item listed, with a count of zero. A new
        // item is appended to the end of the list.
        if (!mItems.contains(item)) {
            mItems.add(item);
        }
        mItemQuantities.put(item, newQuantity);
        recalculate();
    }

    @Override
    public long getQuantityForItem(CartItem item) {
        // Unknown items read as 0 rather than unboxing a null from the map.
        if(!mItemQuantities.containsKey(item))
        { return 0; }
        return mItemQuantities.get(item);
    }

    public boolean isPaid() {
        return mIsPaid;
    }

    @Override
    public Builder getBuilder() {
        return new Builder(this);
    }

    public String getTxNum() {
        return mTxNum;
    }

    /*
        Get a new copy of the shopping cart to avoid mutating the Shopping cart
    * */
    @Override
    public ShoppingCart getCopy() {
        // The Builder copies the list and map through the getters, so changes to the copy's items
        // do not reach this cart.
        return new Builder(this).build();
    }

    /*
        Shopping cart Tool calculators
    */


    @Override
    public void recalculate() {
        // The order matters: calculateGrandTotal reads getSubTotal and getTaxAmount, which must
        // already hold the values computed on the two lines above.
        mSubTotal = Tools.calculateSubTotal(this);
        mTaxAmount =Tools.calculateTaxesForItems(this);
        mGrandTotal = Tools.calculateGrandTotal(this, mTaxEnabled);
    }

    /*
        Tools
    */
    public static class Tools {
        /*
         Sub totals
         */
        public static BigDecimal calculateSubTotal(ShoppingCart cart) {
            BigDecimal subTotal = BigDecimal.ZERO; // subtotal has no tax, shipping or discount
            for(CartItem item : cart.getCartItems())
            {
                BigDecimal price = item.getPrice();
                Long quantity    = cart.getQuantityForItem(item);
                // Exact with no rounding, so the scale follows the price: 2.50 times 3 gives 7.50.
                BigDecimal itemCost = price.multiply(new BigDecimal(quantity));
                subTotal = subTotal.add(itemCost);
            }
            return subTotal;
        }

        /*
            Tax totals
        */
        public static BigDecimal calculateTaxesForItems(ShoppingCart cart) {
            // Despite its name, this accumulates tax and starts as zero with scale 0.
            BigDecimal subTotal = BigDecimal.ZERO; // sum of the tax of all taxed items
            RoundingMode rm = RoundingMode.HALF_UP;
            // HALF_UP sends a trailing 5 upward, so 4.945 becomes 4.95.
            int decimals = 2;

            for (CartItem item : cart.getCartItems()) {

                BigDecimal price = item.getPrice();
                Long quantity = cart.getQuantityForItem(item);

                BigDecimal itemContribution = BigDecimal.ZERO;
                // A price that BigDecimalUtils.isZero reports as zero contributes zero.
                if(!BigDecimalUtils.isZero(price))
                    itemContribution = price.multiply(new BigDecimal(quantity));
                // An item is taxed only when it has a TaxRate whose percent form is non-zero, but
                // the multiplication below uses getRate. Tax is rounded per item before summing.
                // For example, 19.99 times 3 is 59.97; with a getRate of 0.0825 the product is
                // 4.947525, which rounds to 4.95.
                if ((item.getTaxRate() != null) && (0 !=  item.getTaxRate().getRateAsPercent().compareTo(BigDecimal.ZERO))) {

                    TaxRate taxRate = item.getTaxRate();
                    BigDecimal taxRateAmount = taxRate.getRate();

                    // Round totals to 2 decimals
                    itemContribution = itemContribution.setScale(decimals, rm);

                    // Round tax rate to 4 decimals
                    taxRateAmount = taxRateAmount.setScale(4, rm);

                    // Amount of tax for this item = item cost * tax rate
                    BigDecimal amountOfTaxForThisItem = itemContribution.multiply(taxRateAmount);

                    // Round off the tax amount to 2 decimals
                    amountOfTaxForThisItem = amountOfTaxForThisItem.setScale(decimals, rm);

                    subTotal = subTotal.add(amountOfTaxForThisItem);
                }
            }
            return subTotal;

        }

        /*
            Grandtotals
        */

        public  static BigDecimal calculateGrandTotal (ShoppingCart cart, boolean addTaxToTotal) {
            // Start from the subtotal, which has no tax, shipping or discount
            BigDecimal total = cart.getSubTotal();

            // Only item tax depends on this flag.
            if(addTaxToTotal) {
                BigDecimal tax = cart.getTaxAmount();
                total = total.add(tax);
            }

            // discount amount is subtracted from the total
            if (DiscountImpl.Validator.isValid(cart.getDiscount())) {
                // The stored amount is subtracted as is; the validator only decides whether to
                // subtract it.
                total = total.subtract(cart.getDiscountedAmount());
            }

            // A reference comparison: a null tip comes back as the ZERO constant and is skipped,
            // while any other zero instance passes and adds nothing.
            if (cart.getTipAmount() != BigDecimal.ZERO) {
                total = total.add(cart.getTipAmount());
            }

            // The shipping cost, and its tax when hasTax says so, are added whatever the tax
            // switch is set to.
            if (ShippingImpl.Validators.isValid(cart.getShipping())) {
                Shipping shipping = cart.getShipping();
                total = total.add(shipping.getCost());
                if(ShippingImpl.Validators.hasTax(shipping))
                    total = total.add(ShippingImpl.Tools.getTaxAmount(shipping));
            }

            return total;
        }
     }

    public static class Builder implements ShoppingCart.Builder
    {

        private List<CartItem> mItems           = new ArrayList<>();
        /**
         * Package-private like the cart's map, and kept in step with mItems by addItem.
         */
        HashMap<CartItem, Long> mItemQuantities = new HashMap<>();
        private Discount mDiscount              = DiscountImpl.Empty;
        private Shipping mShipping              = ShippingImpl.Empty;
        private BigDecimal mSubTotal;
        private BigDecimal mTotalTax;


        private BigDecimal mDiscountedAmount;
        /**
         * A fresh builder starts with a zero tip but a null tip amount, which the built cart
         * reports as zero.
         */
        private BigDecimal mTip                  = new BigDecimal("0");
        private BigDecimal mTipAmount;
        private boolean mTaxEnabled;

        public Builder() {
        }

        /**
         * Reads through the public getters, so the list and map are new copies, and a null
         * discounted amount, tip or tax arrives as ZERO. The tip field also receives the tip
         * amount.
         */
        private Builder(ShoppingCart cart) {
            mDiscount       = cart.getDiscount();
            mShipping       = cart.getShipping();
            mDiscountedAmount = cart.getDiscountedAmount();
            mItems          = cart.getCartItems();
            mItemQuantities = cart.getCartQuantities();
            // build recomputes the subtotal and tax from the items, so these copied values, like
            // those from setSubTotal, are replaced.
            mSubTotal       = cart.getSubTotal();
            mTaxEnabled     = cart.getTaxEnabled();
            mTip            = cart.getTipAmount();
            mTipAmount      = cart.getTipAmount();
            mTotalTax       = cart.getTaxAmount();
            mShipping       = cart.getShipping();

        }
        /*
            Builder implementation
        */

        @Override
        public ShoppingCartImpl build() {
            // The new cart takes this builder's own list and map objects rather than copies.
            ShoppingCartImpl shoppingCart = new ShoppingCartImpl();
            shoppingCart.mDiscount   = mDiscount;
            shoppingCart.mDiscountedAmount = mDiscountedAmount;
            shoppingCart.mItems      = mItems;
            shoppingCart.mSubTotal   = mSubTotal;
            shoppingCart.mTaxEnabled = mTaxEnabled;
            shoppingCart.mTip        = mTip;
            shoppingCart.mTipAmount  = mTipAmount;
            shoppingCart.mTaxAmount  = mTotalTax;
            shoppingCart.mShipping   = mShipping;
            shoppingCart.mItemQuantities = mItemQuantities;

            // Calculate subtotal, tax and grand total
            shoppingCart.recalculate();

            return shoppingCart;
        }

        @Override
        public ShoppingCartImpl.Builder setIsTaxEnabled(boolean taxEnabled) {
            mTaxEnabled = taxEnabled;
            return this;
        }

        @Override
        public ShoppingCartImpl.Builder setSubTotal(BigDecimal subTotal) {
            mSubTotal = subTotal;
            return this;
        }

        @Override
        public ShoppingCartImpl.Builder setDiscount(Discount discount) {
            mDiscount = discount;
            return this;
        }

        @Override
        public ShoppingCartImpl.Builder setDiscountedAmount(BigDecimal discountedAmount) {
            mDiscountedAmount = discountedAmount;
            return this;
        }

        public ShoppingCartImpl.Builder setTip(BigDecimal tip) {
            mTip = tip;
            return this;
        }

        @Override
        public ShoppingCartImpl.Builder setTipAmount(BigDecimal tipAmount) {
            mTipAmount = tipAmount;
            return this;
        }

        @Override
        public ShoppingCartImpl.Builder addItem(CartItem item, long quantityToAdd)
        {
            // Same merge rule as the cart's addItem: a new item is stored as given, and an
            // existing one is summed and dropped when the sum is exactly zero.
            if (!mItems.contains(item)) {
                mItems.add(item);
                mItemQuantities.put(item, quantityToAdd);

            }
            else {
                // Unboxing is safe here because any item in mItems also has a key in
                // mItemQuantities.
                long oldQuantity = mItemQuantities.get(item);
                long newQuantity = oldQuantity + quantityToAdd;
                if(newQuantity == 0)
                {
                    mItems.remove(item);
                    mItemQuantities.remove(item);
                }
                else
                {
                    mItemQuantities.put(item, newQuantity);
                }

            }
            return this;
        }

        public ShoppingCartImpl.Builder setShipping(Shipping shipping) {
            this.mShipping = shipping;
            return this;
        }
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShoppingCartImpl)) return false;

        ShoppingCartImpl that = (ShoppingCartImpl) o;

        if (mIsPaid != that.mIsPaid) return false;
        if (mTaxEnabled != that.mTaxEnabled) return false;
        if (mDiscount != null ? !mDiscount.equals(that.mDiscount) : that.mDiscount != null)
            return false;
        if (mDiscountedAmount != null ? !mDiscountedAmount.equals(that.mDiscountedAmount) : that.mDiscountedAmount != null)
            return false;
        // compareTo ignores scale, so 7.5 and 7.50 match, which BigDecimal.equals would reject.
        if (mGrandTotal != null ? mGrandTotal.compareTo(that.mGrandTotal) != 0 : that.mGrandTotal != null)
            return false;
        // Items are checked as the other cart's list being contained in this one, which ignores
        // order.
        if (mItems != null ? !mItems.containsAll(that.mItems) : that.mItems != null)
            return false;
        if (mShipping != null ? !mShipping.equals(that.mShipping) : that.mShipping != null)
            return false;
        if (mSubTotal != null ? mSubTotal.compareTo(that.mSubTotal) != 0 : that.mSubTotal != null)
            return false;
        if (mTaxAmount != null ? mTaxAmount.compareTo(that.mTaxAmount) != 0 : that.mTaxAmount != null)
            return false;
        if (mTip != null ? mTip.compareTo(that.mTip) != 0 : that.mTip != null)
            return false;
        if (mTipAmount != null ? mTipAmount.compareTo(that.mTipAmount) != 0 : that.mTipAmount != null)
            return false;
        if (mTxNum != null ? !mTxNum.equals(that.mTxNum) : that.mTxNum != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {

        // Hashing a set ignores list order, matching the order-free item check in equals.
        int result = mItems != null ? new HashSet<>(mItems).hashCode() : 0;
        result = 31 * result + (mItemQuantities != null ? mItemQuantities.hashCode() : 0);
        result = 31 * result + (mDiscount != null ? mDiscount.hashCode() : 0);
        result = 31 * result + (mShipping != null ? mShipping.hashCode() : 0);

        // hashOf gives numerically equal amounts the same hash, matching the compareTo checks in
        // equals.
        result = 31 * result + hashOf(mSubTotal);
        result = 31 * result + hashOf(mTaxAmount);
        result = 31 * result + hashOf(mGrandTotal);
        // Hashed with plain hashCode, matching equals, which compares this field with
        // BigDecimal.equals.
        result = 31 * result + (mDiscountedAmount != null ? mDiscountedAmount.hashCode() : 0);
        result = 31 * result + hashOf(mTip);
        result = 31 * result + hashOf(mTipAmount);
        result = 31 * result + (mIsPaid ? 1 : 0);
        result = 31 * result + (mTaxEnabled ? 1 : 0);
        result = 31 * result + (mTxNum != null ? mTxNum.hashCode() : 0);
        return result;
    }

    private static int hashOf(BigDecimal value) {
        // Every zero, whatever its scale, maps to 0 without relying on how stripTrailingZeros
        // treats zero.
        if (value == null || value.signum() == 0) return 0;
        // Stripping trailing zeros makes 7.50 and 7.5 hash alike.
        return value.stripTrailingZeros().hashCode();
    }
}
