/*
 * Constants shared across the package, here only the UTF-8 charset.
 */
package cn.ps1.aolai.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Const {

    // 请求体、加密和解密统一使用的字符集
    public static final Charset CHARSET = StandardCharsets.UTF_8;

}
