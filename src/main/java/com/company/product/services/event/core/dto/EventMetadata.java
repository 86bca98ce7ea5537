/*
 * Holds the settings of one event type: the uuid and id, the supported severities, and the
 * transient, silent, dismissible, unique, critical and job-support flags, matching the attributes
 * of EventObject. It also keeps listener registries and an optional custom alerter. The flags are
 * fixed at construction, while the uuid, id, severities and alerter can be replaced. The listener
 * collections start empty and are returned directly, so callers register listeners by changing
 * them: generic listeners go in a set, and listener methods go in a map keyed by their owning
 * instance.
 */
package com.company.product.services.event.core.dto;

import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.util.logging.Alerter;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EventMetadata {
    private String uuid;
    private Set<SEVERITY> supportedSeverities;
    private String id;
    private final boolean isTransient;
    private final boolean silent;
    private final boolean dismissible;
    private final boolean unique;
    private final boolean critical;
    private final boolean supportsJobs;

    private final Collection<GenericEventListener> genericListeners = new HashSet<>();
    private final Map<Object, Collection<Method>> instanceListeners = new HashMap<>();
    private Alerter customAlerter;

    /**
     * The parameters are not in field order (_transient, dismissible, unique, critical, then
     * silent and supportsJobs), so positional callers must follow this order.
     */
    public EventMetadata(String uuid, String id, Set<SEVERITY> supportedSeverities, boolean _transient, boolean dismissible, boolean unique, boolean critical, boolean silent, boolean supportsJobs) {
        this.id = id;
        this.uuid = uuid;
        this.supportedSeverities = supportedSeverities;
        this.unique = unique;
        this.isTransient = _transient;
        this.dismissible = dismissible;
        this.critical = critical;
        this.silent = silent;
        this.supportsJobs = supportsJobs;
    }

    public Alerter getCustomAlerter() {
        return customAlerter;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public EventMetadata setCustomAlerter(Alerter customAlerter) {
        this.customAlerter = customAlerter;
        return this;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isDismissible() {
        return dismissible;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Set<SEVERITY> getSupportedSeverities() {
        return supportedSeverities;
    }

    public void setSupportedSeverities(Set<SEVERITY> supportedSeverities) {
        this.supportedSeverities = supportedSeverities;
    }

    public boolean isTransient() {
        return isTransient;
    }

    public boolean isCritical() {
        return critical;
    }

    public Collection<GenericEventListener> getGenericListeners() {
        return genericListeners;
    }

    public Map<Object, Collection<Method>> getInstanceListeners() {
        return instanceListeners;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isSupportsJobs() {
        return supportsJobs;
    }
}
