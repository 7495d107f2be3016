package unnamed;

/**
 * Platform helpers: 16.16 fixed-point math, object pools, random numbers, the clock, resource
 * loading, record stores and sound.
 */
public final class MathUtil {

	// ---- math, pools, random, time (core) ----

	// ---- resources (graphics) ----

	// ---- record stores and sound (core) ----
}
