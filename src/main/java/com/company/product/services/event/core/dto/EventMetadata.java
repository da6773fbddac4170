/*
 * Per-event-class record built from the @EventObject flags, plus the listener registries and an
 * optional alerter. The flags are final and fixed at construction. The two listener collections
 * start empty and are returned directly, not copied, so changes made through a getter alter this
 * record. The alerter is the only field that can be replaced later.
 */
package com.company.product.services.event.core.dto;

import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.util.logging.Alerter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What @EventObject says about an event class, plus its listeners and optional own alerter.
 */
public class EventMetadata {

    private final String id;
    /**
     * Kept as given, not copied, so later changes to the passed set show here.
     */
    private final Set<SEVERITY> supportedSeverities;
    private final boolean isTransient;
    private final boolean dismissible;
    private final boolean unique;
    private final boolean critical;
    private final boolean silent;
    private final boolean supportsJobs;
    /**
     * Listener objects in registration order; ArrayList accepts the same listener twice.
     */
    private final List<GenericEventListener> genericListeners = new ArrayList<>();
    /**
     * Keyed by listener instance, with that instance's listener methods as the value; lookup uses
     * the instance's equals and hashCode.
     */
    private final Map<Object, Collection<Method>> instanceListeners = new HashMap<>();
    /**
     * Null until set; nothing in this class supplies a default.
     */
    private Alerter customAlerter;

    public EventMetadata(String uuid, String id, Set<SEVERITY> supportedSeverities, boolean isTransient, boolean dismissible,
                         boolean unique, boolean critical, boolean silent, boolean supportsJobs) {
        this.id = id;
        this.supportedSeverities = supportedSeverities;
        this.isTransient = isTransient;
        this.dismissible = dismissible;
        this.unique = unique;
        this.critical = critical;
        this.silent = silent;
        this.supportsJobs = supportsJobs;
    }

    public String getId() {
        return id;
    }

    public Set<SEVERITY> getSupportedSeverities() {
        return supportedSeverities;
    }

    public boolean isTransient() {
        return isTransient;
    }

    public boolean isDismissible() {
        return dismissible;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isCritical() {
        return critical;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isSupportsJobs() {
        return supportsJobs;
    }

    public List<GenericEventListener> getGenericListeners() {
        return genericListeners;
    }

    public Map<Object, Collection<Method>> getInstanceListeners() {
        return instanceListeners;
    }

    public Alerter getCustomAlerter() {
        return customAlerter;
    }

    public void setCustomAlerter(Alerter customAlerter) {
        this.customAlerter = customAlerter;
    }
}
