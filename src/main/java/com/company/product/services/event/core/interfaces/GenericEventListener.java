/*
 * Declares one callback that receives the enum event type, a typed payload and an Event entity.
 */
package com.company.product.services.event.core.interfaces;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.core.model.Event;

public interface GenericEventListener<T> {

    void handleEvent(Enum eventType, T basicEvent, @N Event event);

}
