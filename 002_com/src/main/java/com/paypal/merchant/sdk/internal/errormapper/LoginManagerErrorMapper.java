/*
 * Declares an empty class with no fields or methods.
 */
package com.paypal.merchant.sdk.internal.errormapper;

public class LoginManagerErrorMapper {
}
