/*
 * Empty abstract base with only a public no-argument constructor.
 */
package id.dorvezo.cirvame;

public abstract class CirvaBase {
    public CirvaBase() {
    }
}
