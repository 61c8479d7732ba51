/* Stand-in for the KJFrame library's @Id annotation (not available from any registry): marks the
 * field that the stand-in KJDB uses as the table's primary key. */
package org.kymjs.kjframe.database.annotate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
}
