package de.valvoria.hpi.isg.utils.settings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is for to be used on fields of objects derived from {@link AbstractSettings}.
 * The value provides the key in the correspoding {@link java.util.Properties} that configures the settings.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

    /**
     * @return the {@link java.util.Properties} key which is intended for this field
     */
    String value();

}
