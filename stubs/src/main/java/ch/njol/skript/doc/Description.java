// Stand-in for Skript's documentation annotations.
package ch.njol.skript.doc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Description {
    String[] value();
}
