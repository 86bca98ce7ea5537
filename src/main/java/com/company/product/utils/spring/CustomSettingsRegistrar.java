/*
 * Registers a set of property editors, keyed by fully qualified class name, with each Spring
 * registry it is given.
 */
package com.company.product.utils.spring;

import java.beans.PropertyEditor;
import java.util.Map;

import org.springframework.beans.PropertyEditorRegistrar;
import org.springframework.beans.PropertyEditorRegistry;

public class CustomSettingsRegistrar implements PropertyEditorRegistrar {

    private Map<String, ? extends PropertyEditor> customEditors;

    @Override
    public void registerCustomEditors(PropertyEditorRegistry registry) {
        // Each key is loaded with Class.forName; an unknown class name prints a stack trace and is
        // skipped, while the remaining editors are still registered.
        for (String className : customEditors.keySet()) {
            try {
                registry.registerCustomEditor(Class.forName(className), customEditors.get(className));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Must be called before registerCustomEditors, which iterates this map.
     */
    public void setCustomEditors(Map<String, ? extends PropertyEditor> customEditors) {
        this.customEditors = customEditors;
    }


    public Map getCustomEditors() {
        return customEditors;
    }



}
