package com.company.product.services.util.task.model;

import com.company.product.services.core.annotations.N;

import org.joda.time.DateTime;
import org.springframework.beans.factory.BeanFactory;

/**
 * Closure with deadline parameter. The task deadline is passed to the closure and may be null.
 */
public interface TaskClosureWithDeadline extends TaskClosureBase {
    /**
     * Deadline is the task deadline and may be null when none was set.
     */
    void execute(BeanFactory beanFactory, @N DateTime deadline);
}
