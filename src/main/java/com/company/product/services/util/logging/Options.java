package com.company.product.services.util.logging;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;

/**
 * Options available for logging methods. So far mainly to specify prefix.
 */
public class Options {
    private Object[] prefixTarget;
    private String prefixItemName;
    private String prefixItemVid;
    
    /**
     * Create prefix for log messages using provided entities and entity labels.
     * It produces things like "[vesselId.1.vesselId.2] message".
     *
     * @param prefixEntities entities to create prefix from
     * @return prefix options to pass to the methods
     */
    public static Options prefixedBy(@N Identifiable... prefixEntities) {
        // A null varargs array gives null options, not an empty Options object.
        return prefixEntities == null ? null : new Options(prefixEntities);
    }

    /**
     * Create prefix for log messages using provided entities and entity labels.
     * It produces things like "[vid.v1...] message".
     *
     * @param vid      entity id
     * @param entityName entity name
     * @return prefix options to pass to the methods
     */
    public static Options prefixedBy(Object vid, String entityName) {
        return new Options(vid, entityName);
    }
    
    /**
     * Create prefix for log messages using provided entities and entity labels.
     * It produces things like "[vid.v1...] message".
     *
     * @param vid      entity id
     * @param entityName entity name
     * @return prefix options to pass to the methods
     */
    public static Options prefixedByVidAndName(String vid, String entityName) {
        // The arguments are swapped on purpose: this constructor takes the name first, then the
        // vid.
        return new Options(entityName, vid);
    }

    /**
     * Leaves prefixTarget null, so hasPrefix relies only on the name being set.
     */
    public Options(String name, String vid) {
        this.prefixItemName = name;
        this.prefixItemVid = vid;
    }

    public Options(Object vid, String entityName) {
        this.prefixTarget = new Object[]{vid};
        this.prefixItemName = entityName;
    }

    public Options(Identifiable[] prefixTarget) {
        this.prefixTarget = prefixTarget;
    }

    /**
     * A vid without a name and without a target does not count as a prefix.
     */
    public boolean hasPrefix() {
        return prefixTarget != null || prefixItemName!=null;
    }

    public Object[] getPrefixTarget() {
        return prefixTarget;
    }

    public String getPrefixItemName() {
        return prefixItemName;
    }

    public String getPrefixItemVid() {
        return prefixItemVid;
    }
}
