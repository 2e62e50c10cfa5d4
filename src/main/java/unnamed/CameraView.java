package unnamed;

import android.opengl.Matrix;

/**
 * Builds the combined projection and view matrix for a pitched camera over the ground plane, plus
 * the trapezoid of ground it sees. The drawers share one instance.
 */
public class CameraView {
	
	 
	float 		horizonY;
	Vector2[]	corners; 		// trapezoid coordinates on the ground level
	float		area = 0.0f;	// trapezoid area
	float		offsetY;		// camera projection on the ground, relative to the coordinate center
	float		margin = 0.0f;	// border extend
	float		frustumAngle = 1.0f;	// vertical field of view
	float		fieldOfView = 1.0f;	// horizontal field of view

	final float[] matrix = new float[16];
	
	public float[] getMatrix() {
		return matrix;
	}
	
	public float getHorizonY() {
		return horizonY;
	}
	
	public Vector2[] getCorners() {
		return corners;
	}
	
	public float getArea() {
		return area;
	}
	
	public void setMargin(float margin) {
		this.margin = margin;
	}
	
	public static float correctedAngle(float angle) {
		return (float)Math.atan(1.0416666269302368 * Math.tan(angle / 2.0f));
	}
	
	public static float clampAngle(float angle, float pitch) {
		// The result lies between pitch and pi/2. When pitch is above pi/2, the pi/2 cap wins.
		return Math.min(Math.max(pitch, correctedAngle(angle)), (float)Math.PI / 2);
	}

	public synchronized void update(float fieldOfView, float frustumAngle, float far, float aspect, float pitchMin) {
		this.frustumAngle = frustumAngle;
		this.fieldOfView = fieldOfView;

		// 57.3 approximates degrees per radian. Example: 0.5 rad gives round(28.65) = 29, plus 1
		// is 30 degrees, which is 0.5236 rad.
		float nearBase = (Math.round(clampAngle(frustumAngle, pitchMin) * 57.3f) + 1) / 57.3f; // camera elevation, rounded up to whole degrees
		double tgN = Math.tan(nearBase);
		double tgP = Math.tan(fieldOfView / 2);
		double tgFD = Math.tan(frustumAngle / 2);
		// far is floored at 1, then halved and divided by tan(fieldOfView / 2). A fieldOfView of 0
		// makes that tangent 0 and z infinite.
		double z = Math.max(1, far);
		z /= 2;
		z /= tgP;
		float n = (float)(z * tgN / (tgN + tgFD));
		// f diverges when tgN equals tgFD, that is, when nearBase equals frustumAngle / 2.
		float f = (float)(z * tgN / (tgN - tgFD));
		double nearHalfHeight = n * tgFD;
		float nearHalfWidth = (float)(n * tgP );
		
		// When near and far are closer than 20 units, a fixed 20-unit depth range centred on z
		// replaces them.
		if (Math.abs(n - f) < 20) {
			n = (float) z - 10;
			f = (float) z + 10;
		}
		
		float [] frustumMatrix = new float[16];
		float [] viewMatrix = new float[16];
		Matrix.frustumM(frustumMatrix, 0, -nearHalfWidth, nearHalfWidth, -(float) nearHalfHeight, (float) nearHalfHeight, n, f);

		float cameraY = -(float)(Math.cos(nearBase) * z);
		float cameraZ = (float)(Math.sin(nearBase) * z);
		float fovEnd = frustumAngle * aspect / 2;
		this.offsetY = (float)((Math.cos(nearBase) * z) - ((cameraZ * Math.cos(nearBase + fovEnd)) / Math.sin(nearBase + fovEnd))); 

		float nearY = (float) (nearHalfHeight / Math.sin(nearBase));
		float nearX = (float) (n * tgP);
		float farY = (float) (f * tgFD / Math.sin(nearBase));
		float farX = (float) (f * tgP);

		if (corners == null) {
			corners = new Vector2[4];
		}
		corners[0] = new Vector2(-nearX - margin, (-nearY + this.offsetY) - margin);
		corners[1] = new Vector2(-farX - margin, (farY + this.offsetY) + margin);
		corners[2] = new Vector2(farX + margin, (farY + this.offsetY) + margin);
		corners[3] = new Vector2(nearX + margin, (-nearY + this.offsetY) - margin);
		this.area = (nearY + farY) * (nearX + farX) / 10000;
		Matrix.setLookAtM(viewMatrix, 0, 0, cameraY, cameraZ, 0, 0, 0, 0, 1, 0);
		Matrix.translateM(viewMatrix, 0, 0, -this.offsetY, 0);
		// Near pi/2 the cosine approaches 0, so the division in the else branch would blow up.
		if (Math.abs(nearBase - Math.PI / 2) < 0.1) { //	if the camera is looking perpendicular, go far away
			horizonY = this.offsetY + (float) nearHalfHeight * 1.1f;
		} else {
			horizonY = (float)(this.offsetY + (f - z) / Math.cos(nearBase));
		}
		// Projection times view, so the view transform is applied to vertices first.
		Matrix.multiplyMM(matrix, 0, frustumMatrix, 0, viewMatrix, 0);
	}
	
	public float getFrustumAngle() {
		return frustumAngle;
	}
	
	public float getFieldOfView() {
		return fieldOfView;
	}
}
