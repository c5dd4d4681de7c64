package com.prirevik.hwcamera.panoramaviewer;

import android.util.Log;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Flat rectangle drawn either with a solid color or with a texture.
 */
public class Rectangle extends Shape {

	private final static String TAG = "Rectangle";
	/**
	 * Two floats per vertex for the four vertices. Used only when a textured draw finds no texture
	 * coordinates set.
	 */
	private final float[] DEFAULT_TEXTURE_VERTICES = {0.0f,0.0f, 1.0f,0.0f, 0.0f,1.0f, 1.0f,1.0f};	
	private final static float zPlane = 0.0f;

	/** The buffer holding the vertices */
	private FloatBuffer rectangleVertexBuffer;	
	
	
	/**
	 Constructs a rectangle by its width and height coordinate.
	 @param x Desired x coordinate of left side of rectangle.
	 @param y Desired y coordinate of top side of rectangle.
	 @param z Desired z coordinate of top side of rectangle.
	 @param w The desired width of the rectangle.
	 @param h The desired height of the rectangle.
	 @param colorARGB If texture is not set, this is the fill color.
	 @param textureId Texture to paint; 0 for no texture.
	 */
	
	public Rectangle( float x, float y, float z, float w, float h, long colorARGB, int textureId ) {
		super(x,y,z);
		
		// Corners are relative to the origin, and draw() moves them to the position by
		// translation. The order (0,0), (w,0), (0,h), (w,h) lets the strip form triangles 0-1-2
		// and 1-2-3, covering the whole rectangle.
		float[] rectangleVertexArray = {
				0,0,zPlane,
				w,0,zPlane,
				0,h,zPlane,
				w,h,zPlane
		};
		this.rectangleVertexBuffer = makeFloatBuffer(rectangleVertexArray);
		this.textureId = textureId;
		setColor( colorARGB );
	}
	
	/**
	 Constructs a rectangle by two diagonal corner points.
	 @param p1 Diagonal corner to p2.
	 @param p2 Diagonal corner to p1.
	 @param colorARGB If texture is not set, this is the fill color for the rectangle.
	 @param textureId Texture to paint; 0 for no texture.
	 */
	public Rectangle(Point3D p1, Point3D p2, long colorARGB, int textureId) {
		super(p1.x,p1.y,p1.z);
		
		// Corners go p1, (p2.x,p1.y), (p1.x,p2.y), p2 so the strip covers the rectangle. Each
		// corner takes z from the point that supplies its x.
		float[] rectangleVertexArray = {
				p1.x,p1.y,p1.z,
				p2.x,p1.y,p2.z,
				p1.x,p2.y,p1.z,
				p2.x,p2.y,p2.z
		};
		this.rectangleVertexBuffer = makeFloatBuffer(rectangleVertexArray);
		this.textureId = textureId;
		setColor( colorARGB );
	}
	
	/**
	 Constructs a rectangle by four corner points, used in the given order as vertices.
	 @param p1 One corner point of the rectangle.
	 @param p2 One corner point of the rectangle.
	 @param p3 One corner point of the rectangle.
	 @param p4 One corner point of the rectangle.
	 @param colorARGB If texture is not set, this is the fill color for the rectangle.
	 @param textureId Texture to paint; 0 for no texture.
	 */
	public Rectangle(Point3D p1, Point3D p2, Point3D p3, Point3D p4, long colorARGB, int textureId) {
		super(p1.x,p1.y,p1.z);
		
		// Points are used exactly as given, so callers must order them as a strip: p1-p2-p3 and
		// p2-p3-p4 are the two triangles.
		float[] rectangleVertexArray = {
				p1.x,p1.y,p1.z,
				p2.x,p2.y,p2.z,
				p3.x,p3.y,p3.z,
				p4.x,p4.y,p4.z
		};
		this.rectangleVertexBuffer = makeFloatBuffer(rectangleVertexArray);
		this.textureId = textureId;
		setColor( colorARGB );
		
		Log.d(TAG, "Created rectangle: " + p1 + "->" + p2 + "->" + p3 + "->" + p4);
	}
	
	/** The draw method for the square with the GL context */
	@Override
	public void draw(GL10 gl) {
		// Push and pop keep this shape's translation and rotations from leaking into the next
		// shape drawn.
		gl.glPushMatrix();
		
		/* DISPLACEMENT. */
		gl.glTranslatef(position.x, position.y, position.z);

		/* ROTATIONS */
		gl.glRotatef(rotation.x, 1, 0, 0); /* X */
		// The call order is X, Y, Z, so vertices are rotated about Z first, then Y, then X.
		// Reordering these calls changes the result.
		gl.glRotatef(rotation.y, 0, 1, 0); /* Y */
		gl.glRotatef(rotation.z, 0, 0, 1); /* Z */
	
		/* Textured when a texture is set, otherwise filled with the color */
		if( textureId!=0 ) {
			drawTexturedSquare( gl );
		}
		else {
			drawColoredSquare( gl );
		}
		
		gl.glPopMatrix();
	}

	private void drawColoredSquare(GL10 gl) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		// Components are RGBA in the 0..1 range, as stored by setColor.
		gl.glColor4f(color[0], color[1], color[2], color[3]);
		
		/* Point to our vertex buffer */
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, rectangleVertexBuffer);
		// Counter-clockwise winding marks the front face. This matters only when face culling is
		// enabled.
		gl.glFrontFace(GL10.GL_CCW);

		/* Draw the vertices as a triangle strip, based on the Index Buffer information */
		gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, 4, GL10.GL_UNSIGNED_SHORT,
				indexShortBuffer);

		/* Disable the client state before leaving */
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
	
	
	/**
	 * Turns texturing and both client arrays off before returning, so the next shape starts from
	 * the same GL state.
	 */
	private void drawTexturedSquare(GL10 gl) {
		// Enable texture mapping
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY); 

		// Reset the color to be fully visible (no color blending)
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		
		// Point to our buffers
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, rectangleVertexBuffer);
		// The fallback buffer is kept in the field, so this error is logged only on the first draw
		// without coordinates.
		if( textureCoordinateBuffer==null ) {
			Log.e(TAG, "ERROR: Texture coordinate buffer null! Did textures not load properly? Falling back...");
			textureCoordinateBuffer = makeFloatBuffer( DEFAULT_TEXTURE_VERTICES );
		}
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordinateBuffer);

		// Bind the texture
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		// Clamping stops coordinates at 0 and 1 from sampling texels from the opposite edge.
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		
		// Draw the vertices as a triangle strip, based on the Index Buffer information
		gl.glFrontFace(GL10.GL_CCW);
		// Only the first four of the six indices are read.
		gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, 4, GL10.GL_UNSIGNED_SHORT, indexShortBuffer);

		// Disable the client state before leaving
		gl.glDisable(GL10.GL_TEXTURE_2D); 
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY); 
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY); 
	}
	
}
