/*
 * Hands Spring's web context loader a parent application context set beforehand through a static
 * setter, so the web context can use beans from that file-system XML context.
 */
package com.company.product.utils.spring;

import jakarta.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class ContextLoaderListener extends org.springframework.web.context.ContextLoaderListener {
    /**
     * Static so it can be set before the servlet container creates the listener; it must be set
     * before loadParentContext runs, otherwise the parent is null.
     */
    private static FileSystemXmlApplicationContext parentContextRef;

    public static void setParentContextRef(FileSystemXmlApplicationContext parentContextRef) {
        ContextLoaderListener.parentContextRef = parentContextRef;
    }

    @Override
    protected ApplicationContext loadParentContext(ServletContext servletContext) {
        return parentContextRef;
    }
}
