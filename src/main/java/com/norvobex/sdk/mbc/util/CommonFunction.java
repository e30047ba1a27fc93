/*
 * Checks whether a string parses as a JSON object, turning any parse exception into false.
 */
package com.norvobex.sdk.mbc.util;

import com.alibaba.fastjson.JSON;

public class CommonFunction {

    public static boolean validateJsonStr(String jsonStr) {
        try {
            JSON.parseObject(jsonStr);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
