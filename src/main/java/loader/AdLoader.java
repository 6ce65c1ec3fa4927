/*
 * Empty interface with no methods; implementing it adds no behavior.
 */
package loader;

public interface AdLoader {
}
