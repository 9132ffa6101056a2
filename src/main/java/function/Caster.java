package function;

/** Casts a value to the wanted type, or gives null when it is not of that type. */
public interface Caster {
    Object cast(Object value);
}
