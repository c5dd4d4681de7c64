package com.prirevik.hwcamera.panoramaviewer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 The abstract class from which all drawable shapes are derived.
 Contains references to texture ID, position, and color information.
 */
public abstract class Shape {
	/** The indices used for drawing */
	protected static final short[] indexArray = {
			0, 1, 2, 3, 4, 5
	};
	protected ShortBuffer indexShortBuffer = null;

	/** The texture pointer for Shape */
	public int textureId = 0;
	/** Pointer into texture arrays for Shapes with arrays of textures */
	public int textureIndex = 0;

	/** RGBA fill color used when no texture is set. */
	protected final float[] color = new float[4];
	
	/** The buffer holding the texture coordinates. */
	protected FloatBuffer textureCoordinateBuffer = null;
	
	private final float T_X = .625f;
	private final float T_Y = 1f - 0.0625f;

	/** Shape position */
	public Point3D position = new Point3D();
	/** Shape rotation */
	public Point3D rotation = new Point3D();


	/**
	 Creates the index buffer and places the shape at the given position.
	 */
	public Shape(float x, float y, float z) {
		
		// The field starts null, so every new shape allocates its own index buffer here.
		if (indexShortBuffer==null) {
			// Two bytes per short. Native byte order is required for GL to read the direct buffer
			// correctly.
			ByteBuffer ibb = ByteBuffer.allocateDirect(indexArray.length * 2);
			ibb.order(ByteOrder.nativeOrder());
			indexShortBuffer = ibb.asShortBuffer();
			// Position is rewound to 0 after the put so GL reads from the first index.
			indexShortBuffer.put(indexArray, 0, indexArray.length);
			((Buffer) indexShortBuffer).position(0);
		}

		setPosition(x,y,z);
		
	}

	/**
	 Set the coordinates by which texture is accessed, two float values per vertex.
	 */
	public void setTextureCoordinates( float[] vertices ) {
		// Four bytes per float. The length is not checked, so pass two floats per vertex, which is
		// eight for a rectangle.
		ByteBuffer tcbb = ByteBuffer.allocateDirect(vertices.length*4);
		tcbb.order(ByteOrder.nativeOrder());
		this.textureCoordinateBuffer = tcbb.asFloatBuffer();
		textureCoordinateBuffer.put( vertices, 0, vertices.length );
		((Buffer) textureCoordinateBuffer).position(0);
	}
	
	/** Set shape location */
	public void setPosition(float x, float y, float z) {
		position.x = x;
		position.y = y;
		position.z = z;
	}
	
	/** Set shape rotation */
	public void setRotation(float xr, float yr, float zr) {
		rotation.x = xr;
		rotation.y = yr;
		rotation.z = zr;
	}
	
	/** 
	 * Draw the shape.
	 * @param gl
	 */
	public abstract void draw(GL10 gl); 
	
	/**
	 Utility in classes that require the creation of float arrays.
	 */
	protected FloatBuffer makeFloatBuffer(float[] vertices) {
		// Same layout rules as the index buffer: direct, native order, rewound to 0 before return.
		ByteBuffer tvbb = ByteBuffer.allocateDirect(vertices.length*4);
		tvbb.order(ByteOrder.nativeOrder());
		FloatBuffer triangleVertexBuffer = tvbb.asFloatBuffer();
		triangleVertexBuffer.put( vertices, 0, vertices.length );
		((Buffer) triangleVertexBuffer).position(0);		
		return triangleVertexBuffer;
	}
	
	/**
	 Set color with desired ARGB pixel format.
	 */
	public void setColor( long ARGB ) {
		// Input is ARGB, but color is stored as RGBA. For example, 0x80FF0000L gives {1, 0, 0,
		// 128/255 ≈ 0.502}. Bits above the low 32 are masked off.
		final float toFloat = 1f/255f;
		this.color[0] = (float)((0x00FF0000L & ARGB) >> 16)*toFloat;
		this.color[1] = (float)((0x0000FF00L & ARGB) >> 8)*toFloat;
		this.color[2] = (float)(0x000000FFL & ARGB)*toFloat;
		this.color[3] = (float)((0xFF000000L & ARGB) >> 24)*toFloat;
	}
}
