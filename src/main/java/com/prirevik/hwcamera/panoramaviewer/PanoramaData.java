/*
 * Builds the geometry of a panorama wall for an OpenGL world from one image. The constructor loads
 * the image through a texture provider, splits its width into fixed-width columns packed into
 * 1024-pixel textures, and derives the wall height at a fixed radius from the field of view.
 * createIntroWall turns those columns into a row of textured rectangles, either on a flat strip or
 * bent toward a circle, and sets the world's zoom. It reads the column fields the constructor
 * sets. setIntroInfo supplies the Activity whose display size the zoom uses; until then the image
 * size is used instead.
 */
package com.prirevik.hwcamera.panoramaviewer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;

public class PanoramaData {
	static final int BG_IMG_HEIGHT = 8;
	static final int BG_IMG_WIDTH = 1082;

	/** The number of intro. */
	static final int NUMBER_OF_INTRO=24;

	static final int NUMBER_OF_SEGMENTS = 50;

	// Image texture size
	final static int TEXTURE_SIZE = 1024;
	/**
	 * Divisor that turns pixel offsets within one texture into 0..1 texture coordinates.
	 */
	final static float TEXTURE_SIZE_F = 1024.0f;	
	final static float WORLD_RADIUS = 1.5f;
	final static int PRIREVIK_LOGO_WIDTH = 227; // pixels
	final static int PRIREVIK_LOGO_HEIGHT = 50;
	final static int LOGO_TEXTURE_WIDTH = 256; // pixels
	final static int LOGO_TEXTURE_HEIGHT = 256;
	final static int UPPER_MENU_HEIGHT = 29; // pixels
	static ByteBuffer logoTextureBuffer = null;
	static ByteBuffer bgTextureBuffer = null;
	final static boolean TEST_HACK_IT_UP = false; 

	/**
	 * Full pixel size of the loaded image, from the texture provider.
	 */
	public final Rect imageSize;

	/**
	 * Pixel width of one wall column: 128 for images at least six textures wide, otherwise 64; in
	 * both cases segmentsPerTexture * segmentWidth is 1024.
	 */
	public final int segmentWidth;
	public final int segments;
	public final int segmentsPerTexture;
	public final int textureWidth;
	public final int usableWidth;

	/**
	 * Number of textures needed to hold the image width, rounded up; a 3000-pixel image over
	 * 1024-pixel textures needs 3.
	 */
	public final int bufferCount;
	/**
	 * Pixel width of the last column, which can be narrower than segmentWidth.
	 */
	public final int fractalSegmentWidth;
	/**
	 * Number of columns across the whole image, rounded up; it becomes the column count of the
	 * wall.
	 */
	public final int segmentsMod;
	/**
	 * True only when the image width is a power of two and fills bufferCount textures exactly, as
	 * 4096 pixels with 1024-pixel textures.
	 */
	public final boolean hasEvenBlockSizes;
	private static final DecimalFormat angleFormat = new DecimalFormat("0.###");

	/** The Constant df. */
	static final DecimalFormat df = new DecimalFormat("0.##");

	/**
	 * Selects a spherical panorama wall instead of the flat/curved one.
	 */
	static final boolean SPHERICAL = false;

	static final boolean USE_LIB_JPEG = false;

	public static final boolean DEBUG_RESTRICTION_ANGLES = false;

	static final boolean DECODE_INTERNAL_RESOURCE = true;

	/**
	 * Horizontal angle the image spans; kept for the default image and replaced by the image's own
	 * angle otherwise.
	 */
	public float PANORAMA_IMAGE_FOV = 118.07f;
	public float CAMERA_FOV = 90.0f; // field of view of the camera in the world
	ImageInfo imageInfo;
	String panoramaImagePath = null;
	
	float width;
	float height;
	/**
	 * Distance of the wall from the eye; also used as the world's look-at radius.
	 */
	float radius = 1.5f;

	public OGLWorld world;
	private boolean wallpaperMode = false;
	/**
	 * Chooses the flat strip over the bent wall; read only when a wall is built, so a change shows
	 * on the next build.
	 */
	private boolean flatMode = true;
	/**
	 * Set by setIntroInfo and null before that, in which case a wall build uses the image size in
	 * place of the screen size.
	 */
	Context context;
	Resources resources;
	/**
	 * Set true in the constructor when four or more textures are needed; the viewer's wait thread
	 * loops while it stays true.
	 */
	boolean isOnRendered = false;
	public final int fractalSegWidthPerTex;
	/**
	 * Bottom points of the wall's left and right edges, filled by createIntroWall; the right one
	 * mirrors the left in x because the wall is symmetric about x = 0.
	 */
	public Point3D minPanoramaPoint = new Point3D();
	public Point3D maxPanoramaPoint = new Point3D();

