package com.bralera.tools.autoconfigure.bean.common;

import com.bralera.tools.autoconfigure.bean.logger.ExceptionTokenizer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static java.util.Objects.nonNull;

/**
 * Class for some common reflection utilities
 */
public class ReflectionUtils {

    /**
     * Log4J2 Logger for the class
     */
    private static final Logger logger = LogManager.getLogger(ReflectionUtils.class);

    /**
     * Gets field value from the given entity
     * @param field - name of the field
     * @param forClass - class of the entity
     * @param entity - instance of the entity
     * @return - value of the field
     */
    public static Object getFieldValue(String field, Class<?> forClass, Object entity) {
        var extracted = getField(field, forClass);
        // Only fields whose modifiers are exactly public are read. A field that is also static,
        // final or volatile, a non-public field, a missing field or a failed read all give null.
        if (extracted != null && extracted.getModifiers() == Modifier.PUBLIC) {
            try {
                return extracted.get(entity);
            } catch (Exception e) {
                logger.error("{}", ExceptionTokenizer.stringifyStackTrace(e));
            }
        }
        return null;
    }

    /**
     * Sets field value from the given entity
     * @param field - name of the field
     * @param forClass - class of the entity
     * @param entity - instance of the entity
     * @param newValue - new field value
     */
    public static void setFieldValue(String field, Class<?> forClass, Object entity, Object newValue) {
        var extracted = getField(field, forClass);
        // Same exact-public rule as getFieldValue. Otherwise, or if the set fails, the entity is
        // left unchanged and the failure is only logged.
        if (extracted != null && extracted.getModifiers() == Modifier.PUBLIC) {
            try {
                extracted.set(entity, newValue);
            } catch (Exception e) {
                logger.error("{}", ExceptionTokenizer.stringifyStackTrace(e));
            }
        }
    }

    /**
     * Gets field by name from the given class
     * @param field - name of the field
     * @param forClass - class of the entity
     * @return - field of the entity
     */
    public static Field getField(String field, Class<?> forClass) {
        // The first match wins, and own fields come before superclass fields, so a subclass field
        // hides a parent field of the same name. Gives null when the name is absent.
        for (var declaredField : getDeclaredFields(forClass)) {
            if (field.equals(declaredField.getName())) {
                return declaredField;
            }
        }
        return null;
    }

    /**
     * Returns all declared fields for given class
     * @param forClass - class of the entity
     * @return - List of all fields
     */
    public static List<Field> getDeclaredFields(Class<?> forClass) {
        // Covers the class and its direct superclass only; fields of higher ancestors are not
        // included.
        List<Field> fields = new ArrayList<>();
        Collections.addAll(fields, forClass.getDeclaredFields());
        var superClass = forClass.getSuperclass();
        if (nonNull(superClass)) {
            Collections.addAll(fields, superClass.getDeclaredFields());
        }
        return fields;
    }

}
