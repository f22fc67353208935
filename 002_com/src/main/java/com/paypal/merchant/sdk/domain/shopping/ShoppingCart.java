package com.paypal.merchant.sdk.domain.shopping;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

/**
 * An interface to represent the whole shopping cart.
 * 
 * <p>
 * 
 * This interface defines the contract for a shopping cart and the items in it.
 * 
 */
public interface ShoppingCart {

	/**
	 * Returns the total transaction amount, taxes applied plus shipping costs.
	 *
	 * <p>
	 * 
	 * This value should be calculated and cached by the constructor of the
	 * class that implements it.
	 * 
	 * @return The total: sub-total + taxes + shipping.
	 */
	public BigDecimal getGrandTotal();

	/**
	 * Returns the sub-total: the sum of the cost of all the items in the cart,
	 * multiplied by the quantities, after discounts but before tip, tax and
	 * shipping.
	 * 
	 * @return The total without tax and shipping.
	 */
	public BigDecimal getSubTotal();

	/**
	 * Returns the discount object for the entire shopping cart.
	 * 
	 * <p>
	 * 
	 * Discount objects must implement the {@link Discount} interface.
	 * 
	 * @return The base discount object for the entire cart.
	 */
	public Discount getDiscount();

	/**
	 * Sets the discount object for the entire shopping cart.
	 * 
	 * <p>
	 * 
	 * Discount objects must implement the {@link Discount} interface.
	 * 
	 * @param discount
	 */
	public void setDiscount(Discount discount);

	/**
	 * Returns the total amount of the discount applied to the cart.
	 * 
	 * @return The total dollar amount that has been discounted.
	 */
	public BigDecimal getDiscountedAmount();

	/**
	 * Returns the amount of the tip to be applied to the cart.
	 * 
	 * @return The total dollar amount of the tip to be added to this cart.
	 */
	public BigDecimal getTipAmount();

	/**
	 * Sets the amount of the tip to be applied to the cart.
	 * 
	 * @param tipAmount
	 *            The total dollar amount of the tip to be added to this cart.
	 */
	public void setTipAmount(BigDecimal tipAmount);

	/**
	 * Returns whether taxes are enabled for this {@link ShoppingCart}.
	 * 
	 * <p>
	 * 
	 * This method is used by several attributes and operations that are related
	 * to taxes for the {@link ShoppingCart}.
	 * 
	 * @return Whether or not taxes are enabled in this cart.
	 */
	public boolean getTaxEnabled();

	/**
	 * Sets whether taxes are enabled for this {@link ShoppingCart}.
	 * 
	 * @param enabled
	 *            Whether taxes are enabled.
	 */
	public void setTaxEnabled(boolean enabled);

	/**
	 * Get total tax amount calculated on all items in the cart, minus any
	 * discounts applied.
	 * 
	 * @return The total dollar amount of taxes for all items in this cart.
	 */
	public BigDecimal getTaxAmount();

	/**
	 * Returns the {@link CartItem} list contained in this {@link ShoppingCart}
	 * object.
	 * 
	 * @return The {@link CartItem} list in this shopping cart.
	 */
	public List<CartItem> getCartItems();

	/**
	 * Gets the collection of items and item quantities in the cart. Calling the
	 * setQuantityForItem or addItem functions will modify this list.
	 * 
	 * @return The list of items and quantities.
	 * 
	 */
	public HashMap<CartItem, Long> getCartQuantities();

	/**
	 * Gets the quantity of the given item in this cart.
	 * 
	 * @return The quantity of the item.
	 */
	public long getQuantityForItem(CartItem item);

	/**
	 * Clears all items from the shopping cart and recalculates its state.
	 */
	public void clearAllItems();

	/**
	 * Returns the total number of items added to the cart (all quantities
	 * summed).
	 * 
	 * @return The sum of all quantities.
	 */
	public long getTotalOfAllQuantitiesInCart();

	/**
	 * Attempts to set the quantity of a certain item.
	 * 
	 * <p>
	 * 
	 * If the quantity of this item is set to 0, we can remove it from cart.
	 * 
	 * <p>
	 * 
	 * Intended to be called by client classes that make the decision to set a
	 * certain quantity on an item that's already in cart (erasing any previous
	 * value).
	 * 
	 * <p>
	 * 
	 * See also {@link ShoppingCart#addItem(CartItem, long,
	 * boolean)}, which will add an item on top of whatever item quantity is
	 * already in this cart, and call {@link ShoppingCart#recalculate()}.
	 * 
	 * @param item
	 * @param quantity
	 */
	public void setQuantityForItem(CartItem item, long quantity);

	/**
	 * Attempts to add the item to the cart.
	 * 
	 * <p>
	 * 
	 * Calling addItem will trigger a call to the
	 * <code>recalculate()</code> method.
	 * 
	 * <p>
	 * 
	 * If there's already that CartItem in the cart, any quantity passed to this
	 * method will be added to it. This will trigger a call to recalculate().
	 * 
	 * @param item
	 *            The item to be added.
	 * @param quantity
	 *            The quantity for the item to be added with.
	 * 
	 */
	public void addItem(CartItem item, long quantity);
	
