/*
 * A task closure whose execute gets only the Spring BeanFactory, with no deadline.
 */
package com.company.product.services.util.task.model;

import org.springframework.beans.factory.BeanFactory;

public interface TaskClosure extends TaskClosureBase {

    void execute(BeanFactory beanFactory);

}
