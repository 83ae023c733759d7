/*
 * Rotates a view about its vertical axis, interpolating the angle per frame and centring the turn
 * on the pivot; the camera is built in initialize, which must run before applyTransformation.
 */
package com.fenlerel.msdict.viewer.history;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation modifying the Y rotation of view's matrix.
 */
public class FlipAnimation extends Animation {

	private final float fromDegrees;
	private final float toDegrees;

	private final float pivotX;
	private final float pivotY;

	public FlipAnimation(float fromDegrees, float toDegrees, float pivotX,
	        float pivotY) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
	}

	@Override
	protected void applyTransformation(float progress, Transformation transformation) {
		// Linear interpolation: from 0 to 90 at progress 0.5 gives 45 degrees.
		float degrees = fromDegrees
		        + (toDegrees - fromDegrees) * progress;
		Matrix matrix = transformation.getMatrix();
		Camera camera = this.camera;

		// Save and restore stop rotations piling up across frames.
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		// Moving the pivot to the origin and back rotates around it, not the corner.
		matrix.preTranslate(-pivotX, -pivotY);
		matrix.postTranslate(pivotX, pivotY);
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
	        int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	private Camera camera;

}
