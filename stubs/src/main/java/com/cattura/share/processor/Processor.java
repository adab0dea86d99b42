// Stand-in for the host's processor annotations: the events a method subscribes to, and the
// methods and parameters that a plug-in offers as services.
package com.cattura.share.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Processor {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface Subscribe {

        Class<?> type();
    }

    interface Factory {

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.METHOD)
        @interface Service {

            String description();

            @Retention(RetentionPolicy.RUNTIME)
            @Target(ElementType.PARAMETER)
            @interface Parameter {

                String name();
            }
        }
    }
}
