package unnamed;

import java.util.Arrays;

/**
 * A geometric path built from move, line, quadratic, cubic and close segments,
 * with a point containment test based on its winding rule.
 */
public abstract class Path implements Cloneable {
	/**
	 * The winding rule for determining the interior of the path, either <code>WIND_EVEN_ODD</code> or <code>WIND_NON_ZERO</code>.
	 */
	public transient int windingRule;

	/**
	 * An array for storing the path types. Each path type references its points in the coordinate array. Defaults to a bufferSize of 20.
	 */
	public transient byte[] types;

	/**
	 * The number of types currently in {@link #types}.
	 */
	public transient int typeCount;

	/**
	 * The number of coordinates in the coordinate array.
	 */
	public transient int coordCount;

	/**
	 * Even-odd winding rule.
	 */
	protected static final int WIND_EVEN_ODD = 0;

	/**
	 * Non-zero winding rule.
	 */
	protected static final int WIND_NON_ZERO = 1;

	/**
	 * Bound constant for indicating a moveTo command.
	 */
	protected static final byte MOVE = 0;

	/**
	 * Bound constant for indicating a lineTo command.
	 */
	protected static final byte LINE = 1;

	/**
	 * Bound constant for indicating a quadTo command.
	 */
	protected static final byte QUAD = 2;

	/**
	 * Bound constant for indicating a curveTo command.
	 */
	protected static final byte CUBIC = 3;

	/**
	 * Bound constant for indicating a close command.
	 */
	protected static final byte CLOSE = 4;

	public Path() {
	}

	public Path(int windingRule, int typesCount) {
		setWindingRule(windingRule);
		types = new byte[typesCount];
	}

	/**
	 * Return the winding contribution of a cubic curve for the point (mx, my), subdividing the curve recursively.
	 *
	 * @param x0     the x coordinate of the first point in the path
	 * @param y0     the y coordinate of the first point in the path
	 * @param x1     the x coordinate of the second point in the path
	 * @param y1     the y coordinate of the second point in the path
	 * @param x2     the x coordinate of the third point in the path
	 * @param y2     the y coordinate of the third point in the path
	 * @param x3     the x coordinate of the fourth point in the path
	 * @param y3     the y coordinate of the fourth point in the path
	 * @param level the level of curve flattening
	 * @return the winding contribution of the curve
	 */
	public static int windingCubic(double mx, double my, double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3, int level) {
		// These are bounding-box shortcuts. The test casts a ray from (mx, my) toward +x, and y
		// ranges are half-open: a point at the lowest y counts, one at the highest does not.
		if (my < y0 && my < y1 && my < y2 && my < y3)
			return 0;
		if (my >= y0 && my >= y1 && my >= y2 && my >= y3)
			return 0;
		if (mx >= x0 && mx >= x1 && mx >= x2 && mx >= x3)
			return 0;
		// When the whole curve lies right of the point, only the end heights decide the crossing:
		// +1 when it rises past my, -1 when it falls past my.
		if (mx < x0 && mx < x1 && mx < x2 && mx < x3) {
			if (my >= y0) {
				if (my < y3)
					return 1;
			} else if (my >= y3)
				return -1;
			return 0;
		}

		// The depth is capped at 52, and past that the chord stands in for the piece. Each level
		// halves the curve's parameter range.
		if (level > 52)
			return windingLine(mx, my, x0, y0, x3, y3);

		double x01, y01, x12, y12, x23, y23, xb, yb, xc, yc, xm, ym;

		// This splits the curve at t = 0.5. For x control points 0, 0, 1, 1, the split point is
		// 0.5.
		x01 = (x0 + x1) / 2.0;
		y01 = (y0 + y1) / 2.0;
		x12 = (x1 + x2) / 2.0;
		y12 = (y1 + y2) / 2.0;
		x23 = (x2 + x3) / 2.0;
		y23 = (y2 + y3) / 2.0;

		xb = (x01 + x12) / 2.0;
		yb = (y01 + y12) / 2.0;
		xc = (x12 + x23) / 2.0;
		yc = (y12 + y23) / 2.0;

		xm = ((xb + xc) / 2.0);
		ym = ((yb + yc) / 2.0);

		// Infinite coordinates can give NaN midpoints, and the curve then contributes nothing
		// instead of recursing.
		if (Double.isNaN(xm) || Double.isNaN(ym))
			return 0;

		return windingCubic(mx, my, x0, y0, x01, y01, xb, yb, xm, ym, level + 1) + windingCubic(mx, my, xm, ym, xc, yc, x23, y23, x3, y3, level + 1); // right half
	}

