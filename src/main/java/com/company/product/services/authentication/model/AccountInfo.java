package com.company.product.services.authentication.model;

import java.io.Serializable;

import lombok.Data;

/**
 * The account a piece of work runs as: a tenant and a user of that tenant.
 */
@Data
public class AccountInfo implements Serializable {
    private final String tenantIdentifier;
    /**
     * May be null, as for the tenant-only accounts the schedule service builds.
     */
    private final Long userId;
}
