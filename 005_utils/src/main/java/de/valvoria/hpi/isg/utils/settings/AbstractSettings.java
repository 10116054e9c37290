package de.valvoria.hpi.isg.utils.settings;

import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Base class for settings objects whose fields carry a {@link Property} annotation naming their
 * {@link Properties} key.
 */
public abstract class AbstractSettings {

    /**
     * @return the values of all annotated fields of this class and its superclasses as text under
     *         their keys; fields that are null are left out
     */
    public Properties toProperties() {
        Properties properties = new Properties();
        // Walks up the class hierarchy to include fields of superclasses. Subclass fields are
        // written first, so a superclass field with the same key overwrites them.
        for (Class<?> type = this.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Property property = field.getAnnotation(Property.class);
                if (property == null) {
                    continue;
                }
                try {
                    // Needed to read private fields.
                    field.setAccessible(true);
                    Object value = field.get(this);
                    if (value != null) {
                        properties.setProperty(property.value(), String.valueOf(value));
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return properties;
    }
}