	/**
	 * Return the winding contribution of a quadratic curve for the point (mx, my), subdividing the curve recursively.
	 *
	 * @param x0     the x coordinate of the first point in the path
	 * @param y0     the y coordinate of the first point in the path
	 * @param x1     the x coordinate of the second point in the path
	 * @param y1     the y coordinate of the second point in the path
	 * @param x2     the x coordinate of the third point in the path
	 * @param y2     the y coordinate of the third point in the path
	 * @param level the level of curve flattening
	 * @return the winding contribution of the curve
	 */
	public static int windingQuad(double mx, double my, double x0, double y0, double x1, double y1, double x2, double y2, int level) {
		if (my < y0 && my < y1 && my < y2)
			return 0;
		if (my >= y0 && my >= y1 && my >= y2)
			return 0;
		if (mx >= x0 && mx >= x1 && mx >= x2)
			return 0;
		if (mx < x0 && mx < x1 && mx < x2) {
			if (my >= y0) {
				if (my < y2)
					return 1;
			} else if (my >= y2)
				return -1;
			return 0;
		}

		if (level > 52)
			return windingLine(mx, my, x0, y0, x2, y2);

		double x01, y01, x12, y12, xc, yc;

		x01 = (x0 + x1) / 2.0;
		y01 = (y0 + y1) / 2.0;
		x12 = (x1 + x2) / 2.0;
		y12 = (y1 + y2) / 2.0;

		xc = (x01 + x12) / 2.0;
		yc = (y01 + y12) / 2.0;

		if (Double.isNaN(xc) || Double.isNaN(yc))
			return 0;

		return windingQuad(mx, my, x0, y0, x01, y01, xc, yc, level + 1) + windingQuad(mx, my, xc, yc, x12, y12, x2, y2, level + 1); // right half
	}

	/**
	 * Return the winding number for a line between two points
	 *
	 * @param x1 the x coordinate of the first point in the path
	 * @param y1 the y coordinate of the first point in the path
	 * @param x2 the x coordinate of the second point in the path
	 * @param y2 the y coordinate of the second point in the path
	 * @return the winding number of the line
	 */
	public static int windingLine(double mx, double my, double x1, double y1, double x2, double y2) {
		if (my < y1 && my < y2)
			return 0;
		if (my >= y1 && my >= y2)
			return 0;
		if (mx >= x1 && mx >= x2)
			return 0;
		if (mx < x1 && mx < x2) {
			if (y1 < y2)
				return 1;
			return -1;
		}
		// This is the segment's x at height my; a point on or right of it does not count. For the
		// segment (0,0)-(2,2) at my = 1, the crossing is at x = 1, so mx = 0.5 gives 1 and mx = 1
		// gives 0. The earlier y checks exclude horizontal segments, so y2 - y1 is never zero
		// here.
		if (mx >= x1 + (my - y1) * (x2 - x1) / (y2 - y1))
			return 0;
		if (y1 < y2)
			return 1;
		return -1;
	}

	/**
	 * Closes the current sub-path and the opens new empty sub-path. The new path starts wherever moveTo is next called.
	 */
	public final synchronized void closePath() {
		// Consecutive closes collapse into a single CLOSE, and an empty path has nothing to close.
		if (typeCount > 0 && types[typeCount - 1] != CLOSE) {
			ensureCapacity(true, 0);
			types[typeCount++] = CLOSE;
		}
	}

	/**
	 * Ensure the path has room for one more segment type and the given number of coordinates.
	 *
	 * @param needsMoveTo should verify that the path has a moveTo.
	 * @param numberOfCoords the number of coordinates required for the segment
	 */
	public abstract void ensureCapacity(boolean needsMoveTo, int numberOfCoords);

	/**
	 * Draw a line to (x, y).
	 *
	 * @param x the x coordinate.
	 * @param y the y coordinate.
	 */
	public abstract void lineTo(double x, double y);

	/**
	 * Start a new sub-path at (x, y).
	 *
	 * @param x the x coordinate.
	 * @param y the y coordinate.
	 */
	public abstract void moveTo(double x, double y);

	/**
	 * Returns the winding number of the bound at the given location.
	 *
	 * @param mx the x location.
	 * @param my the y location.
	 * @return the winding number for the specified location.
	 */
	public abstract int windingNumber(double mx, double my);

	/**
	 * Sets the winding rule for this path to the specified value.
	 * Any value other than {@link #WIND_EVEN_ODD} or {@link #WIND_NON_ZERO} is reported and ignored.
	 *
	 * @param rule an integer representing the specified
	 * winding rule
	 */
	public final void setWindingRule(int rule) {
		if (rule != WIND_EVEN_ODD && rule != WIND_NON_ZERO) {
			DebugLog.log("winding rule must be WIND_EVEN_ODD or WIND_NON_ZERO");
			return;
		}

		windingRule = rule;
	}

	/**
	 * Tests whether the given location lies inside the path according to its winding rule.
	 *
	 * @param mx the x location.
	 * @param my the y location.
	 * @return true if the location is in the interior.
	 */
	public final boolean contains(double mx, double my) {
		// x * 0 is NaN for NaN or infinite inputs, so such points are never inside.
		if (mx * 0 + my * 0 != 0)
			return false;
		// A lone move cannot enclose an area.
		if (typeCount < 2)
			return false;
		// Non-zero masks with -1, so any non-zero count is inside. Even-odd tests the low bit. A
		// count of 2 is inside only for non-zero; -1 is inside for both rules.
		return (windingNumber(mx, my) & (windingRule == WIND_NON_ZERO ? -1 : 1)) != 0;
	}