	/**
	 * Attempts to add the item to the cart and passes in whether taxes are enabled.
	 * 
	 * <p>
	 * 
	 * Calling addItem will trigger a call to the
	 * <code>recalculate()</code> method.
	 * 
	 * <p>
	 * 
	 * If there's already that CartItem in the cart, any quantity passed to this
	 * method will be added to it. This will trigger a call to recalculate().
	 * 
	 * @param item
	 *            The item to be added.
	 * @param quantity
	 *            The quantity for the item to be added with.
	 * 
	 */
	public void addItem(CartItem item, long quantity, boolean isTaxEnabled);

	/**
	 * Removes a {@link CartItem} from this {@link ShoppingCart}.
	 * 
	 * <p>
	 * 
	 * The <code>ShoppingCart</code> implementation should remove the item and
	 * call <code>recalculate()</code>.
	 * 
	 * @param item
	 *            An item to be removed from this {@link ShoppingCart}.
	 */
	public void removeItem(CartItem item);

	/**
	 * Returns the {@link Builder} object to build this shopping cart.
	 * 
	 * @return The {@link Builder} object used to build the instance of
	 *         {@link ShoppingCart}, and nested classes, used by the SDK.
	 */
	public Builder getBuilder();

	/**
	 * Recalculates this shopping cart.
	 * 
	 * <p>
	 * 
	 * This method should do all of the necessary calculations to update the
	 * instance of the {@link ShoppingCart} implementation.
	 * 
	 * <p>
	 * 
	 * Typically this involves updating the subtotal, total, tax amount, and
	 * discount values when the prices or quantities in this cart change.
	 * 
	 * <p>
	 * 
	 * This method should also be invoked by the builder when the cart is
	 * initially constructed.
	 */
	public void recalculate();

	/**
	 * Copies this shopping cart.
	 * 
	 * <p>
	 * 
	 * Should be used when shopping cart(s) are compared, they should not be
	 * passed by reference.
	 * 
	 * @return A copy of this shopping cart.
	 */
	public ShoppingCart getCopy();

	/**
	 * Returns this shopping cart's shipping information.
	 * 
	 * @return The shipping information in this shopping cart.
	 */
	public Shipping getShipping();

	/**
	 * Sets the shipping information for this shopping cart.
	 * 
	 * @param shipping
	 */
	public void setShipping(Shipping shipping);

	/**
	 * Interface declaring a builder class for a {@link ShoppingCart}
	 */
	public interface Builder {

		/**
		 * Returns the assembled {@link ShoppingCart} object.
		 * 
		 * @return The assembled shopping cart.
		 */
		public ShoppingCart build();

		/**
		 * Sets the flag which indicated whether the taxes are enabled for this
		 * {@link ShoppingCart}.
		 * 
		 * @param isTaxEnabled
		 *            The flag which indicates whether the taxes are enabled.
		 * @return The {@link Builder} object for chaining calls.
		 */
		public Builder setIsTaxEnabled(boolean isTaxEnabled);

		/**
		 * Sets the subTotal of the {@link ShoppingCart}. This is the total
		 * before taxes, tip and discounts.
		 * 
		 * @param subTotal
		 *            The new subtotal of the shopping cart
		 * @return The {@link Builder} object for chaining calls.
		 */
		public Builder setSubTotal(BigDecimal subTotal);

		/**
		 * Sets the {@link Discount} object to be set for the entire shopping
		 * cart.
		 * 
		 * <p>
		 * 
		 * Discount value is applied to this cart.
		 * 
		 * @param discount
		 *            The discount for the entire shopping cart.
		 * @return The {@link Builder} object for chaining calls.
		 */
		public Builder setDiscount(Discount discount);

		/**
		 * Sets the discounted amount applied to this {@link ShoppingCart}.
		 * 
		 * @param discountedAmount
		 *            The total dollar amount that has been discounted.
		 * @return The {@link Builder} object for chaining calls.
		 */
		public Builder setDiscountedAmount(BigDecimal discountedAmount);

		/**
		 * Sets the amount of the tip to be applied to this
		 * {@link ShoppingCart}.
		 * 
		 * @param tipAmount
		 *            The total dollar amount of the tip that has been applied.
		 * @return The {@link Builder} object for chaining calls.
		 */
		public Builder setTipAmount(BigDecimal tipAmount);

		/**
		 * Adds an {@link CartItem} to the {@link ShoppingCart}.
		 * 
		 * @param cartItem
		 *            A {@link CartItem} to be added.
		 * @param quantity
		 *            The quantity of an item to be added.
		 * @return The {@link Builder} object for chaining calls.
		 */
		public Builder addItem(CartItem cartItem, long quantity);

	}
	
	/**
	 * A class nested in an interface is implicitly public and static, so it is reached as
	 * ShoppingCart.Formatter without needing a cart instance.
	 */
	public class Formatter {
		
		public static String formatTotalAsString(ShoppingCart shoppingCart) {
			// For a BigDecimal, %.2f rounds half-up to two places, so 12.345 becomes "12.35" and
			// 12.3 becomes "12.30". No Locale is passed, so the default locale picks the decimal
			// separator and a comma may appear instead of a point. A null grand total prints as
			// "null", while a null cart throws NullPointerException.
			return String.format("%.2f", shoppingCart.getGrandTotal());
		}
	}

}
