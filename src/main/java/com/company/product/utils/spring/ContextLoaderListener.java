/*
 * Makes the Spring web context use a statically supplied parent context. The static setter must
 * run before the servlet context starts. If it hasn't, the parent is null.
 */
package com.company.product.utils.spring;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class ContextLoaderListener extends org.springframework.web.context.ContextLoaderListener {

    /**
     * Shared by every instance of this listener. Whichever context was set last is the one
     * returned to all of them.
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
