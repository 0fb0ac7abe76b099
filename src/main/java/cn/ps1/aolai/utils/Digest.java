/*
 * Static helpers for URL encoding, decrypting third-party parameters and making random hex
 * strings, all turning text into bytes with Const.CHARSET.
 */
package cn.ps1.aolai.utils;

import java.net.URLEncoder;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 编码、解密和随机串。第三方的加密：AES/ECB/PKCS5Padding，密钥为共享密钥串UTF-8字节的MD5摘要，
 * 密文以十六进制文本提交。
 */
public class Digest {

    private static Logger LOG = LoggerFactory.getLogger(Digest.class);

    public static String urlEncode(String str) {
        // Encodes in form style, so a space becomes '+'.
        return URLEncoder.encode(str, Const.CHARSET);
    }

    /**
     * 解密第三方用共享密钥加密的参数，数据或密钥缺失、无法解密时返回null
     */
    public static String decrypt(String data, String key) {
        if (data == null || key == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The 16-byte MD5 digest of the key is exactly the size of an AES-128 key.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DigestUtils.md5(key.getBytes(Const.CHARSET)), "AES"));
            // Malformed or odd-length hex, or wrong padding, throws and ends in null.
            return new String(cipher.doFinal(Hex.decodeHex(data)), Const.CHARSET);
        } catch (Exception e) {
            LOG.error("-> decrypt..." + e.getMessage());
            return null;
        }
    }

    /**
     * 由给定的串和新的随机数生成十六进制随机串，每次不同
     */
    public static String randStr(String str) {
        // The random UUID makes each result a fresh 32-character hex digest even for the same
        // input.
        return DigestUtils.md5Hex(str + UUID.randomUUID());
    }

}