	/**
	 * Instantiates a new panorama data.
	 * 
	 * @param segments
	 *            the segments
	 * @param textureWidth
	 *            the texture width
	 * @param resources
	 *            the resources
	 * @param imageInfo
	 *            the image to show
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public PanoramaData(int segments, int textureWidth, Resources resources, ImageInfo imageInfo)
	        throws IOException {
		this.textureWidth = textureWidth;
		this.segments = segments;
		// Default images keep the built-in angle; others take the angle of view from the image
		// info.
		if(!imageInfo.isDefaultImage)
		{
			PANORAMA_IMAGE_FOV = imageInfo.angleOfView;
		}
		wallpaperMode = imageInfo.isWallpaper;
		Log.d("PanoramaActivity", "PanoramaData:  angle=" + imageInfo.angleOfView);

		Log.d("PanoramaActivity", "PanoramaData:  PANORAMA_IMAGE_FOV=" + PANORAMA_IMAGE_FOV);

		Log.e("PanoramaActivity","down panoramaImagePath ="+imageInfo.fileName);
		// Loads the image; its width and height drive every size below.
		OGLTextureProvider texProvider = new OGLTextureProvider(50, imageInfo.fileName);

		if (texProvider == null) throw new IOException("Could not load textures");

		final int imageWidth = texProvider.getImageWidth();

		// wide images get fewer, wider segments per texture
		if (imageWidth >= textureWidth * 6) {
			// With 1024-pixel textures the switch point is 6144 pixels, and 6144 itself takes this
			// wide branch.
			segmentWidth = 128;
			segmentsPerTexture = 8;

		}
		else {
			segmentWidth = 64;
			segmentsPerTexture = 16;
		}

		fractalSegWidthPerTex = 0;

		usableWidth = segmentsPerTexture * segmentWidth;
		// Casting to float before dividing lets Math.ceil round up. Example with a 3000-pixel
		// image: bufferCount = ceil(2.93) = 3, the 64-pixel branch gives segmentsMod =
		// ceil(46.875) = 47, and the last column is 3000 − 46·64 = 56 pixels wide.
		bufferCount = (int) Math.ceil((float) imageWidth / (float) textureWidth);

		/*
		 * fixed size segments
		 */
		segmentsMod = (int) Math.ceil((float) imageWidth / (float) segmentWidth);
		// width of the last segment, a full one when the width is a multiple of the segment's
		fractalSegmentWidth = imageWidth - (segmentsMod - 1) * segmentWidth;
		// (w − 1) & w is zero only for powers of two and zero, so together with the second test
		// this needs a power-of-two width that fills the textures exactly.
		if (((imageWidth - 1) & imageWidth) == 0
		        && imageWidth == bufferCount * textureWidth) {
			hasEvenBlockSizes = true;
		}
		else {
			hasEvenBlockSizes = false;
		}

		imageSize = new Rect(0, 0, texProvider.getImageWidth(), texProvider.getImageHeight());

		// The world has to exist before the eye position, look-at radius and wall are set on it
		// below.
		world = createWorld(texProvider);

		// Arc length the field of view covers at this radius, scaled by the image's
		// height-to-width ratio so the wall keeps the image's aspect; radius 1.5, 120° and a
		// 3000×600 image give π·600/3000 ≈ 0.63.
		height = (float) ((float) (texProvider.getImageHeight()) * (2 * radius * Math.PI)
		        * (PANORAMA_IMAGE_FOV / 360.0f) / (float) texProvider.getImageWidth());

