package org.example.utils;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 验签 工具类.
 */
public class SignatureKit {

    /**
     * 最终签名 转为大写
     * @param source source fields
     * @param secret secret key
     * @return upper-case signature
     */
    public static String doSignatureUpper(@NotNull Map<String, String> source, String secret) {
        return doSignature(source, "secret", secret, true);
    }


    /**
     * 根据给定参数拼接并计算 MD5 签名
     *
     * @param source      need to sign
     * @param signName    signature parameter name
     * @param secret      API secret key
     * @param toUpperCase if is to upper case
     * @return String signature
     */
    public static String doSignature(
            @NotNull Map<String, String> source, String signName, String secret, boolean toUpperCase) {
        // Empty values are left out of the signature; the caller's map stays as it was.
        Map<String, String> filled = Maps.filterValues(source, value -> !Strings.isNullOrEmpty(value));
        ImmutableSortedMap<String, String> sorted =
                ImmutableSortedMap.<String, String>naturalOrder().putAll(filled).build();
        String original = Joiner.on("&").withKeyValueSeparator("=").join(sorted) + "&" + signName + "=" + secret;

        String signature = DigestUtils.md5Hex(original);

        if (toUpperCase) return signature.toUpperCase();
        return signature.toLowerCase();
    }



}
