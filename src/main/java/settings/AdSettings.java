/*
 * Empty interface with no methods; implementing it adds no behavior.
 */
package settings;

public interface AdSettings {
}
