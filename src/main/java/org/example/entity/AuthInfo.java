package org.example.entity;

import lombok.Data;

/**
 * 认证信息: the account ID, API key and root URL of the number platform.
 */
@Data
public class AuthInfo {
    private String accountId;
    private String apiKey;
    private String rootUrl;
}
