/*
 * Runs before Spring creates any bean and edits the sessionFactory bean definition. It appends
 * TestItem to annotatedClasses and sets hibernate.hbm2ddl.auto to update, so Hibernate creates or
 * alters the TestItems table at startup.
 */
package com.company.product;

import com.company.product.services.core.dao.TestItem;

import java.util.List;
import java.util.Properties;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.TypedStringValue;

/**
 * Adds the test entities to the program's session factory, with their tables made by Hibernate.
 */
public class TestEntities implements BeanFactoryPostProcessor {

    @Override
    @SuppressWarnings("unchecked")
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        // Both casts need annotatedClasses and hibernateProperties to be present in the
        // definition.
        MutablePropertyValues values = beanFactory.getBeanDefinition("sessionFactory").getPropertyValues();
        ((List<Object>) values.get("annotatedClasses")).add(new TypedStringValue(TestItem.class.getName()));
        ((Properties) values.get("hibernateProperties")).put(new TypedStringValue("hibernate.hbm2ddl.auto"),
                new TypedStringValue("update"));
    }
}
