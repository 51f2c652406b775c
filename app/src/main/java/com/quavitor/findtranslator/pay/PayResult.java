/*
 * Extracts only the resultStatus value from the raw payment result string; memo and result are
 * ignored.
 */
package com.quavitor.findtranslator.pay;

/**
 * 支付宝支付结果，格式 resultStatus={…};memo={…};result={…}
 */
public class PayResult {
    private static final String KEY_RESULT_STATUS = "resultStatus={";

    private String resultStatus;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        // Splitting on ";" means a piece counts only if it starts with resultStatus={ and ends
        // with }; a later match overwrites an earlier one. "resultStatus={9000};memo={}" gives
        // "9000", while null input or no match leaves null.
        for (String param : rawResult.split(";")) {
            if (param.startsWith(KEY_RESULT_STATUS) && param.endsWith("}")) {
                resultStatus = param.substring(KEY_RESULT_STATUS.length(), param.length() - 1);
            }
        }
    }

    /** "9000" 成功，"8000" 确认中，其他为失败 */
    public String getResultStatus() {
        return resultStatus;
    }
}
