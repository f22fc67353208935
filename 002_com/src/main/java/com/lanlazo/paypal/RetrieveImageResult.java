package com.lanlazo.paypal;

/**
 * Contains the result of a retrieve image request, with the decoded image bytes.
 */
public class RetrieveImageResult extends Result {
    /**
     * Null until an Image element is parsed from the response.
     */
    public byte[] image;
}
