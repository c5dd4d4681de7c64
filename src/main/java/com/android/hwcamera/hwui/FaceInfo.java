/*
 * Mutable record for one detected face: id, bounding rect, confidence, smile and blink scores,
 * optional eye and mouth points, focus status and a creation time. initFace resets every field
 * except focus status, and clone copies another record's fields in place.
 */
package com.android.hwcamera.hwui;

import android.graphics.Point;
import android.graphics.Rect;

public class FaceInfo
{
	/**
	 * Starts at 1 and isn't reset by initFace, so it survives reuse.
	 */
	private int mFocusStatus = 1;
	
	private long mTimeStamp = 0;
	public int id = -1;
	public Rect rect;
	public int score; 
	public int smileScore;
	public int blinkScore;
	public Point leftEye = null;
	public Point rightEye = null;
	public Point mouth = null;
	
	public FaceInfo() {
		initFace();
	}
	
	/**
	 * Resets to id -1, an empty rect and null landmarks, and stamps the current time.
	 */
	public void initFace() {
		id = -1;
		score = 0;
		smileScore = 0;
		blinkScore = 0;
		rect = new Rect();
		rect.setEmpty();
		leftEye = null;
		rightEye = null;
		mouth = null;
		mTimeStamp = System.currentTimeMillis();
	}
	
	/**
	 * Copies the rect's values into this record's rect, so rect must not be null, but shares the
	 * Point objects by reference.
	 */
	public void clone(FaceInfo face) {
		id = face.id;
		rect.set(face.rect);
		score = face.score;
		smileScore = face.smileScore;
		blinkScore = face.blinkScore;
		mTimeStamp = face.mTimeStamp;
		leftEye = face.leftEye;
		rightEye = face.rightEye;
		mouth = face.mouth;
	}
	
	public int getFaceId() {
		return id;
	}
	
	public void setFaceId(int id) {
		this.id = id;
	}
	
	public int getSmilePercent() {
		return smileScore;
	}
	
	public void setSmilePercent(int percent) {
		smileScore = percent;
	}
	
	public int getBlinkPercent() {
		return blinkScore;
	}
	
	public void setBlinkPercent(int percent) {
		blinkScore = percent;
	}
	
	public void setFocusStatus(int status) {
		mFocusStatus = status;
	}
	
	public int getFocusStatus() {
		return mFocusStatus;
	}
	
	public long getTimeStamp()
	{
		return mTimeStamp;
	}
	
	/**
	 * Stores the caller's Rect itself, so later changes to it, including ones made by clone, show
	 * on both sides.
	 */
	public void setFaceRect(Rect rect) {
		this.rect = rect;
	}
	
	/**
	 * An empty rect gives 0; a 40 by 30 rect gives 1200.
	 */
	public int getFaceArea() {
		return (rect.width() * rect.height());
	}
}
