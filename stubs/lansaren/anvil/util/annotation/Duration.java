// Stand-in for the maker's library, which no registry serves: only the members this project calls.
package lansaren.anvil.util.annotation;

import java.lang.annotation.Documented;

/**
 * Marker for how a number is to be read.
 */
@Documented
public @interface Duration {
}