	/**
	 * Path implementation that stores its coordinates as doubles.
	 */
	public static class PathImpl extends Path {
		/**
		 * The coordinate list. Defaults to a bufferSize of 40.
		 */
		public transient double[] coords;

		public PathImpl() {
			// The default holds 20 types and 40 coordinates.
			this(WIND_NON_ZERO, 20);
		}

		/**
		 * coordsCount sizes the types array, and coords gets twice that length.
		 */
		public PathImpl(int windingRule, int coordsCount) {
			super(windingRule, coordsCount);
			coords = new double[coordsCount * 2];
		}

		/**
		 * The arrays are copied, so the clone and the source share no storage. coords stays null
		 * when the source is not a PathImpl.
		 */
		public PathImpl(Path path) {
			setWindingRule(path.windingRule);
			typeCount = path.typeCount;
			types = Arrays.copyOf(path.types, path.types.length);
			coordCount = path.coordCount;
			if (path instanceof PathImpl && ((PathImpl) path).coords != null) {
				double[] source = ((PathImpl) path).coords;
				coords = Arrays.copyOf(source, source.length);
			}
		}

		@Override
		public final Object clone() {
			return new PathImpl(this);
		}

		@Override
		public final synchronized void lineTo(double x, double y) {
			ensureCapacity(true, 2);
			types[typeCount++] = LINE;
			coords[coordCount++] = x;
			coords[coordCount++] = y;
		}

		@Override
		public final synchronized void moveTo(double x, double y) {
			if (typeCount > 0) {
				byte seg = types[typeCount - 1];
				// A move right after a move replaces the earlier point, so no empty sub-path is
				// recorded.
				if (seg == MOVE) {
					coords[coordCount - 2] = x;
					coords[coordCount - 1] = y;
					return;
				}
			}
			ensureCapacity(false, 2);
			types[typeCount++] = MOVE;
			coords[coordCount++] = x;
			coords[coordCount++] = y;
		}

		@Override
		public void ensureCapacity(boolean needsMoveTo, int newCoords) {
			// Every segment except a move needs an earlier move. Without one, this logs and grows
			// nothing.
			if (needsMoveTo && typeCount == 0) {
				DebugLog.log("missing initial moveto in path definition");
				return;
			}

			int size = types.length;

			if (typeCount >= size) {
				// Types double up to 500 entries, then grow by 500 at a time. So 20 grows to 40,
				// and 600 grows to 1100.
				int grow = size <= 500 ? size : 500;
				types = Arrays.copyOf(types, size + grow);
			}

			size = coords.length;
			if (coordCount + newCoords > size) {
				// Coordinates double up to 1000, then grow by 1000, and always by at least
				// newCoords.
				int grow = size <= 1000 ? size : 1000;
				grow = grow >= newCoords ? grow : newCoords;
				coords = Arrays.copyOf(coords, size + grow);
			}
		}

		@Override
		public int windingNumber(double mx, double my) {
			int w = 0;

			double startX, startY, curX, curY, x1, y1, x2, y2, x3, y3;

			// This relies on types[0] being the first MOVE with its point at coords[0..1], so the
			// loop starts at type 1 and coordinate index 2.
			startX = coords[0];
			startY = coords[1];
			curX = startX;
			curY = startY;

			int index = 2;
			for (int i = 1; i < typeCount; i++) {
				byte seg = types[i];
				switch (seg) {
					case LINE:
						x1 = coords[index++];
						y1 = coords[index++];
						w += windingLine(mx, my, curX, curY, x1, y1);
						curX = x1;
						curY = y1;
						continue;
					case MOVE:
						// an implicit close of the previous sub-path before starting a new one
						if (curY != startY)
							w += windingLine(mx, my, curX, curY, startX, startY);
						startX = coords[index++];
						startY = coords[index++];
						curX = startX;
						curY = startY;
						continue;
					case QUAD:
						x1 = coords[index++];
						y1 = coords[index++];
						x2 = coords[index++];
						y2 = coords[index++];
						w += windingQuad(mx, my, curX, curY, x1, y1, x2, y2, 0);
						curX = x2;
						curY = y2;
						continue;
					case CUBIC:
						x1 = coords[index++];
						y1 = coords[index++];
						x2 = coords[index++];
						y2 = coords[index++];
						x3 = coords[index++];
						y3 = coords[index++];
						w += windingCubic(mx, my, curX, curY, x1, y1, x2, y2, x3, y3, 0);
						curX = x3;
						curY = y3;
						continue;
					case CLOSE:
						if (curY != startY)
							w += windingLine(mx, my, curX, curY, startX, startY);
						curY = startY;
						curX = startX;
						continue;
				}

			}

			// An open final sub-path is closed implicitly, as the fill rules require.
			if (curY != startY)
				w += windingLine(mx, my, curX, curY, startX, startY);

			return w;
		}
	}
}