		world.eyePosition = new Point3D(0.0f, 0.0f, 0.0f);
		world.lookAtRadius = radius;
		// In wallpaper mode the wall is built here, before setIntroInfo can run, so context is
		// still null and the image size stands in for the screen size.
		if (wallpaperMode) refreshWall(resources);
		isOnRendered = (bufferCount<4)?false:true;

	}

	/**
	 * Instantiates a new panorama data.
	 * 
	 * @param resources
	 *            the resources
	 * @param imageInfo
	 *            the image to show
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public PanoramaData(Resources resources, ImageInfo imageInfo) throws IOException {
		// Uses 50 segments and 1024-pixel textures.
		this(50, TEXTURE_SIZE, resources, imageInfo);

	}
	public void setIntroInfo(Context context, Resources resources)
	{
		this.context = context;
		this.resources = resources;
	}
	public void setFlatMode(boolean flatMode)
	{
		this.flatMode = flatMode;
	}
	public boolean isFlatMode()
	{
		return flatMode;
	}
	/**
	 * Needs setIntroInfo first: the stored context is cast to Activity to read the display size.
	 */
	public void introWall(int curIndex)
	{
		createWall(curIndex,true,this.context,this.resources);
	}
	/**
	 * Rebuilds the wall with intro index 0, using the context stored by setIntroInfo.
	 */
	public void refreshWall(Resources resources)
	{
		createWall(0,false,context,resources);
	}
	private void createWall(int curIndex,boolean introMode,Context context,Resources resources)
	{
		// Both branches pass segmentsMod as the column count; only the intro index differs.
		if(introMode)
			createIntroWall(world, context, curIndex,PANORAMA_IMAGE_FOV, segmentsMod, radius, height);
		else
			createIntroWall(world, context, 0,PANORAMA_IMAGE_FOV, segmentsMod, radius, height);
	}
	@Override
	public String toString() {
		return "PanoramaData [imageSize=[" + imageSize.width() + ","
		        + imageSize.height() + "]" + ", segmentWidth=" + segmentWidth
		        + ", segments=" + segments + ", segmentsPerTexture="
		        + segmentsPerTexture + ", textureWidth=" + textureWidth
		        + ", usableWidth=" + usableWidth
		        + ", bufferCount=" + bufferCount
		        + ", fractalSegmentWidth=" + fractalSegmentWidth
		        + ", hasEvenBlockSizes=" + hasEvenBlockSizes
		        + "]";
	}

	private OGLWorld createWorld(OGLTextureProvider texProvider) {
		
		OGLWorld world = new OGLWorld(CAMERA_FOV, texProvider);

		return world;
	}

	/**
	 * Replaces the world's shapes with one rectangle per image column and sets the zoom. Points
	 * are spaced by angle θ; in flat mode x is the arc length r·θ at z = −r, otherwise a factor k
	 * = ((curIndex + 25) / 24)² blends the strip toward a circle: k = 0, at curIndex −25, gives
	 * the flat strip, and k = 1, at curIndex −1, puts each point at (r·sinθ, −r·cosθ).
	 */
	private void createIntroWall(OGLWorld world, Context context, int curIndex, float panorama_fov, int segments,
			float radius, float height) {

		int imageHeight = world.textureProvider.getImageHeight();
		int imageWidth = world.textureProvider.getImageWidth();
		int screenHeight;
		int screenWidth;		
		// The height drops UPPER_MENU_HEIGHT pixels; without a context the image size is used,
		// which only changes the zoom ratio.
		if(context!=null)
		{
			DisplayMetrics  dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenHeight = dm.heightPixels-UPPER_MENU_HEIGHT;
			screenWidth = dm.widthPixels;
		}
		else
		{
			screenHeight = imageHeight;
			screenWidth = imageWidth;
		}

		long[] myColors = { 0xff0000ffL, 0x00ff00ffL, 0x0000ffffL, 0xffff00ffL };
		final int pointCount = segments + 1;
		// The last column's share of the angle follows its pixel share of the image; the rest is
		// split evenly over the other columns so the total stays panorama_fov.
		final float angleFragmentSeg=panorama_fov * ((float) (fractalSegmentWidth) / (float) (imageWidth));
		float anglePerSegment = (panorama_fov-angleFragmentSeg) / (segments-1);
		// Starting at −fov/2 centres the wall on the view direction. Example: 120°, 3000 pixels,
		// 47 columns with the last 56 pixels wide: the last column gets 2.24°, each other 2.56°,
		// starting at −60°.
		float angle = -((segments-1) * anglePerSegment+angleFragmentSeg) / 2;
		Point3D[] pointArray = new Point3D[pointCount];
		// Shifted by NUMBER_OF_INTRO + 1; divided by NUMBER_OF_INTRO and squared it is the bend
		// factor, about 1.085 for index 0.
		final int numberOfIntroImages = curIndex+NUMBER_OF_INTRO+1;

		float tanHalfFov =  (float) Math.tan(Math.toRadians(panorama_fov/2.0));
		for (int pointIndex = 0; pointIndex < pointCount; pointIndex++) {

			double angle_radians = (Math.toRadians(angle));
			float tempX;
			float tempZ;
			if(flatMode)
			{
				tempX = (float) (radius * (angle_radians));
				tempZ =  (float) (- radius);
			}
			else
			{
				tempX = (float) (radius * (angle_radians) * (1.0 - (float) (Math.pow(numberOfIntroImages/(double)NUMBER_OF_INTRO,2)) * (1.0 - (Math.sin(angle_radians) / (angle_radians))))); 
				tempZ =  (float) (-radius * (1.0f-((float) (Math.pow(numberOfIntroImages/(double)NUMBER_OF_INTRO,2))) *(float) (1-(Math.cos(angle_radians))))); 
			}
			// Bottom edge; the top is height above it, so the wall is centred vertically on the
			// eye.
			Point3D point = new Point3D(tempX, -height / 2, tempZ);
			pointArray[pointIndex] = point;
			// The step after the second-to-last point is the narrow last column, so the final
			// point lands at +fov/2.
			if(pointIndex==pointCount-2)
				angle += angleFragmentSeg;
			else
				angle += anglePerSegment;

			// Only the first, leftmost point is recorded; its mirror gives the right edge.
			if(pointIndex == 0)
			{
				minPanoramaPoint.x = point.x;	
				minPanoramaPoint.y = point.y;
				minPanoramaPoint.z = point.z;
				maxPanoramaPoint.x = -point.x;
				maxPanoramaPoint.y = point.y;
				maxPanoramaPoint.z = point.z;
			}
							
		}

		// maxX is multiplied by the int screen height before the division, so the ratio stays in
		// float. Example in flat mode at 120° and radius 1.5 on a 1920×1080 screen: 1.5 −
		// 1.571·1051/1920 ≈ 0.64.
		world.setZoomAmount(world.lookAtRadius-maxPanoramaPoint.x*screenHeight/screenWidth);
		// Clearing first makes each build replace the wall instead of adding to it.
		world.clearShape();

		for (int pointIndex = 0; pointIndex < segments; pointIndex++) {

			// Copy of the next point raised by height, so each rectangle spans from the
			// bottom-left to the top-right of its column.
			Point3D otherP = new Point3D(pointArray[pointIndex + 1]);
			otherP.y += height;
			final float leftTextureX;
			final float rightTextureX;
			Rectangle rect = new Rectangle(pointArray[pointIndex], otherP, myColors[pointIndex % myColors.length],
					0);
			// Zero offset, since the corner points are already in world coordinates.
			rect.position.x = 0;
			rect.position.y = 0;
			rect.position.z = 0;
			// Texture indices start at 1; every segmentsPerTexture columns move on to the next
			// texture.
			final int textureIndex = (pointIndex / segmentsPerTexture) + 1;
			rect.textureIndex = textureIndex;
			final int segmentWithinTexture = pointIndex % segmentsPerTexture;
			leftTextureX = segmentWithinTexture * segmentWidth;
			// Only the final column of the last texture is shortened to fractalSegmentWidth.
			// Example: column 46 of the 3000-pixel image sits in texture 3, slot 14, and spans
			// pixels 896 to 952.
			if (textureIndex == bufferCount) {
				if (pointIndex == segments - 1) {
					rightTextureX = leftTextureX + fractalSegmentWidth;
				}
				else {
					rightTextureX = leftTextureX + segmentWidth ;
				}
			}
			else {
				rightTextureX = leftTextureX + segmentWidth ;
			}

			float[] textureCoordinateArray = new float[8];

			// Normalised by 1024 whatever textureWidth was passed to the constructor.
			float leftTextureXF = (leftTextureX / TEXTURE_SIZE_F);
			float rightTextureXF = (rightTextureX) / TEXTURE_SIZE_F;

			// Pairs are (left, 1), (right, 1), (left, 0), (right, 0): v is 1 at the bottom points
			// and 0 at the top ones.
			textureCoordinateArray[0] = leftTextureXF;
			textureCoordinateArray[1] = 1;

			textureCoordinateArray[2] = rightTextureXF;
			textureCoordinateArray[3] = 1;

			textureCoordinateArray[4] = leftTextureXF;
			textureCoordinateArray[5] = 0;

			textureCoordinateArray[6] = rightTextureXF;
			textureCoordinateArray[7] = 0;
			rect.textureIndex = textureIndex;
			rect.setTextureCoordinates(textureCoordinateArray);
			world.addShape(rect);

		}

	}

	/**
	 * Builds a grid of rectangles on a sphere of the given radius instead of a single row:
	 * longitude spans panorama_fov and latitude spans panorama_fov times the image's
	 * height-to-width ratio, both centred on the view direction.
	 */
	private void createSphericalPanoramaWall(OGLWorld world, float panorama_fov, int segments, float radius,
			float height) {

		int[] sizes = new int[2];

		int imageHeight = world.textureProvider.getImageHeight();
		int imageWidth = world.textureProvider.getImageWidth();

		long[] myColors = { 0xff0000ffL, 0x00ff00ffL, 0x0000ffffL, 0xffff00ffL };
		float textureWidth = TEXTURE_SIZE_F;
		float ratio = (float) (imageHeight) / (float) (imageWidth);
		// Truncated row count; 50 columns on a 3000×600 image give 10 rows.
		int ySegments = (int) (segments * ratio);
		final int xPointCount = segments + 1;
		final int yPointCount = ySegments + 1;
		float XanglePerSegment = panorama_fov / segments;
		float YanglePerSegment = panorama_fov * ratio / ySegments;
		float YpixelsPerSegment = textureWidth / ySegments;
		float startingXAngle = -(segments / 2.0f) * XanglePerSegment;
		float startingYAngle = -(ySegments / 2.0f) * YanglePerSegment;
		float x_angle;
		float y_angle = startingYAngle;
		sizes[0] = xPointCount;
		sizes[1] = yPointCount;
		// Indexed [x][y] and sized by point counts, each one more than the matching segment count.
		Point3D[][] pointMatrix = (Point3D[][]) Array.newInstance(Point3D.class, sizes);
		for (int ypoint = 0; ypoint < yPointCount; ypoint++) {
			x_angle = startingXAngle;

			for (int xpoint = 0; xpoint < xPointCount; xpoint++) {
				Point3D p = new Point3D();
				double x_angle_radians = (x_angle / 360.0) * (Math.PI * 2);
				double y_angle_radians = (y_angle / 360.0) * (Math.PI * 2);
				// Latitude sets y and the radius of that ring; longitude places the point on the
				// ring, with longitude 0 on the −z axis.
				p.y = (float) (Math.sin(y_angle_radians) * radius);
				float xz_plane_radius = (float) (Math.cos(y_angle_radians) * radius);
				p.x = (float) (Math.sin(x_angle_radians) * xz_plane_radius);
				p.z = -(float) (Math.cos(x_angle_radians) * xz_plane_radius);

				pointMatrix[xpoint][ypoint] = p;
				x_angle += XanglePerSegment;
			}
			y_angle += YanglePerSegment;
		}

		for (int ypoint = 0; ypoint < ySegments; ypoint++) {
			for (int xpoint = 0; xpoint < segments; xpoint++) {
				Rectangle rect = new Rectangle(pointMatrix[xpoint][ypoint], pointMatrix[xpoint + 1][ypoint],
				        pointMatrix[xpoint][ypoint + 1], pointMatrix[xpoint + 1][ypoint + 1],
				        myColors[(xpoint + ypoint) % myColors.length], 0);
				rect.position.x = 0;
				rect.position.y = 0;
				rect.position.z = 0;
				// Columns map to textures as in createIntroWall, but every column here is a full
				// segmentWidth.
				int textureIndex = (xpoint / segmentsPerTexture) + 1;
				int segmentWithinTexture = xpoint % segmentsPerTexture;
				float leftTextureX = segmentWidth * segmentWithinTexture;
				float rightTextureX = leftTextureX + segmentWidth;

				leftTextureX = (leftTextureX / textureWidth);
				rightTextureX = (rightTextureX) / textureWidth;
				// Rows spread over the full texture height, and v is then flipped so row 0 starts
				// at v = 1.
				float bottomTextureY = (ypoint * YpixelsPerSegment / textureWidth);
				float topTextureY = ((ypoint + 1) * YpixelsPerSegment / textureWidth);
				// texture y axis is flipped
				bottomTextureY = 1.0f - bottomTextureY;
				topTextureY = 1.0f - topTextureY;

				rect.textureIndex = textureIndex;
				float[] textureCoordinateArray = new float[8];
				textureCoordinateArray[0] = 0.0f + leftTextureX;
				textureCoordinateArray[1] = bottomTextureY;

				textureCoordinateArray[2] = 0.0f + rightTextureX;
				textureCoordinateArray[3] = bottomTextureY;

				textureCoordinateArray[4] = 0.0f + leftTextureX;
				textureCoordinateArray[5] = topTextureY;

				textureCoordinateArray[6] = 0.0f + rightTextureX;
				textureCoordinateArray[7] = topTextureY;
				
				rect.setTextureCoordinates(textureCoordinateArray);

				world.addShape(rect);
			}
		}

	}
}
