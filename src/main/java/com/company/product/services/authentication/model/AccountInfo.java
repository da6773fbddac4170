/*
 * Immutable tenant identifier and user id, neither checked, so both may be null; toString prints
 * them, e.g. in RunAsService's failure log.
 */
package com.company.product.services.authentication.model;

/**
 * The account a piece of work runs for: its tenant and user.
 */
public class AccountInfo {

    private final String tenantIdentifier;
    private final Long userId;

    public AccountInfo(String tenantIdentifier, Long userId) {
        this.tenantIdentifier = tenantIdentifier;
        this.userId = userId;
    }

    public String getTenantIdentifier() {
        return tenantIdentifier;
    }

    public Long getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "AccountInfo{tenantIdentifier='" + tenantIdentifier + "', userId=" + userId + '}';
    }
}
