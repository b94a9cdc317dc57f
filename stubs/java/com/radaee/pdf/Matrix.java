// Stand-in for RadaeePDF's com.radaee.pdf.Matrix: maps PDF (x, y) to (x*sx+dx, y*sy+dy).
package com.radaee.pdf;

public class Matrix {
	final float sx, sy, dx, dy;

	public Matrix(float sx, float sy, float dx, float dy) {
		this.sx = sx;
		this.sy = sy;
		this.dx = dx;
		this.dy = dy;
	}

	/** Maps rect [left, top, right, bottom] in place, keeping rect[0] <= rect[2] and rect[1] <= rect[3]. */
	public void TransformRect(float[] rect) {
		float x0 = rect[0] * sx + dx, y0 = rect[1] * sy + dy;
		float x1 = rect[2] * sx + dx, y1 = rect[3] * sy + dy;
		rect[0] = Math.min(x0, x1);
		rect[1] = Math.min(y0, y1);
		rect[2] = Math.max(x0, x1);
		rect[3] = Math.max(y0, y1);
	}
}
