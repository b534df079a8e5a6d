/*
 * Rewrites Spring Boot's R2DBC properties bean before it initializes, so the reactive driver uses
 * the main datasource's URL, username and password. Only the bean with the exact binding name is
 * changed. Other beans pass through, and so does this one when the custom JDBC properties or the
 * datasource URL are missing. When a custom database name is set, the JDBC URL is turned into an
 * R2DBC URL by swapping its scheme marker; if forced is on, the database name is then put into
 * that URL.
 */
package com.bralera.tools.autoconfigure.bean.spring;

import com.bralera.tools.autoconfigure.bean.common.uri.JdbcUriUtils;
import com.bralera.tools.autoconfigure.property.CustomJdbcProperties;
import com.bralera.tools.autoconfigure.property.DefaultSystemValues;

import io.micrometer.common.util.StringUtils;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.autoconfigure.r2dbc.R2dbcProperties;
import org.springframework.context.ApplicationContext;

public class R2dbcConfigPostProcessor implements BeanPostProcessor {

    /**
     * Spring Boot's binding bean name: the prefix spring.r2dbc, a dash, then the fully qualified
     * class name.
     */
    private final String BEAN_NAME = "spring.r2dbc-org.springframework.boot.autoconfigure.r2dbc.R2dbcProperties";

    private final ApplicationContext applicationContext;

    private final CustomJdbcProperties customJdbcProperties;

    private final DataSourceProperties dataSourceProperties;

    public R2dbcConfigPostProcessor(ApplicationContext applicationContext, CustomJdbcProperties customJdbcProperties,
                                    DataSourceProperties dataSourceProperties) {
        this.applicationContext = applicationContext;
        this.customJdbcProperties = customJdbcProperties;
        this.dataSourceProperties = dataSourceProperties;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (!BEAN_NAME.equals(beanName)) {
            return BeanPostProcessor.super.postProcessBeforeInitialization(bean, beanName);
        }

        // With either properties object absent or an empty datasource URL, there is nothing to
        // derive from, so the bean keeps its own settings.
        if (customJdbcProperties == null || dataSourceProperties == null || StringUtils.isEmpty(dataSourceProperties.getUrl()))
            return BeanPostProcessor.super.postProcessBeforeInitialization(bean, beanName);

        String databaseName = customJdbcProperties.getName();
        boolean forced = customJdbcProperties.getForced();

        // Without a database name nothing is changed, including the credentials; the instanceof
        // pattern also guards the cast.
        if (StringUtils.isNotEmpty(databaseName) && bean instanceof R2dbcProperties r2dbcProperties) {
            String jdbcUrl = dataSourceProperties.getUrl();
            // String.replace swaps every occurrence of the JDBC marker for the R2DBC one; a URL
            // without the marker is passed on unchanged.
            String r2dbcUrl = jdbcUrl.replace(DefaultSystemValues.JDBC.getValue(), DefaultSystemValues.R2DBC.getValue());
            // The database name is substituted after the scheme change, so JdbcUriUtils.replace
            // receives the R2DBC form of the URL.
            if (forced) r2dbcUrl = JdbcUriUtils.replace(r2dbcUrl, databaseName);
            r2dbcProperties.setUrl(r2dbcUrl);
            // R2dbcProperties names the user field username, unlike the user setter on the
            // Liquibase properties.
            r2dbcProperties.setUsername(dataSourceProperties.getUsername());
            r2dbcProperties.setPassword(dataSourceProperties.getPassword());
        }

        // The default super call returns the same bean instance, now carrying the copied settings.
        return BeanPostProcessor.super.postProcessBeforeInitialization(bean, beanName);
    }

}
