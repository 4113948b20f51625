/*
 * Runs an in-app purchase flow for a MIDlet. It checks purchasable items against the application's
 * JAD properties, loads a semicolon-separated price profile and a text table from bundled
 * resources, then sends signed HTTP purchase and status-query requests and tracks their progress
 * in static state. checkAvailable must run first to fill profileFields and the content-ID vectors;
 * initPayment then copies URLs and the billing type out of them. After that, sendRequest starts a
 * transaction and the caller keeps polling getTransactionStatus, which reads the shared
 * theHttpCall and advances the request, card and billing flags. Progress values are kept in
 * per-key RMS record stores, so a stored transaction ID survives a restart and is queried again on
 * the first poll.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;

import net.rim.device.api.compress.GZIPInputStream;

public class SmsPaymentManager {
    /**
     * Set by checkAvailable and initialize; getProperty reads JAD attributes through it, so it
     * must be assigned before any property lookup.
     */
    static MIDlet midlet = null;

    /**
     * Virtual-currency units per price unit for each item type. They stay -1 until initPayment
     * supplies real rates, and getVirtualCurrency multiplies them into its result.
     */
    static long cashValuePerUnit = -1;
    static long coinValuePerUnit = -1;

    final static int ERROR_NONE = 0;
    /**
     * transactionState and cardStatusFlag take only these two values: runRequest marks an
     * outstanding step that getTransactionStatus must poll, and runNothing marks it as handled.
     */
    final static int runNothing = 0;
    final static int runRequest = 1;

    static int transactionState;
    static int cardStatusFlag;
    /**
     * Counts billing-query attempts. getTransactionStatus compares it with
     * Settings.reviewPromptCount to decide when a failing query ends the transaction.
     */
    static int retryCount;

    static String profilePath = "/IAP_profiles";
    static String textsPath = "/IAP_texts";
    /**
     * Fields of the profile line in the order the file gives them. Index 5 is the currency label,
     * 6 the money ID, 7 to 12 the six request URLs, and 13 onward the per-tier prices, with 15
     * also used as the divisor in loadProfileConfig.
     */
    static String[] profileFields = null;
    static String[][] textTable = null;

    /**
     * Per-tier multiplier used by loadProfileConfig: tier i uses element i-1, so tier 1 scales by
     * 100 and tier 4 by 130.
     */
    static final int[] iapValuePerPricePoint = {100, 110, 120, 130, 140, 150};

    /**
     * Scaled amount per tier as a decimal string, filled by loadProfileConfig and parsed back by
     * getVirtualCurrency.
     */
    static String[] iapAmounts = new String[Settings.indentSize];

    static char decimalPoint = '.';
    final static String rmsPackageIdKey = "rmsPackageId";
    final static String rmsItemTypeKey = "rmsItemType";
    final static String rmsBillingType = "rmsBillingType";
    final static String rmsTransactionID = "rmsTransactionId";
    /**
     * Each key names its own RMS record store, and the value sits in record 1. Index 0 holds the
     * price point, 1 the item type, 2 the billing type and 3 the open transaction ID.
     */
    final static String[] rmsKeys = {rmsPackageIdKey, rmsItemTypeKey, rmsBillingType, rmsTransactionID};
    static boolean initialized = false;
    static boolean requestSent = false;
    static boolean billingDone = false;
    static boolean cardSubmitted = false;
    static boolean cardConfirmed = false;
    static boolean cardResultReceived = false;
    /**
     * Ensures the stored-transaction check in getTransactionStatus runs only on the first poll
     * after loading.
     */
    static boolean pendingChecked = false;

    static String gameCode = null;
    static String moneyId = null;
    static String ggiCode = null;

    static String gliveId = null;
    static String imei = null;
    static String umpVersion = null;
    static String downloadCode = null;
    static String channelId = null;
    static String uaCode = null;

    static String cardNumber = null;
    static String cardPassword = null;
    static String cardMoney = null;
    static String cardType = null;

    static String umpInfoUrl = null;
    static String umpRefreshUrl = null;
    static String umpPurchaseUrl = null;
    static String umpQueryUrl = null;
    static String shenzhoufuPurchaseUrl = null;
    static String shenzhoufuQueryUrl = null;

    static String transactionId = null;
    static String transactionField2 = null;
    static String transactionField3 = null;

    static String[] itemTypes = {"Cash", "Coin"};
    /**
     * Parallel vectors: element k of validContentId pairs with the tier number at element k of
     * validValuePricePoint. Cash entries come first and Coin entries follow, which getPricePoint
     * and findItemIndex rely on.
     */
    static Vector/*string*/ validContentId = null;
    static Vector/*integer*/ validValuePricePoint = null;

    static boolean shenzhoufuEnabled = false;
    static String billingType = null;

    /**
     * Tiers probed per item type. loadProfileConfig resets it to 4 when the profile is short, and
     * checkAvailable may replace it with Settings.indentSize.
     */
    public static int iapNumberOfTiers = 4;
    static int iapNumberOfCash;
    static int iapNumberOfCoin = 0;

    /**
     * Outcome of the last step. ERROR_NONE means success, and -100 is set when a request or query
     * starts; it stays -100 if the HTTP call fails, so the state machine treats that as an error.
     */
    static int errorCode;

    /**
     * Replaced by every performHttpRequest call. The response handlers poll whichever request was
     * started last.
     */
    static HttpRequest theHttpCall = null;

    static MessageConnection smsConnection = null;
    static boolean smsPending = false;
    static boolean smsSent = false;

    static String emptyString() {
        return "";
    }

    /**
     * Reads a bundled resource and returns its lines split on '\n', without the newline
     * characters. Text after the final newline is not included, and any read or decoding exception
     * returns null.
     */
    static String[] readResourceLines(String fileName) {
        logInfo("PayUMPSMS.readFile: start");
        // Falls back to a GZIPInputStream over the same resource when the wrapper yields null.
        InputStream eis = ResourceStreams.wrap(SmsPaymentManager.class.getResourceAsStream(fileName));
        if (eis == null) {
            eis = new GZIPInputStream(SmsPaymentManager.class.getResourceAsStream(fileName));
        }

        String result = emptyString();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
            int n;
            byte[] c = new byte[256];

            // Copies the stream in 256-byte chunks into a growable buffer, so the resource size
            // need not be known in advance.
            while ((n = eis.read(c)) != -1) {
                baos.write(c, 0, n);
            }
            eis.close();

            byte[] b = baos.toByteArray();

            // With Settings.finalNewline false, the bytes are decoded by hand as 1- to 3-byte
            // UTF-8 and upper-cased. Otherwise the platform UTF-8 decoder is used and the case is
            // kept.
            if (!Settings.finalNewline) {
                StringBuffer sb = new StringBuffer(b.length / 2 + 2);
                int i = 0;
                int start = 0;
                while (i < (start + b.length)) {
                    // A lead byte below 0x80 is one character. 110xxxxx needs one continuation
                    // byte and 1110xxxx needs two, each of the form 10xxxxxx; any other lead byte,
                    // or a sequence cut short, throws and makes the method return null. For
                    // example, bytes C3 A9 give ((0x03)<<6)|0x29 = 0xE9.
                    if ((b[i] & 128) == 0) // ascii char?
                    {
                        sb.append((char) (b[i++] & 255));
                    } else if ((b[i] & 224) == 192) // 2-byte encoding?
                    {
                        if ((i + 1) >= (start + b.length) || (b[i + 1] & 192) != 128) {
                            throw new Exception();
                        }

                        sb.append((char) (((b[i++] & 31) << 6) | (b[i++] & 63)));
                    } else if ((b[i] & 240) == 224) // 3-byte encoding?
                    {
                        if ((i + 2) >= (start + b.length)
                                || (b[i + 1] & 192) != 128
                                || (b[i + 2] & 192) != 128) {
                            throw new Exception();
                        }

                        sb.append((char) (((b[i++] & 15) << 12) | ((b[i++] & 63) << 6) | (b[i++] & 63)));
                    } else {
                        throw new Exception();
                    }

                    result = sb.toString().toUpperCase();
                }
            } else {
                result = new String(b, 0, b.length, "UTF-8");
            }
        } catch (Exception e) {
            logError("PayUMPSMS.readFile: " + fileName + " Exception: " + e.toString());
            return null;
        }

        int count = 0;
        int start = 0;
        int pos = 0;
        Vector v = new Vector();

        // Each pass takes the text up to the next newline and moves start past it, ending once no
        // newline remains.
        do {
            pos = result.indexOf('\n', start);

            if (pos != -1) {
                v.addElement(result.substring(start, pos));
                count++;
                start = pos + 1;
            }
        } while (pos != -1);

        String[] resultString = new String[v.size()];
        v.copyInto(resultString);

        return resultString;
    }

    /**
     * Splits only the first line of the profile on ';' into up to 19 fields, then derives
     * iapAmounts for every tier. Returns false when the array is null or its first line is empty.
     */
    static boolean loadProfileConfig(String[] profileName) {
        logInfo("PayUMPSMS.loadProfileConfiguration: start");
        final int totalFields = 19;

        if (profileName == null || !isNonEmpty(profileName[0])) {
            return false;
        }

        int start = 0;
        profileFields = new String[totalFields];

        int i;
        // Each field ends at the next ';'. The loop stops early once start reaches the end of the
        // line, so a line whose last field ends with ';' fills fields up to that point.
        for (i = 0; i < totalFields; i++) {
            String tmp = profileName[0].substring(start, profileName[0].indexOf(";", start));
            profileFields[i] = tmp;
            start = profileName[0].indexOf(";", start) + 1;

            if (start < profileName[0].length()) {
                continue;
            }


            // A profile that ends before field 17 resets the tier count to 4 and caps the Cash and
            // Coin counts at 4.
            if (i < 17) {
                iapNumberOfTiers = 4;
                iapNumberOfCash = iapNumberOfCash > iapNumberOfTiers ? iapNumberOfTiers : iapNumberOfCash;
                iapNumberOfCoin = iapNumberOfCoin > iapNumberOfTiers ? iapNumberOfTiers : iapNumberOfCoin;
            }

            break;
        }
        logInfo("PayUMPSMS.loadProfileConfiguration: iapNumberOfCash = " + iapNumberOfCash);
        logInfo("PayUMPSMS.loadProfileConfiguration: iapNumberOfCoin = " + iapNumberOfCoin);

        // Worked example: tier price "6" and field 15 "6" both parse to 600 cents; with rate 100
        // the result is 600*100*100/600 = 10000. Tier 3 reads field 15 as its own price, so its
        // amount equals its rate times 100.
        for (i = 1; i <= iapNumberOfTiers; i++) {
            String amount = profileFields[13 + (i - 1)];
            String value = profileFields[15];
            int rate = iapValuePerPricePoint[i - 1];
            iapAmounts[i - 1] = "" + ((parsePriceCents(amount) * rate * 100) / parsePriceCents(value));
        }

        return true;
    }

    /**
     * Turns each text line into three ';'-terminated columns. Any line without three terminators
     * makes substring throw, and the method then returns false.
     */
    static boolean loadProfileTexts(String[] textsTable) {
        if (textsTable == null) {
            return false;
        }

        textTable = new String[textsTable.length][3];

        try {
            int i = 0;
            for (; i < textsTable.length; i++) {
                int start = 0;
                int stop = 0;
                for (int j = 0; j < 3; j++) {
                    stop = textsTable[i].indexOf(';', start);
                    String tmp = textsTable[i].substring(start, stop);
                    textTable[i][j] = tmp;
                    start = stop + 1;
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads a JAD attribute and gives "" instead of null for an absent one, so callers can compare
     * strings without null checks.
     */
    static String getProperty(String jadField) {
        logInfo("PayUMPSMS.getIMEI: " + jadField);
        String retour = midlet.getAppProperty(jadField);

        if (retour == null) {
            retour = emptyString();
        }

        return retour;
    }


    /**
     * Reads the game identifiers and builds the deduplicated list of configured content IDs. It
     * fails when IAP-GameCodeIGP, Download-Code or every content ID is missing, and puts defaults
     * in the optional fields.
     */
    static boolean parseJadFields() {
        logInfo("PayUMPSMS.parseJadFields: start");
        int i;

        gameCode = getProperty("IAP-GameCodeIGP");
        if (!isNonEmpty(gameCode)) {
            logInfo("PayUMPSMS.parseJadFields: Failed to parse IAP-GameCodeIGP");
            return false;
        }

        ggiCode = getProperty("IAP-GameGGI");
        if (!isNonEmpty(ggiCode)) {
            ggiCode = "0";
        }

        downloadCode = getProperty("Download-Code");
        if (!isNonEmpty(downloadCode)) {
            logInfo("PayUMPSMS.parseJadFields: Failed to parse downloadCode");
            return false;
        }

        // New vectors on every call, so re-running checkAvailable rebuilds the item list from
        // scratch.
        validContentId = new Vector();
        validValuePricePoint = new Vector();

        int tmpNumberOfCash = 0;
        int tmpNumberOfCoin = 0;

        String contentID_0_0 = getProperty("IAP-ContentID-" + itemTypes[0] + "-" + 1);
        PaySmsLog.logInfo("PaySMS.parseJadFields: getProperty " + contentID_0_0);

        // Probes IAP-ContentID-Cash-1 to -N, then IAP-ContentID-Coin-1 to -N. tmpNumberOfCoin
        // counts every entry of both types, and the Coin count is derived later by subtracting the
        // Cash count.
        for (int type = 0; type < itemTypes.length; type++) {
            for (i = 1; i <= iapNumberOfTiers; i++) {
                String contentID = getProperty("IAP-ContentID-" + itemTypes[type] + "-" + i);
                if (contentID != null && !contentID.equals("")) {
                    validContentId.addElement(contentID);
                    validValuePricePoint.addElement(new Integer(i));
                    if (type == 0) {
                        tmpNumberOfCash++;
                    }

                    tmpNumberOfCoin++;
                }
            }
        }
        PaySmsLog.logInfo("PaySMS.parseJadFields: iapNumberOfTiers: " + iapNumberOfTiers);
        PaySmsLog.logInfo("PaySMS.parseJadFields: ValidContentIDs: " + validContentId);
        PaySmsLog.logInfo("PaySMS.parseJadFields: validValuePricePoint: " + validValuePricePoint);

        // A content ID that appears more than once is dropped entirely, with every copy removed.
        // Example: Cash-1=A, Cash-2=B, Coin-1=A leaves only B, with one Cash item and zero Coin
        // items.
        for (i = 0; i < validContentId.size(); i++) {
            String s = (String) (validContentId.elementAt(i));
            boolean found = false;
            for (int j = i + 1; j < validContentId.size(); j++) {
                if (validContentId.elementAt(j).equals(s)) {
                    if (j < tmpNumberOfCash - 1) {
                        tmpNumberOfCash--;
                    }

                    tmpNumberOfCoin--;
                    found = true;
                    validContentId.removeElementAt(j);
                    validValuePricePoint.removeElementAt(j);
                    // Steps back so the element shifted into slot j is compared too.
                    j = j - 1;
                }
            }

            // Removes the first copy only after its later duplicates are gone. i is decremented so
            // the next element, now at i, is not skipped.
            if (found) {
                validContentId.removeElementAt(i);
                validValuePricePoint.removeElementAt(i);
                i = i - 1;

                if (i < tmpNumberOfCash) {
                    tmpNumberOfCash--;
                }

                tmpNumberOfCoin--;
            }
        }

        if (validContentId.size() == 0) {
            logInfo("PayUMPSMS.parseJadFields: No ContentID present in Jad File");
            return false;
        } else {
            iapNumberOfCash = tmpNumberOfCash;
            // tmpNumberOfCoin holds the total entry count, so the Coin count is the total minus
            // the Cash entries.
            iapNumberOfCoin = tmpNumberOfCoin - tmpNumberOfCash;
            logInfo("PayUMPSMS. number of item cash =" + iapNumberOfCash + ", coin =" + iapNumberOfCoin);
        }

        gliveId = getProperty("IAP-GLIVE");
        if (!isNonEmpty(gliveId)) {
            gliveId = "0";
        }

        umpVersion = getProperty("IAP-UMP-Version");
        if (!isNonEmpty(umpVersion)) {
            umpVersion = "R3";
        }

        channelId = getProperty("IAP-Channel");
        if (!isNonEmpty(channelId)) {
            channelId = "0";
        }

        uaCode = getProperty("IAP-UA");
        if (!isNonEmpty(uaCode)) {
            uaCode = "0";
        }

        // Card billing is enabled only by the exact value "1".
        if (getProperty("IAP-EnableShenzhoufu").equals("1")) {
            shenzhoufuEnabled = true;
        }

        return true;
    }

    /**
     * Must follow a successful checkAvailable, because it reads URLs and the money ID from
     * profileFields. It stores the currency rates and selects the billing type before marking the
     * manager initialized.
     */
    public static void initPayment(long cashValuePerUnit, long coinValuePerUnit) {
        logInfo("PayUMPSMS.init: start");
        SmsPaymentManager.cashValuePerUnit = cashValuePerUnit;
        SmsPaymentManager.coinValuePerUnit = coinValuePerUnit;
        // Also clears errorCode to ERROR_NONE.
        initialize(Graphics2.midlet);

        imei = emptyString();
        moneyId = profileFields[6];

        umpInfoUrl = profileFields[7];
        umpRefreshUrl = profileFields[8];
        umpPurchaseUrl = profileFields[9];
        umpQueryUrl = profileFields[10];
        shenzhoufuPurchaseUrl = profileFields[11];
        shenzhoufuQueryUrl = profileFields[12];

        // Takes the billing type stored in RMS. Without IAP-EnableShenzhoufu it is forced to
        // "ump_2d"; otherwise it can stay null or empty, which getTransactionStatus reports as 5.
        billingType = loadBillingType();
        if (!shenzhoufuEnabled) {
            billingType = "ump_2d";
        }

        initialized = true;
    }

    /**
     * Runs all three loaders even when an earlier one fails, so each result is logged, and then
     * returns their logical AND.
     */
    public static boolean checkAvailable() {
        if (Settings.pasteAsPlain) {
            iapNumberOfTiers = Settings.indentSize;
        }
        // Check for JAD fields, profile file, and texts file.
        // Returns true if all files are OK, else false
        midlet = Graphics2.midlet;

        boolean parseJadFields = parseJadFields();
        logInfo("PayUMPSMS.checkAvailable:" + "parseJadFields: " + parseJadFields);

        boolean loadProfileConfiguration = loadProfileConfig(readResourceLines(profilePath));
        logInfo("PayUMPSMS.checkAvailable:" + "loadProfileConfiguration: " + loadProfileConfiguration);

        boolean loadProfilesTextsFile = loadProfileTexts(readResourceLines(textsPath));
        logInfo("PayUMPSMS.checkAvailable:" + "loadProfilesTextsFile: " + loadProfilesTextsFile);

        boolean supportFile = parseJadFields && loadProfileConfiguration && loadProfilesTextsFile;
        logInfo("PayUMPSMS.checkAvailable:" + supportFile);

        return supportFile;
    }

    /**
     * packageId is the item type ("Cash" or "Coin") passed through by sendRequest. It is used both
     * to look up the content ID and as the value stored under rmsKeys[1].
     */
    static void startUmpTransaction(int pricePoint, String packageId) {
        logInfo("PayUMPSMS.startUMPTransactionForID:" + pricePoint + "|" + packageId);
        resetTransactionFlags();
        // -100 stays in errorCode until handleUmpResponse replaces it with the server's answer.
        errorCode = -100;

        String timestamp = java.lang.Long.toString(System.currentTimeMillis());
        String contentId = getProperty("IAP-ContentID-" + packageId + "-" + pricePoint);
        String price = profileFields[13 + (pricePoint - 1)];

        // MD5 over the request fields joined by '_', followed by a fixed key string. The field
        // order has to match the order used to check the signature, or the purchase is rejected.
        String signature = computeMd5Signature(gameCode + "_" + price + "_" + moneyId + "_" + contentId + "_" + ggiCode + "_" + gliveId + "_" + imei + "_" + umpVersion + "_" + timestamp + "_" + downloadCode + "_" + "UMP_SECRET_PLACEHOLDER");

        if (signature == null) {
            return;
        }

        // These checks run after signing, so a missing game code (-5) or content ID (-2) returns
        // without sending anything and without recording state.
        if (!isNonEmpty(gameCode)) {
            errorCode = -5;
            return;
        } else if (!isNonEmpty(contentId)) {
            errorCode = -2;
            return;
        }

        sendUmpPurchase(contentId, price, timestamp, signature);

        // Price point and item type are persisted so getStoredPackageId and getStoredItemType can
        // report the purchase after a restart.
        rmsSave(rmsKeys[0], String.valueOf(pricePoint));
        rmsSave(rmsKeys[1], packageId);

        // Tells getTransactionStatus to poll theHttpCall for the purchase response.
        transactionState = runRequest;
        requestSent = false;
    }

    /**
     * Same flow as startUmpTransaction, but the signature and POST body also carry the card
     * number, password and amount. Those must be set before calling, or it fails with -5 before
     * any request.
     */
    static void startShenzhoufuTransaction(int pricePoint, String packageId) {
        logInfo("PayUMPSMS.startShenzhoufuTransactionForID:" + pricePoint + "|" + packageId);
        resetTransactionFlags();
        errorCode = -100;

        String timestamp = java.lang.Long.toString(System.currentTimeMillis());
        String contentId = getProperty("IAP-ContentID-" + packageId + "-" + pricePoint);
        String price = profileFields[13 + (pricePoint - 1)];
        String signature = computeMd5Signature(gameCode + "_" + price + "_" + moneyId + "_" + contentId + "_" + ggiCode + "_" + gliveId + "_" + imei + "_" + cardNumber + "_" + cardPassword + "_" + cardMoney + "_" + timestamp + "_" + downloadCode + "_" + "SHENZHOUFU_SECRET_PLACEHOLDER");

        if (signature == null) {
            return;
        }

        if (!isNonEmpty(gameCode) || !isNonEmpty(cardNumber) || !isNonEmpty(cardPassword) || !isNonEmpty(cardMoney)) {
            errorCode = -5;
            return;
        } else if (!isNonEmpty(contentId)) {
            errorCode = -2;
            return;
        }

        sendShenzhoufuPurchase(contentId, price, timestamp, signature);

        rmsSave(rmsKeys[0], String.valueOf(pricePoint));
        rmsSave(rmsKeys[1], packageId);

        transactionState = runRequest;
        requestSent = false;
    }

    /**
     * Sends the status query for the current transactionId, signed with the key string that
     * matches the billing type. The poll loop then reads the result through handleQueryResponse.
     */
    static void checkBilling() {
        logInfo("PayUMPSMS.checkBilling:");

        errorCode = -100;
        String timestamp = Long.toString(System.currentTimeMillis());
        String secretKey = null;

        if (billingType.equals("ump_2d")) {
            secretKey = "UMP_SECRET_PLACEHOLDER";
        } else if (billingType.equals("shenzhoufu_2d")) {
            secretKey = "SHENZHOUFU_SECRET_PLACEHOLDER";
        }

        // Signature covers transactionId, imei and timestamp in that order, with the key string
        // last.
        String signature = computeMd5Signature(transactionId + "_" + imei + "_" + timestamp + "_" + secretKey);
        if (signature == null) {
            return;
        }

        sendUmpQuery(timestamp, signature);
        transactionState = runRequest;
        billingDone = false;
    }

    /**
     * Loads the stored transaction ID into transactionId as a side effect. An ID saved by an
     * earlier session is therefore what checkBilling queries.
     */
    static boolean isTransactionPending() {
        transactionId = rmsLoad(rmsKeys[3]);
        logInfo("PayUMPSMS.isHaveTransactionPending:" + transactionId);
        if (transactionId != null && !transactionId.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    // Advances the purchase state machine and returns its current status code.
    public static int getTransactionStatus() {
        // Status codes come from this method alone. 0 means not initialized, 5 means no billing
        // type, 1 means a purchase or card step is in progress, 12 means a billing query is
        // running, 13 and 14 mean waiting for card submission or confirmation, 7 means billing
        // confirmed, 3 means failure, and 6 means there is nothing to advance.
        if (!initialized) {
            return 0;
        } else if (shenzhoufuEnabled && !isNonEmpty(billingType)) {
            return 5;
        }

        // The first poll only looks for an unfinished ump_2d transaction. With none, it falls
        // through and returns 6.
        if (!pendingChecked) {
            pendingChecked = true;

            // Resuming marks every earlier step done and sets retryCount to its limit, so one
            // failed query ends the transaction instead of retrying.
            if (isTransactionPending() && billingType.equals("ump_2d")) {
                retryCount = Settings.reviewPromptCount;
                requestSent = true;
                cardSubmitted = true;
                cardConfirmed = true;

                checkBilling();
                return 12;
            }
        } else if (!requestSent) {
            if (transactionState == runRequest) {
                if (billingType.equals("ump_2d")) {
                    // Returns null while the request is still running, so this branch keeps
                    // returning 1 until a response or failure arrives.
                    String[] response = handleUmpResponse();

                    if (response != null) {
                        transactionState = runNothing;

                        if (errorCode != ERROR_NONE) {
                            resetTransactionFlags();
                            return 3;
                        } else {
                            requestSent = true;
                            // Response fields 1 to 3 are the transaction ID and two extra values.
                            // The ID is persisted at once so a restart can resume the status
                            // query.
                            transactionId = response[1];
                            rmsSave(rmsKeys[3], transactionId);
                            transactionField2 = response[2].trim();
                            transactionField3 = response[3].trim();
                        }
                    }
                } else if (billingType.equals("shenzhoufu_2d")) {
                    String[] response = handleShenzhoufuResponse();

                    if (response != null) {
                        transactionState = runNothing;

                        if (errorCode != ERROR_NONE) {
                            resetTransactionFlags();
                            return 3;
                        } else {
                            // Card billing needs no separate card steps after a successful
                            // purchase, so it marks them done and sends the first billing query in
                            // the same poll.
                            requestSent = true;
                            cardSubmitted = true;
                            cardConfirmed = true;
                            transactionId = response[1];

                            retryCount++;
                            checkBilling();
                        }
                    }
                }

                return 1;
            }
        } else if (!cardSubmitted) {
            // The card submission and card confirmation steps wait for cardStatusFlag to be
            // runRequest and for cardResultReceived. Both are set outside this method.
            if (cardStatusFlag == runRequest) {
                if (cardResultReceived) {
                    cardStatusFlag = runNothing;

                    if (errorCode != ERROR_NONE) {
                        resetTransactionFlags();
                        return 3;
                    } else {
                        cardSubmitted = true;
                    }
                }

                return 1;
            } else {
                return 13;
            }
        } else if (!cardConfirmed) {
            if (cardStatusFlag == runRequest) {
                if (cardResultReceived) {
                    cardStatusFlag = runNothing;

                    if (errorCode != ERROR_NONE) {
                        resetTransactionFlags();
                        return 3;
                    } else {
                        cardConfirmed = true;

                        retryCount++;
                        checkBilling();
                    }
                }

                return 1;
            } else {
                return 14;
            }
        } else if (!billingDone) {
            // handleQueryResponse returns false while the query is still running, so this returns
            // 12 until an answer is in.
            if (transactionState == runRequest && handleQueryResponse()) {
                transactionState = runNothing;

                // On success the stored transaction ID and the card details are cleared, so the
                // next first poll finds nothing to resume.
                if (errorCode == ERROR_NONE) {
                    billingDone = true;
                    rmsSave(rmsKeys[3], "");
                    clearCardFields();

                    return 7;
                } else if (retryCount > Settings.reviewPromptCount - 1) {
                    resetTransactionFlags();
                    rmsSave(rmsKeys[3], "");
                    clearCardFields();

                    return 3;
                } else {
                    // Waits Settings.reviewPromptDelayMs on the calling thread before the next
                    // poll.
                    retryCount++;
                    ThreadUtil.sleep(Settings.reviewPromptDelayMs);
                }
            }

            return 12;
        }

        return 6;
    }

    public static int getErrorCode() {
        return errorCode;
    }

    /**
     * Clears every per-transaction flag and the retry count. It does not touch the RMS records,
     * transactionState or errorCode.
     */
    static void resetTransactionFlags() {
        requestSent = false;
        billingDone = false;
        cardSubmitted = false;
        cardConfirmed = false;
        cardResultReceived = false;
        smsSent = false;
        smsPending = false;

        retryCount = 0;
    }

    /**
     * Blanks all four RMS records and drops the billing type, so initPayment must run again before
     * getTransactionStatus reports anything but 0.
     */
    public static void reset() {
        rmsSave(rmsKeys[0], "");
        rmsSave(rmsKeys[1], "");
        rmsSave(rmsKeys[2], "");
        rmsSave(rmsKeys[3], "");

        initialized =
                false;
        billingType =
                null;
        resetTransactionFlags();

        clearCardFields();
    }

    static void initialize(MIDlet smsPaymentMidlet) {
        logInfo("PayUMPSMS:initialize: start");

        midlet = smsPaymentMidlet;
        errorCode = ERROR_NONE;

    }

    /**
     * Builds the ump_2d purchase parameters. Values are joined without URL encoding, so each must
     * already be safe inside a query string.
     */
    static void sendUmpPurchase(String packageId, String price, String timestamp, String signature) {
        String postData = "game=" + gameCode +
                "&content=" + packageId +
                "&price=" + price +
                "&money=" + moneyId +
                "&ggi=" + ggiCode +
                "&gliveid=" + gliveId +
                "&imei=" + imei +
                "&umpversion=" + umpVersion +
                "&timestamp=" + timestamp +
                "&d=" + downloadCode +
                "&channel=" + channelId +
                "&ua=" + uaCode +
                "&sign=" + signature;

        sendHttpRequest(umpPurchaseUrl, postData);
    }

    /**
     * Returns null while the request runs; {"error"} on transport failure, leaving errorCode at
     * -100; {FAILURE, code} on a failure answer; {SUCCESS, id, x, y} on success; and {"error"}
     * with code 40 for anything else.
     */
    static String[] handleUmpResponse() {
        if (theHttpCall.isRunning()) {
            return null;
        } else if (theHttpCall.failed) {
            String[] results = new String[1];
            results[0] = "error";
            logInfo("PayUMPSMS.handleUMPTransactionRequest:" + results[0]);
            return results;
        }

        String responseText = "";

        if (isNonEmpty(theHttpCall.responseText)) {
            responseText = theHttpCall.responseText;
            String answer = getField(responseText, 0);

            try {
                // "FAILURE|17" sets errorCode to 17. "FAILURE|PB17" fails to parse and is handled
                // in the catch below.
                if (answer.equals("FAILURE")) {
                    errorCode = Integer.parseInt(getField(responseText, 1));
                    String[] results = new String[2];
                    results[0] = getField(responseText, 0);
                    results[1] = getField(responseText, 1);

                    logInfo("PayUMPSMS.handleUMPTransactionRequest:" + results[0] + "|" + results[1]);
                    return results;
                }
            } catch (NumberFormatException e) {
                errorCode = 40;

                String pbCode = getField(responseText, 1);
                String[] results = new String[2];
                results[0] = getField(responseText, 0);
                results[1] = getField(responseText, 1);

                // The code after the leading "PB" is used when it is numeric: "PB17" gives 17.
                // Otherwise 40 remains.
                if (pbCode.indexOf("PB") != -1) {
                    try {
                        errorCode = Integer.parseInt(pbCode.substring(2, pbCode.length()));
                    } catch (NumberFormatException ex) {
                    }
                }

                logInfo("PayUMPSMS.handleUMPTransactionRequest:" + results[0] + "|" + results[1]);
                return results;
            }

            if (answer.equals("SUCCESS")) {
                errorCode = ERROR_NONE;
                String[] results = new String[4];
                results[0] = getField(responseText, 0);
                results[1] = getField(responseText, 1);
                results[2] = getField(responseText, 2);
                results[3] = getField(responseText, 3);

                logInfo("PayUMPSMS.handleUMPTransactionRequest:" + results[0] + "|" + results[1] + "|" + results[2] + "|" + results[3]);
                return results;
            }
        }

        errorCode = 40;

        String[] results = new String[1];
        results[0] = "error";

        logInfo("PayUMPSMS.handleUMPTransactionRequest:ERROR_BAD_RESPONSE");
        return results;
    }

    /**
     * Card purchases go through performHttpRequest with isShenzhoufuCall set to true, so the card
     * fields in the body are not written to the log.
     */
    static void sendShenzhoufuPurchase(String packageId, String price, String timestamp, String signature) {
        String postData = "game=" + gameCode +
                "&content=" + packageId +
                "&price=" + price +
                "&money=" + moneyId +
                "&ggi=" + ggiCode +
                "&gliveid=" + gliveId +
                "&imei=" + imei +
                "&timestamp=" + timestamp +
                "&d=" + downloadCode +
                "&channel=" + channelId +
                "&cardnumber=" + cardNumber +
                "&cardpwd=" + cardPassword +
                "&cardmoney=" + cardMoney +
                "&cardtype=" + cardType +
                "&sign=" + signature;

        performHttpRequest(shenzhoufuPurchaseUrl, postData, true);
    }

    /**
     * Parses the answer the same way as handleUmpResponse, but a success carries only the status
     * and the transaction ID.
     */
    static String[] handleShenzhoufuResponse() {
        String responseText = "";
        if (theHttpCall.isRunning()) {
            return null;
        } else if (theHttpCall.failed) {
            String[] results = new String[1];
            results[0] = "error";
            logInfo("PayUMPSMS.handleShenzhoufuTransactionRequest:" + results[0]);
            return results;
        }

        if (isNonEmpty(theHttpCall.responseText)) {
            responseText = theHttpCall.responseText;
            String answer = getField(responseText, 0);

            try {
                if (answer.equals("FAILURE")) {
                    errorCode = Integer.parseInt(getField(responseText, 1));
                    String[] results = new String[2];
                    results[0] = getField(responseText, 0);
                    results[1] = getField(responseText, 1);

                    logInfo("PayUMPSMS.handleShenzhoufuTransactionRequest:" + results[0] + "|" + results[1]);
                    return results;
                }
            } catch (NumberFormatException e) {
                errorCode = 40;
                String pbCode = getField(responseText, 1);
                String[] results = new String[2];
                results[0] = getField(responseText, 0);
                results[1] = getField(responseText, 1);

                if (pbCode.indexOf("PB") != -1) {
                    try {
                        errorCode = Integer.parseInt(pbCode.substring(2, pbCode.length()));
                    } catch (NumberFormatException ex) {
                    }
                }

                logInfo("PayUMPSMS.handleShenzhoufuTransactionRequest:" + results[0] + "|" + results[1]);
                return results;
            }

            if (answer.equals("SUCCESS")) {
                errorCode = ERROR_NONE;
                String[] results = new String[2];
                results[0] = getField(responseText, 0);
                results[1] = getField(responseText, 1);

                logInfo("PayUMPSMS.handleShenzhoufuTransactionRequest:" + results[0] + "|" + results[1]);
                return results;
            }
        }

        errorCode = 40;
        String[] results = new String[1];
        results[0] = "error";

        logInfo("PayUMPSMS.handleShenzhoufuTransactionRequest:ERROR_BAD_RESPONSE");
        return results;
    }

    /**
     * The query body is the same for both billing types; only the target URL differs. Any other
     * billingType sends nothing.
     */
    static void sendUmpQuery(String timestamp, String signature) {
        String postData = "transactionid=" + transactionId +
                "&timestamp=" + timestamp +
                "&imei=" + imei +
                "&sign=" + signature;

        if (billingType.equals("ump_2d")) {
            sendHttpRequest(umpQueryUrl, postData);
        } else if (billingType.equals("shenzhoufu_2d")) {
            sendHttpRequest(shenzhoufuQueryUrl, postData);
        }
    }

    /**
     * Returns true once the query is finished, with the result in errorCode: ERROR_NONE for
     * SUCCESS, a code built from the failure field, or 40. On transport failure errorCode stays at
     * checkBilling's -100.
     */
    static boolean handleQueryResponse() {
        if (theHttpCall.isRunning()) {
            return false;
        } else if (theHttpCall.failed) {
            return true;
        }

        String responseText = "";

        if (isNonEmpty(theHttpCall.responseText)) {
            responseText = theHttpCall.responseText;
            String answer = getField(responseText, 0);

            try {
                if (answer.equals("FAILURE")) {
                    // Drops the first character of the code and prefixes "14": "FAILURE|E05" gives
                    // "05", so errorCode becomes 1405.
                    String oldCode = getField(responseText, 1).substring(1);
                    errorCode = Integer.parseInt("14" + oldCode);

                    return true;
                }
            } catch (NumberFormatException e) {
                errorCode = 40;

                String pbCode = getField(responseText, 1);

                if (pbCode.indexOf("PB") != -1) {
                    try {
                        errorCode = Integer.parseInt(pbCode.substring(2, pbCode.length()));
                    } catch (NumberFormatException ex) {
                    }
                }

                return true;
            }

            if (answer.equals("SUCCESS")) {
                errorCode = ERROR_NONE;
                return true;
            }
        }

        errorCode = 40;
        return true;
    }

    /**
     * Returns "" for items whose content ID is missing or duplicated, and otherwise the tier price
     * with the currency label.
     */
    public static String getPrice(int itemIndex, String itemType) {
        if (!isValidContentId(itemIndex, itemType)) {
            logInfo("PayUMPSMS.getPrice: IAP-ContentID-" + itemType + "-" + itemIndex + " missing in JAD");
            return "";
        }

        return formatPrice(itemIndex);
    }

    /**
     * The tier price is field 13+(pricePoint-1), so tier 1 reads field 13 and tier 4 reads field
     * 16.
     */
    static String formatPrice(int pricePoint) {
        String price = profileFields[13 + (pricePoint - 1)];
        String currency = profileFields[5];

        return price + " " + currency;
    }

    /**
     * Starts a purchase only for a content ID that survived deduplication. The billing type picks
     * the flow, and any other value sends nothing.
     */
    public static void sendRequest(int itemIndex, String itemType) {
        logInfo("PayUMPSMS.sendRequest: start");

        if (!isValidContentId(itemIndex, itemType)) {
            logInfo("PayUMPSMS.sendRequest: IAP-ContentID-" + itemType + "-" + itemIndex + " missing in JAD");
            return;
        }

        if (billingType.equals("ump_2d")) {
            startUmpTransaction(itemIndex, itemType);
        } else if (billingType.equals("shenzhoufu_2d")) {
            startShenzhoufuTransaction(itemIndex, itemType);
        }
    }

    /**
     * The item check only decides between "" and the stored billing type; the stored value does
     * not depend on the item.
     */
    public static String getBillingType(int itemIndex, String itemType) {
        if (!isValidContentId(itemIndex, itemType)) {
            logInfo("PayUMPSMS.GetBillingType: IAP-ContentID-" + itemType + "-" + itemIndex + " missing in JAD");
            return "";
        }

        return loadBillingType();
    }

    static String loadBillingType() {
        return rmsLoad(rmsKeys[2]);
    }

    /**
     * Returns -1 when nothing is stored. With Settings.pasteAsPlain the stored price point is
     * mapped back to its item index within the stored type.
     */
    public static int getStoredPackageId() {
        String saveVar = rmsLoad(rmsKeys[0]);
        if (saveVar != null && saveVar.length() != 0) {
            if (Settings.pasteAsPlain) {
                String itemType = getStoredItemType();
                return findItemIndex(parseIntOrNegative(saveVar), itemType);
            } else {
                return parseIntOrNegative(saveVar);
            }
        } else {
            return -1;
        }
    }

    public static String getStoredItemType() {
        String saveVar = rmsLoad(rmsKeys[1]);
        if (saveVar != null) {
            return saveVar;
        }

        return "";
    }


    /**
     * Looks up the JAD content ID for the item and accepts it only if it is in validContentId, so
     * duplicated IDs removed by parseJadFields are invalid.
     */
    static boolean isValidContentId(int itemIndex, String itemType) {
        String contentId = getProperty("IAP-ContentID-" + itemType + "-" + itemIndex);
        boolean valid = false;

        if (contentId.equals("")) {
            valid = false;
        } else if (validContentId.contains(contentId)) {
            valid = true;
        }

        logInfo("PayUMPSMS.isValidContentID: IAP-ContentID-" + itemType + "-" + itemIndex + ": " + contentId + (valid ? " - Valid" : " - Invalid"));

        return valid;
    }

    /**
     * Output goes through Graphics2.log only when Settings.smartQuotes is set; logError behaves
     * the same way.
     */
    static void logInfo(String toLog) {
        if (Settings.smartQuotes) {
            Graphics2.log(toLog);
        }
    }

    static void logError(String toLog) {
        if (Settings.smartQuotes) {
            Graphics2.log(toLog);
        }
    }

    static boolean isNonEmpty(String aString) {
        if (aString != null && !aString.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens, creating if needed, the record store named by the key and decodes record 1 with the
     * platform default charset. Returns null for an empty store or on error.
     */
    static String rmsLoad(String saveKey) {
        RecordStore rst = null;
        byte[] tempBuffer = null;
        String retVar = null;
        try {
            rst = RecordStore.openRecordStore(saveKey, true);
            if (rst.getNumRecords() >= 1) {
                tempBuffer = rst.getRecord(1);
                if (tempBuffer != null) {
                    retVar = new String(tempBuffer);
                }
            }
        } catch (Exception e) {
            logError("PayUMPSMS.rmsLoad: Exception: " + e.toString());
        }
        // Runs even after a failed open. Any exception from closing is caught and logged.
        try {
            rst.closeRecordStore();
        } catch (Exception e) {
            logError("PayUMPSMS.rmsLoad: Exception: " + e.toString());
        }

        return retVar;
    }

    /**
     * Writes the value as record 1: it is added when the store is empty and overwritten
     * afterwards, so each key holds one value. Returns false if opening or writing throws.
     */
    static boolean rmsSave(String saveKey, String toSave) {
        RecordStore rst = null;
        byte[] tempBuffer = null;
        try {
            rst = RecordStore.openRecordStore(saveKey, true);
            tempBuffer = toSave.getBytes();
            if (rst.getNumRecords() < 1) {
                rst.addRecord(tempBuffer, 0, tempBuffer.length);
            } else {
                rst.setRecord(1, tempBuffer, 0, tempBuffer.length);
            }
        } catch (Exception e) {
            logError("PayUMPSMS.rmsSave: Exception: " + e.toString());
            return false;
        }
        try {
            if (rst != null) {
                rst.closeRecordStore();
            }
        } catch (Exception e) {
            logError("PayUMPSMS.rmsSave: Exception: " + e.toString());
        }

        return true;
    }

    /**
     * Server answers are '|'-separated, so field 0 is the status word and the following fields
     * hold codes or IDs.
     */
    static String getField(String source, int index) {
        return getDelimitedField(source, index, '|');
    }

    /**
     * Walks index delimiters forward from the start, returning null when the string has fewer
     * fields. Trace for "A|B|C": index 0 gives [0,1) "A", index 1 gives [2,3) "B", index 2 gives
     * [4,5) "C", and index 3 gives null.
     */
    static String getDelimitedField(String source, int index, char delimiter) {
        int lastDelimiter = 0;
        int saveIndex = index;
        int j = source.indexOf(delimiter, lastDelimiter + 1);

        while (index > 0) {
            if (lastDelimiter == -1) {
                return null;
            }

            lastDelimiter = j;
            j = source.indexOf(delimiter, j + 1);
            index--;
        }

        if (lastDelimiter == -1) {
            return null;
        }

        if (j == -1) {
            j = source.length();
        }

        // For any field after the first, the start moves past its leading delimiter. The first
        // field starts at offset 0.
        if (saveIndex > 0) {
            lastDelimiter += 1;
        }

        if (lastDelimiter == j) {
            return "";
        }

        if (lastDelimiter > j) {
            return null;
        }

        char[] field;

        try {
            field = new char[j - lastDelimiter];
            source.getChars(lastDelimiter, j, field, 0);
        } catch (IndexOutOfBoundsException exception) {
            return null;
        }

        return new String(field);
    }

    /**
     * Converts a tier's scaled amount into virtual currency at the item type's rate, rounding to
     * the nearest unit and then up to a step based on the digit count. An unknown item type gives
     * rate 0.
     */
    public static long getVirtualCurrency(int itemIndex, String itemType) {
        long currencyAmount = 0;
        long currencyValue = 0;
        long currencyRate = 0;

        if (itemType.equals("Cash")) {
            currencyRate = cashValuePerUnit;
        } else if (itemType.equals("Coin")) {
            currencyRate = coinValuePerUnit;
        }

        if (profileFields != null) {
            String price = iapAmounts[itemIndex - 1];
            String value = price;
            // Integer form of amount*rate/10000 rounded half up. With rate 50 and amount 12345 the
            // product is 617250, giving 61 + 7250/5000 = 62.
            long nVirtualCurrency = currencyRate * parseIntOrNegative(value) / 10000 + (currencyRate * parseIntOrNegative(value) % 10000) / 5000; /*The Math.Round*/
            currencyAmount = nVirtualCurrency;
        }


        // The step is 1 for one digit, 2 for two digits, and 5 times 10 to the power (digits-3)
        // for three or more. For example, 1234 uses step 50 and rounds up to 1250.
        String sNumber = "" + currencyAmount;
        int i = sNumber.length();
        int roundUp = 1;
        if (i == 2) {
            roundUp = 2;
        } else if (i > 2) {
            roundUp = 5;
            for (int tmp = 0; tmp < (i - 3); tmp++) {
                roundUp *= 10;
            }
        }
        logInfo("PayUMPSMS.getVirtualCurrency: currency:\t" + currencyAmount + "\tRound Up:\t" + roundUp);
        if (currencyAmount % roundUp != 0) {
            currencyAmount = ((currencyAmount / roundUp) + 1) * roundUp;
        }

        logInfo("PayUMPSMS.getVirtualCurrency: Rounded currency:\t" + currencyAmount);
        return currencyAmount;
    }

    /**
     * Converts a decimal price string to hundredths. "6" gives 600, "6.5" becomes cents "50" and
     * gives 650, and "6,50" is read as "6.50". A non-numeric part parses as -1, so "x" gives -100.
     */
    static long parsePriceCents(String number) {
        number = number.replace(',', '.'); // accept commas as decimal marker
        int point = number.indexOf(decimalPoint);

        if (point == -1) // integer value
        {
            return parseIntOrNegative(number) * 100;
        } else {
            String amount = number.substring(0, point);
            long nnum = parseIntOrNegative(amount) * 100;
            String cents = number.substring(point + 1);

            // Pads the fraction to two digits so "5" means 50 hundredths, not 5.
            while (cents.length() < ("100".length() - 1)) {
                cents += "0";
            }

            return nnum + parseIntOrNegative(cents);
        }
    }

    /**
     * -1 doubles as the failure value, so it cannot be told apart from a real "-1".
     */
    static int parseIntOrNegative(String number) {
        int result = -1;

        try {
            result = Integer.parseInt(number);
        } catch (Exception e) {
            // nothing to do
        }

        return result;
    }

    /**
     * Hex MD5 of the text encoded as ISO-8859-1, built through Graphics2's init, update and digest
     * calls. On an encoding error it sets errorCode to -11 and returns null, which callers treat
     * as a reason to stop.
     */
    static String computeMd5Signature(String textToEncode) {
        try {
            Graphics2.md5Init();
            Graphics2.md5Update(textToEncode, "iso-8859-1");
            return Graphics2.md5HexDigest();
        } catch (UnsupportedEncodingException ex) {
            logInfo("PayUMPSMS.getMD5String: Exception when creating signature");
            errorCode = -11;
        }

        return null;
    }

    static void sendHttpRequest(String address, String postData) {
        performHttpRequest(address, postData, false);
    }

    /**
     * Replaces theHttpCall before starting, so only the newest request is polled.
     * Settings.forceLegacyLayout selects mode 1, logged as a POST, over mode 0, logged as a GET.
     */
    static void performHttpRequest(String address, String postData, boolean isShenzhoufuCall) {
        theHttpCall = new HttpRequest(false);
        // card details stay out of the log
        String loggedData = isShenzhoufuCall ? "[hidden]" : postData;

        if (Settings.forceLegacyLayout) {
            logInfo("PayUMPSMS.performConnectHTTP Post: [" + address + "]" + "[" + loggedData + "]");
            theHttpCall.startRequest(address, postData, 1);
        } else {
            logInfo("PayUMPSMS.performConnectHTTP Get: " + address + loggedData);
            theHttpCall.startRequest(address, postData, 0);
        }
    }

    static void clearCardFields() {
        cardNumber = null;
        cardPassword = null;
        cardMoney = null;
        cardType = null;
    }

    /**
     * Coin indices are offset by the Cash count in the combined vector. With 2 Cash items, Coin
     * index 1 reads element 3. Out-of-range indices return -1.
     */
    public static int getPricePoint(int itemIndex, String itemType) {
        logInfo("PayUMPSMS.getPricePoint: itemIndex" + itemIndex + ", itemType " + itemType);
        if (itemType.equals("Coin")) {
            itemIndex += iapNumberOfCash;
        }
        if (itemIndex >= validValuePricePoint.size()) {
            logInfo("PayUMPSMS.getPricePoint: invalid index. Return pricepoint = -1");
            return -1;
        }
        return ((Integer) validValuePricePoint.elementAt(itemIndex)).intValue();
    }

    /**
     * Counts come from parseJadFields after duplicates are removed, and an unknown type gives -1.
     */
    public static int getItemCount(String itemType) {
        logInfo("PayUMPSMS. number of item itemType = " + itemType + ", cash =" + iapNumberOfCash + ", coin =" + iapNumberOfCoin);
        if (itemType.equals("Cash")) {
            return iapNumberOfCash;
        } else if (itemType.equals("Coin")) {
            return iapNumberOfCoin;
        }
        return -1;
    }

    /**
     * Inverse of getPricePoint: returns the first item of the type whose tier equals pricePoint,
     * with Coin results shifted back by the Cash count, or -1 when none matches.
     */
    public static int findItemIndex(int pricePoint, String itemType) {
        int foundItem = -1;
        if (itemType.equals("Cash")) {
            for (int i = 0; i < iapNumberOfCash; i++) {
                if (((Integer) validValuePricePoint.elementAt(i)).intValue() == pricePoint) {
                    return i;
                }
            }
            return foundItem;
        } else if (itemType.equals("Coin")) {
            for (int i = iapNumberOfCash; i < validValuePricePoint.size(); i++) {
                if (((Integer) validValuePricePoint.elementAt(i)).intValue() == pricePoint) {
                    return i - iapNumberOfCash;
                }
            }
            return foundItem;
        }
        return foundItem;
    }

    /** A price as /IAP_profiles writes it, with the profile's currency: "5 CNY". */
    public static String formatPrice(String price, String itemType) {
        return price + " " + profileFields[5];
    }
}
