package com.talmelia.lib.yousgamepay;

/**
 * Reads Alipay's answer, "resultStatus={…};memo={…};result={…}".
 */
public class AlipayResult {
    private String resultStatus;

    public AlipayResult(String rawResult) {
        resultStatus = getValue(rawResult, "resultStatus");
    }

    private static String getValue(String content, String key) {
        String prefix = key + "={";
        int start = content == null ? -1 : content.indexOf(prefix);
        if (start < 0) {
            return null;
        }
        start += prefix.length();
        int end = content.indexOf("};", start);
        return content.substring(start, end < 0 ? content.lastIndexOf('}') : end);
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
