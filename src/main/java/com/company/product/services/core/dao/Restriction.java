/*
 * Holds the query options a GenericResolver call can take besides its name/value pairs: a
 * Hibernate Order, a result limit, alias names, and flags for disjunction and case-insensitive
 * equality. Static factories start from one option, and the chaining setters add others by
 * changing the same instance and returning it.
 */
package com.company.product.services.core.dao;

import org.hibernate.criterion.Order;

public class Restriction {

    /**
     * Single shared instances. Since the chaining setters change the instance they are called on,
     * a setting made on one of these is seen by every user of it.
     */
    public final static Restriction NAME_ASC_CI = new Restriction("name", true, true);
    public final static Restriction NAME_ASC_ID = new Restriction("id", true, true);

    private Order order;
    /**
     * Stays 0 unless max() is called.
     */
    private int maxResults;
    private String[] aliases;
    private boolean useDisjunction;
    private boolean ignoreCaseInEq;

    public static Restriction withAlias(String... aliases) {
        return new Restriction(aliases);
    }

    public static Restriction create(String sortColumn, Boolean sortAsc, Boolean sortIgnoreCase) {
        return new Restriction(sortColumn, sortAsc, sortIgnoreCase);
    }

    public static Restriction asc(String sortColumn) {
        return new Restriction(sortColumn, true, true);
    }

    public static Restriction desc(String sortColumn) {
        return new Restriction(sortColumn, false, true);
    }

    public static Restriction ignoreCaseEq() {
        return new Restriction().setIgnoreCaseInEq(true);
    }

    public static Restriction useDisjunction() {
        return new Restriction().disjunction();
    }


    public Restriction(String[] aliases) {
        this.order = null;
        this.aliases = aliases;
        this.maxResults = 0;
        this.useDisjunction = false;
        this.ignoreCaseInEq = false;
    }

    public Restriction(String sortColumn, Boolean sortAsc, Boolean sortIgnoreCase) {
        // sortAsc and sortIgnoreCase are unboxed, so a null for either throws
        // NullPointerException.
        this.order = sortAsc ? Order.asc(sortColumn) : Order.desc(sortColumn);
        if (sortIgnoreCase) {
            // Order.ignoreCase() changes this Order in place, so its return value need not be
            // kept.
            this.order.ignoreCase();
        }
        this.aliases = null;
        this.maxResults = 0;
        this.useDisjunction = false;
        this.ignoreCaseInEq = false;
    }

    /**
     * Leaves order and aliases null, so hasOrder() and isContainsAliases() are false; only
     * ignoreCaseEq() and useDisjunction() use it.
     */
    private Restriction() {
        this.maxResults = 0;
        this.useDisjunction = false;
        this.ignoreCaseInEq = false;
    }

    public boolean isIgnoreCaseInEq() {
        return ignoreCaseInEq;
    }

    public Restriction setIgnoreCaseInEq(boolean ignoreCaseInEq) {
        this.ignoreCaseInEq = ignoreCaseInEq;
        return this;
    }

    public Restriction disjunction() {
        this.useDisjunction = true;
        return this;
    }

    public boolean isUseDisjunction() {
        return useDisjunction;
    }

    public String[] getAliases() {
        return aliases;
    }

    public boolean isContainsAliases() {
        return aliases != null;
    }

    public boolean hasOrder() {
        return order != null;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public Restriction max(int maxResults) {
        this.maxResults = maxResults;
        return this;
    }

    public Restriction setAlias(String... aliases) {
        this.aliases = aliases;
        return this;
    }


    public Order getOrder() {
        return order;
    }

}
