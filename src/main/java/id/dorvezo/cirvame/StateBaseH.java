/*
 * An empty abstract class that declares no fields, methods or constructors.
 */
package id.dorvezo.cirvame;

public abstract class StateBaseH {
}
