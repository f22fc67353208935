package com.lanlazo.paypal;

/**
 * Contains the result of an insert image request. In addition to the general result,
 * it holds the token returned by the service.
 */
public class InsertImageResult extends Result {
    /**
     * Token text from the response, trimmed by the parser.
     */
    public String token;
}
