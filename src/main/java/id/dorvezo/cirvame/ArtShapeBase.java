/*
 * Declares an empty abstract class with no fields or methods.
 */
package id.dorvezo.cirvame;

public abstract class ArtShapeBase {
}
