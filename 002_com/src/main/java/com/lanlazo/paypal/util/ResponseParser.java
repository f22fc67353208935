/*
 * Turns XML responses from the service into result objects. Each parse method binds the given pull
 * parser to the stream as UTF-8 and walks the events. It matches start tags by name, ignoring
 * case, and copies the text that follows a recognized tag into the matching field. Transaction
 * lists go to a shared helper, which consumes events through the list's closing tag and hands
 * control back to the caller's loop. Any exception ends the walk and is printed, and the partly
 * filled result is still returned.
 */
package com.lanlazo.paypal.util;

import com.lanlazo.paypal.DepositCheckResult;
import com.lanlazo.paypal.InsertImageResult;
import com.lanlazo.paypal.LoginResult;
import com.lanlazo.paypal.LoginUserTransactionListResult;
import com.lanlazo.paypal.RetrieveImageResult;
import com.lanlazo.paypal.TransactionListResult;
import com.lanlazo.paypal.TransactionListResult.TransactionStatusItem;
import com.lanlazo.paypal.UpdateEulaVersionResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * HTTP response utility class that performs parsing of received responses
 * using an XmlParser.
 */
public class ResponseParser {

    /**
     * Parses the check connection response from the service.
     * 
     * @return true if the service is available
     */
    public boolean parseCheckConnection(InputStream is, XmlPullParser xpp) {
        // Stays false unless the flag element is found and its text parses as true, so a failed
        // read or an unexpected response counts as unavailable.
        boolean isAvailable = false;
        try {
            xpp.setInput(is, "UTF-8");
            for (int e = xpp.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xpp.next()) {
                if (e == XmlPullParser.START_TAG) {
                    if ("CheckConnectionPayPalResult".equalsIgnoreCase(xpp.getName())) {
                        // Steps onto the element's content. Boolean.parseBoolean gives true only
                        // for the text true, in any letter case; the text is not trimmed here, and
                        // any other text gives false.
                        xpp.next();
                        isAvailable = Boolean.parseBoolean(xpp.getText());
                        // The walk stops at the first match, so anything after it in the response
                        // is never read.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAvailable;
    }

    /**
     * Parses the LoginUserPayPal response from the service.
     * 
     * @return the response parsed into the result passed in or a new result. 
     */
    public LoginResult parseLogin(InputStream is, XmlPullParser xpp, LoginResult lr) {
        // A supplied result is filled in place and returned, so fields absent from the response
        // keep their earlier values. A new one starts with requestResult 1 from the base
        // constructor.
        if (lr == null) lr = new LoginResult();
        // True only between the opening and closing LoginUserPayPal tags, so a RequestResult found
        // elsewhere in the response is ignored.
        boolean login = false;
        try {
            xpp.setInput(is, "UTF-8");

            for (int e = xpp.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xpp.next()) {
                if (e == XmlPullParser.START_TAG) {
                    if ("LoginUserPayPal".equalsIgnoreCase(xpp.getName()))
                        login = true;
                    else if ("RequestResult".equalsIgnoreCase(xpp.getName())) {
                        if (login) {
                            // Each read steps the parser onto the element's content, and the
                            // loop's own next then moves past it. For <RequestResult> 0
                            // </RequestResult> the text trims to 0 and 0 is stored. Non-numeric
                            // text throws, and the catch below ends the parse.
                            xpp.next();
                            lr.requestResult = Integer.parseInt(xpp.getText().trim());
                        }
                    }
                    else if ("PayPalToken".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        // The token and EULA fields are matched anywhere in the document and
                        // stored untrimmed. A later element with the same name overwrites an
                        // earlier one.
                        lr.paypalToken = xpp.getText();
                    }
                    else if ("EulaVersion".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        lr.eulaVersion = xpp.getText();
                    }
                    else if ("EulaCreateDate".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        lr.eulaCreate = xpp.getText();
                    }
                    else if ("EulaAcceptDate".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        lr.eulaAccept = xpp.getText();
                    }
                }
                else if (e == XmlPullParser.END_TAG) {
                    if ("LoginUserPayPal".equalsIgnoreCase(xpp.getName()))
                        login = false;
                }
            }
        } catch (Exception e) {
            // A parse, number or I/O failure is printed here and not rethrown; the caller gets the
            // fields filled up to that point.
            e.printStackTrace();
        }
        return lr;
    }

    /**
     * Parses the combined login and transaction list response from the service.
     * 
     * @return the response parsed into the result passed in or a new result.
     */
     public LoginUserTransactionListResult parseLoginUserTransactionListResult(InputStream is, XmlPullParser xpp, LoginUserTransactionListResult lur) {
        if (lur == null) lur = new LoginUserTransactionListResult();
        // Nested results are created when missing, so the branches below can assign into them
        // directly. Supplied nested results are reused and filled in place.
        if (lur.loginResult == null) lur.loginResult = new LoginResult();
        if (lur.transactionListResult == null) lur.transactionListResult = new TransactionListResult();
        // Decides where RequestResult and PayPalToken go: inside LoginUserPayPal they belong to
        // the login part, and outside it to the transaction list part.
        boolean login = false;
        try {
            xpp.setInput(is, "UTF-8");
            for (int e = xpp.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xpp.next()) {
                if (e == XmlPullParser.START_TAG) {
                    if ("LoginUserPayPal".equalsIgnoreCase(xpp.getName())) {
                        login = true;
                    }
                    else if ("RequestResult".equalsIgnoreCase(xpp.getName())) {
                        // Example:
                        // <LoginUserPayPal><RequestResult>0</RequestResult></LoginUserPayPal>
                        // followed by <RequestResult>5</RequestResult> sets the outer and login
                        // codes to 0 and the list code to 5. The outer code only ever mirrors the
                        // login code.
                        if (login) {
                            xpp.next();
                            lur.requestResult = Integer.parseInt(xpp.getText().trim());
                            lur.loginResult.requestResult = lur.requestResult;
                        }
                        else {
                            xpp.next();
                            lur.transactionListResult.requestResult = Integer.parseInt(xpp.getText().trim());
                        }
                    }
                    else if ("PayPalToken".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        // Each PayPalToken met overwrites the outer token, so it ends with the
                        // last one in the document. Each nested result keeps the token from its
                        // own section.
                        lur.paypalToken = xpp.getText();
                        if (login) {
                            lur.loginResult.paypalToken = lur.paypalToken;
                        }
                        else {
                            lur.transactionListResult.paypalToken = lur.paypalToken;
                        }
                    }
                    else if ("EulaVersion".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        lur.loginResult.eulaVersion = xpp.getText();
                    }
                    else if ("EulaCreateDate".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        lur.loginResult.eulaCreate = xpp.getText();
                    }
                    else if ("EulaAcceptDate".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        lur.loginResult.eulaAccept = xpp.getText();
                    }
                    else if ("TransactionStatusList".equalsIgnoreCase(xpp.getName())) {
                        // The helper consumes events up to the list's closing tag, so this loop
                        // never sees the list's inner tags and resumes after the whole list.
                        lur.transactionListResult.allTransactions = parseTransactions(xpp);
                    }
                }
                else if (e == XmlPullParser.END_TAG) {
                    if ("LoginUserPayPal".equalsIgnoreCase(xpp.getName())) {
                        login = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lur;
    }

    /**
     * Parses the update EULA version response from the service. 
     * 
     * @return the response parsed into the result passed in or a new result.
     */
    public UpdateEulaVersionResult parseUpdateEulaVersion(InputStream is, XmlPullParser xpp, UpdateEulaVersionResult uevr) {
        // Only the result code and token are read, because this result type adds no fields of its
        // own.
        if (uevr == null) uevr = new UpdateEulaVersionResult();
        try {
            xpp.setInput(is, "UTF-8");
            for (int e = xpp.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xpp.next()) {
                if (e == XmlPullParser.START_TAG) {
                    if ("RequestResult".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        // The code is trimmed before parsing, so whitespace around the digits is
                        // accepted; any other text throws and ends the parse in the catch below.
                        uevr.requestResult = Integer.parseInt(xpp.getText().trim());
                    }
                    else if ("PayPalToken".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        uevr.paypalToken = xpp.getText();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uevr;
    }
    
    /**
     * Parses the insert image response from the service.
     * 
     * @return the response parsed into the result passed in or a new result.
     */
    public InsertImageResult parseInsertImage(InputStream is, XmlPullParser xpp, InsertImageResult iir) {
        if (iir == null) iir = new InsertImageResult();
        try {
            xpp.setInput(is, "UTF-8");
            for (int e = xpp.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xpp.next()) {
                if (e == XmlPullParser.START_TAG) {
                    if ("RequestResult".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        iir.requestResult = Integer.parseInt(xpp.getText().trim());
                    }
                    else if ("Token".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        // The image token is trimmed before storing, while the PayPalToken text
                        // below is kept as it stands.
                        iir.token = xpp.getText().trim();
                    }
                    else if ("PayPalToken".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        iir.paypalToken = xpp.getText();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iir;
    }

    /**
     * Parses the deposit check response from the service.
     * 
     * @return the response parsed into the result passed in or a new result.
     */
    public DepositCheckResult parseDepositCheck(InputStream is, XmlPullParser xpp, DepositCheckResult dcr) {
        // Each deposit field is matched by tag name anywhere in the response, so a repeated name
        // overwrites the earlier value.
        if (dcr == null) dcr = new DepositCheckResult();
        try {
            xpp.setInput(is, "UTF-8");
            for (int e = xpp.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xpp.next()) {
                if (e == XmlPullParser.START_TAG) {
                    if ("RequestResult".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        dcr.requestResult = Integer.parseInt(xpp.getText().trim());
                    }
                    else if ("PayPalToken".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        dcr.paypalToken = xpp.getText();
                    }
                    else if ("TransactionID".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        dcr.transactionID= Integer.parseInt(xpp.getText().trim());
                    }
                    else if ("EnteredAmountInCents".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        // Numeric fields go through trim and Integer.parseInt: text 1250 becomes
                        // 1250 cents. Text such as 12.50, or a value beyond int range, throws
                        // NumberFormatException. The catch below then ends the parse, and fields
                        // that come later stay unset.
                        dcr.enteredAmountInCents = Integer.parseInt(xpp.getText().trim());
                    }
                    else if ("Category".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        dcr.category = Integer.parseInt(xpp.getText().trim());
                    }
                    else if ("IQAPassed".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        // IQAPassed becomes true only when the trimmed text is true, in any letter
                        // case; any other text gives false.
                        dcr.IQAPassed = Boolean.parseBoolean(xpp.getText().trim());
                    }
                    else if ("SubmittedDate".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        // The string fields here are trimmed, unlike the PayPalToken text above.
                        dcr.submittedDate = xpp.getText().trim();
                    }
                    else if ("IQAMessage".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        dcr.IQAMessage = xpp.getText().trim();
                    }
                    else if ("SummaryStatus".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        dcr.summaryStatus = xpp.getText().trim();
                    }
                    else if ("DetailedStatus".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        dcr.detailedStatus = xpp.getText().trim();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dcr;
    }

    /**
     * Parses the transaction list response from the service.
     * 
     * @return the response parsed into the result passed in or a new result.
     */
    public TransactionListResult parseTransactionList(InputStream is, XmlPullParser xpp, TransactionListResult tlr) {
        if (tlr == null) tlr = new TransactionListResult();
        try {
            xpp.setInput(is, "UTF-8");
            for (int e = xpp.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xpp.next()) {
                if (e == XmlPullParser.START_TAG) {
                    if ("RequestResult".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        tlr.requestResult = Integer.parseInt(xpp.getText().trim());
                    }
                    else if ("PayPalToken".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        tlr.paypalToken = xpp.getText();
                    }
                    else if ("TransactionStatusList".equalsIgnoreCase(xpp.getName())) {
                        // Passes the parser while it sits on the list's opening tag. The helper
                        // returns with the parser on the closing tag, so this loop's next moves
                        // past the list.
                        tlr.allTransactions = parseTransactions(xpp);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tlr;
    }
    
    /**
     * Parses the retrieve image response from the service.
     * 
     * @return the response parsed into the result passed in or a new result.
     */
    public RetrieveImageResult parseRetrieveImage(InputStream is, XmlPullParser xpp, RetrieveImageResult rir) {
        if (rir == null) rir = new RetrieveImageResult();
        try {
            xpp.setInput(is, "UTF-8");
            for (int e = xpp.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xpp.next()) {
                if (e == XmlPullParser.START_TAG) {
                    if ("RequestResult".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        rir.requestResult = Integer.parseInt(xpp.getText().trim());
                    }
                    else if ("Image".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        // The trimmed element text is passed to Base64.instance().decode, and the
                        // returned bytes are stored as the image.
                        rir.image = Base64.instance().decode(xpp.getText().trim());
                    }
                    else if ("PayPalToken".equalsIgnoreCase(xpp.getName())) {
                        xpp.next();
                        rir.paypalToken = xpp.getText();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rir;
    }
    
    /**
     * Parses a list of TransactionStatusItem from the parser, up to the end of the list.
     *
     * @param xpp the parser.
     * @return the list of transactions.
     * @throws XmlPullParserException
     * @throws IOException
     */
    private List<TransactionStatusItem> parseTransactions(XmlPullParser xpp) throws XmlPullParserException, IOException {
        // A new list is built on each call and returned empty when the list element holds no
        // items.
        ArrayList<TransactionStatusItem> allTransactions = new ArrayList<TransactionStatusItem>();
        // Points at the item opened most recently, and field tags write into it. A field tag met
        // before any item tag finds it null, and the NullPointerException reaches the caller's
        // catch.
        TransactionStatusItem tsi = null;
        // Starts with next because the current event is the list's own opening tag, which holds no
        // field.
        for (int e = xpp.next(); e != XmlPullParser.END_DOCUMENT; e = xpp.next()) {
            if (e == XmlPullParser.START_TAG) {
                if ("TransactionStatusItemPayPal".equalsIgnoreCase(xpp.getName())) {
                    tsi = new TransactionStatusItem();
                    // The item is added as soon as it opens and filled afterwards through tsi, so
                    // the list keeps document order. For example, two items with TransactionID 41
                    // and 42 give a two-element list in that order.
                    allTransactions.add(tsi);
                }
                else if ("TransactionID".equalsIgnoreCase(xpp.getName())) {
                    xpp.next();
                    tsi.transactionID = Integer.parseInt(xpp.getText().trim());
                }
                else if ("EnteredAmountInCents".equalsIgnoreCase(xpp.getName())) {
                    xpp.next();
                    tsi.enteredAmountInCents = Integer.parseInt(xpp.getText().trim());
                }
                else if ("Category".equalsIgnoreCase(xpp.getName())) {
                    xpp.next();
                    tsi.category = Integer.parseInt(xpp.getText().trim());
                }
                else if ("IQAPassed".equalsIgnoreCase(xpp.getName())) {
                    xpp.next();
                    tsi.IQAPassed = Boolean.parseBoolean(xpp.getText().trim());
                }
                else if ("SubmittedDate".equalsIgnoreCase(xpp.getName())) {
                    xpp.next();
                    tsi.submittedDate = xpp.getText().trim();
                }
                else if ("IQAMessage".equalsIgnoreCase(xpp.getName())) {
                    xpp.next();
                    tsi.IQAMessage = xpp.getText().trim();
                }
                else if ("SummaryStatus".equalsIgnoreCase(xpp.getName())) {
                    xpp.next();
                    tsi.summaryStatus = xpp.getText().trim();
                }
                else if ("DetailedStatus".equalsIgnoreCase(xpp.getName())) {
                    xpp.next();
                    tsi.detailedStatus = xpp.getText().trim();
                }
                else if ("ProcessorStatusDate".equalsIgnoreCase(xpp.getName())) {
                    xpp.next();
                    // ProcessorStatusDate is read as an int, so its trimmed text must be an
                    // optional sign and digits within int range.
                    tsi.processorStatusDate = Integer.parseInt(xpp.getText().trim());
                }
            }
            // Only the list's own closing tag ends the walk; item and field closing tags pass
            // through. If the document ends first, the loop condition stops it with the items
            // gathered so far.
            if (e == XmlPullParser.END_TAG) {
                if ("TransactionStatusList".equalsIgnoreCase(xpp.getName())) {
                    break;
                }
            }
        }
        // Returns with the parser on the list's closing tag, or at the end of the document, and
        // leaves the next step to the caller's loop.
        return allTransactions;
    }
}
