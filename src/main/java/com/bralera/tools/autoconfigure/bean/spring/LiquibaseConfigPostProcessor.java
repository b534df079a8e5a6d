/*
 * Rewrites Spring Boot's Liquibase properties bean before it initializes, so that Liquibase
 * connects with the main datasource's URL, username and password. Only the bean with the exact
 * binding name is changed. Every other bean passes through untouched, and so does this one when
 * the custom JDBC properties or the datasource URL are missing. When a custom database name is
 * set, the datasource URL is copied; if the forced flag is also on, JdbcUriUtils.replace first
 * puts that database name into the URL.
 */
package com.bralera.tools.autoconfigure.bean.spring;

import com.bralera.tools.autoconfigure.bean.common.uri.JdbcUriUtils;
import com.bralera.tools.autoconfigure.property.CustomJdbcProperties;

import io.micrometer.common.util.StringUtils;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseProperties;
import org.springframework.context.ApplicationContext;

public class LiquibaseConfigPostProcessor implements BeanPostProcessor {

    /**
     * Name Spring Boot gives a configuration properties bean bound under a prefix: the prefix, a
     * dash, then the fully qualified class name.
     */
    private final String BEAN_NAME = "spring.liquibase-org.springframework.boot.autoconfigure.liquibase.LiquibaseProperties";

    private final ApplicationContext applicationContext;

    private final CustomJdbcProperties customJdbcProperties;

    private final DataSourceProperties dataSourceProperties;

    public LiquibaseConfigPostProcessor(ApplicationContext applicationContext, CustomJdbcProperties customJdbcProperties,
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
        // copy and the bean keeps its own settings.
        if (customJdbcProperties == null || dataSourceProperties == null || StringUtils.isEmpty(dataSourceProperties.getUrl()))
            return BeanPostProcessor.super.postProcessBeforeInitialization(bean, beanName);

        String databaseName = customJdbcProperties.getName();
        boolean forced = customJdbcProperties.getForced();

        // Without a database name nothing is copied, not even the credentials; the instanceof
        // check also guards the cast.
        if (StringUtils.isNotEmpty(databaseName) && bean instanceof LiquibaseProperties liquibaseProperties) {
            String jdbcUrl = dataSourceProperties.getUrl();
            // Without forced, the datasource URL is used as is and the name only decides whether
            // the copy happens.
            if (forced) jdbcUrl = JdbcUriUtils.replace(jdbcUrl, databaseName);
            liquibaseProperties.setUrl(jdbcUrl);
            liquibaseProperties.setUser(dataSourceProperties.getUsername());
            liquibaseProperties.setPassword(dataSourceProperties.getPassword());
        }

        // The default super call returns the bean itself, so the same modified instance continues
        // through initialization.
        return BeanPostProcessor.super.postProcessBeforeInitialization(bean, beanName);
    }

}
