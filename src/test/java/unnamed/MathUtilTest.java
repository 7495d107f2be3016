/*
 * Checks the 16.16 fixed-point helpers against hand-worked values. Signs survive multiply, divide
 * and reciprocal, and the square root truncates and gives 0 below zero. Sin, cos and atan2 agree
 * within a unit in every quadrant, and clamp tests its low bound first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The 16.16 fixed-point math the match and the menus rest on. */
public class MathUtilTest {

	private static final int ONE = 65536;
	/**
	 * π in 16.16: 3.14159 × 65536, rounded.
	 */
	private static final int PI = 205887;

	@Test
	public void multiplyAndDivideKeepSigns() {
		assertEquals(-3 * ONE, MathUtil.mulFix(-ONE * 3 / 2, 2 * ONE));
		assertEquals(ONE / 4, MathUtil.mulFix(-ONE / 2, -ONE / 2));
		assertEquals(1000 * ONE, MathUtil.mulFix(ONE, 65536000));
		assertEquals(-ONE * 3 / 2, MathUtil.div(-3 * ONE, 2 * ONE));
		assertEquals(ONE / 3, MathUtil.div(ONE, 3 * ONE));
		assertEquals(-ONE / 4, MathUtil.fixedScale(-4 * ONE));
	}

	@Test
	public void sqrtIsFixedPoint() {
		assertEquals(3 * ONE, MathUtil.sqrt(9 * ONE));
		assertEquals(ONE / 2, MathUtil.sqrt(ONE / 4));
		// √2 × 65536 is 92681.9, so the root truncates.
		assertEquals(92681, MathUtil.sqrt(2 * ONE));
		assertEquals(0, MathUtil.sqrt(-ONE));
	}

	@Test
	public void sinCosAtan2OverAllQuadrants() {
		assertEquals(ONE, MathUtil.sin(PI / 2), 1);
		assertEquals(-ONE, MathUtil.sin(-PI / 2), 1);
		assertEquals(-ONE, MathUtil.cos(PI), 1);
		assertEquals(46341, MathUtil.cos(-PI / 4), 1);
		// Each case is y, x, expected angle, so 1, -1 lies in the second quadrant; atan(0.5) ×
		// 65536 gives 30385.
		int[][] cases = {{1, 1, PI / 4}, {1, -1, 3 * PI / 4}, {-1, -1, -3 * PI / 4}, {-1, 1, -PI / 4},
				{0, -5, PI}, {-7, 0, -PI / 2}, {ONE, 2 * ONE, 30385}, {-2 * ONE, ONE, -72558}};
		for (int i = 0; i < cases.length; i++) {
			assertEquals(cases[i][2], MathUtil.atan2(cases[i][0], cases[i][1]), 1);
		}
		int a = -2 * ONE;
		assertEquals(a, MathUtil.atan2(MathUtil.sin(a), MathUtil.cos(a)), 2);
	}

	@Test
	public void clampTestsLowBoundFirst() {
		assertEquals(5, MathUtil.clamp(9, 1, 5));
		assertEquals(-3, MathUtil.clamp(-8, -3, 4));
		assertEquals(2, MathUtil.clamp(2, -3, 4));
		// With low above high the low test wins: -40000 is under -32768, so low returns, while 0
		// passes it and then exceeds -262144.
		assertEquals(-32768, MathUtil.clamp(-40000, -32768, -262144));
		assertEquals(-262144, MathUtil.clamp(0, -32768, -262144));
	}
}
