/*
 * Declares an empty interface with no methods, so implementing it adds no contract.
 */
package callback;

public interface AdCallback {
}
