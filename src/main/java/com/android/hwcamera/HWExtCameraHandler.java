/*
 * Turns face-detection frames delivered as handler messages into a face list, a chosen focus face
 * and a smile score, and forwards panorama and capture-progress messages to a Listener. Each face
 * frame arrives as a Bundle array. It is parsed into mFacesList, findFocusFace picks the face to
 * focus, and the listener is then told to focus, score smiles and draw. Fields persist across
 * frames, so focus follows a face id from one frame to the next. A frame with no faces, or one
 * where the listener cannot focus, resets that state and hides the drawn faces. A change of the
 * largest face reaches the focus choice only through a delayed MSG_FACE_BIGGEST_DATA message
 * posted back to this handler.
 */
package com.android.hwcamera;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.hwcamera.hwui.FaceInfo;
import com.android.hwcamera.hwui.FaceView;

public class HWExtCameraHandler extends Handler {
    /**
     * Message codes read from Message.what. Only the face, tracker, direction, JPEG-begin,
     * intermediate-capture and biggest-face codes have a case in handleMessage;
     * clearPanoramaMessage removes the five panorama codes.
     */
    private static final int MSG_FACES_DETECTED_DATA = 257;
    private static final int MSG_PANORAMA_TRACKER = 258;
    private static final int MSG_PANORAMA_DIRECTION = 259;
    private static final int MSG_PANORAMA_CAPTURE_DONE = 260;
    private static final int MSG_PANORAMA_DONE = 261;
    private static final int MSG_PANORAMA_INTERMEDIATE_CAPTURE = 262;
    private static final int MSG_F2A_JPEG_PROCESS_BEGIN = 263;
    private static final int MSG_FACE_BIGGEST_DATA = 264;

    private static final int NO_FACE_DETECTED = 0;
    /**
     * Upper bound on faces kept per frame. Both the count in handleMessage and the loop in
     * parseFaceData stop at 20, which matches the mFacesList length.
     */
    private static final int MAX_FACES = 20;
    /**
     * Delay in milliseconds before a newly largest face is posted back as MSG_FACE_BIGGEST_DATA.
     * If a different face becomes largest in the meantime, its message replaces the pending one.
     */
    private static final long FACE_BIGGEST_DATA_DELAY = 1000L;

    private Listener mListener;

    /**
     * Number of valid leading entries of mFacesList. Every loop over faces stops here rather than
     * at the array length, because the slots past it are null after initFaceList.
     */
    private int mFaceCount = NO_FACE_DETECTED;
    /**
     * True when any face of the last parsed frame had a blinkScore above 70. It is reset to false
     * before each parse.
     */
    private boolean mBlinkState = false;
    /**
     * Face chosen for focusing in the latest frame, pointing at an entry of mFacesList. The list
     * gets new FaceInfo objects each frame, so this reference is replaced rather than updated.
     */
    private FaceInfo mFocusFaceInfo = null;
    /**
     * Face the user touched, filled through clone in isPointOnFace. Only its id is compared
     * against later frames; an id of -1 means no face is traced.
     */
    private FaceInfo mTraceFaceInfo = new FaceInfo();
    private FaceInfo mPreviousFocusFaceInfo = new FaceInfo();
    /**
     * Face delivered by the delayed MSG_FACE_BIGGEST_DATA message. Its id is the one searched for
     * when no traced face is found.
     */
    private FaceInfo mCurrentBiggestFaceInfo = null;
    /**
     * Last face posted by sendBiggestFace, kept so the same face id is not posted again on every
     * frame.
     */
    private FaceInfo mSendedBiggestFaceInfo = null;

    private FaceInfo[] mFacesList = new FaceInfo[MAX_FACES];
    /**
     * Highest smileScore among the faces of the last parsed frame. It serves as the smile score
     * when no face is traced.
     */
    private int mBiggestSmileScore = 0;
    /**
     * Set once faces have been displayed, so hideFace is called once when faces disappear, not on
     * every empty frame.
     */
    private boolean mIsNeedToHideFace = false;

    /**
     * Callbacks into the camera UI. handleMessage invokes them on the thread running this
     * handler's Looper; the public doFaceFocus calls doFaceFocus from the caller's thread.
     */
    static public interface Listener {
        public void displayFace(FaceInfo[] facesList);

        public void hideFace();

        public boolean canDoFocus();

        /**
         * Receives the previous focus face and the newly chosen one. The second can be null when
         * no face has an area above 0.
         */
        public void doFaceFocus(FaceInfo preffi, FaceInfo faceInfo);

        public void smileCapture(int smileScore);

        public void panoramaTracker(Message msg);

        public void panoramaDirection(Message msg);

        public void showProgress();

        public void panormaIntermediateCaptureStart();
    }

    public HWExtCameraHandler(Listener listener) {
        mListener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        // Face frames are handled in full here. The tracker, direction, JPEG-begin and
        // intermediate-capture codes only forward to the listener, and MSG_FACE_BIGGEST_DATA only
        // stores the face posted by sendBiggestFace.
        switch (msg.what) {
            case MSG_FACES_DETECTED_DATA:
                // The sender must put a Bundle array in obj, one bundle per face, using the keys
                // read in parseFaceData.
                Bundle[] faceEntryList = (Bundle[]) msg.obj;

                mFaceCount = faceEntryList.length;
                // Faces are processed only when the listener allows focusing. Otherwise the frame
                // takes the same path as an empty one and all tracking state is reset.
                if (mFaceCount != NO_FACE_DETECTED && mListener.canDoFocus()) {
                    // Example: 25 bundles give mFaceCount 20, and parseFaceData also stops after
                    // 20 faces, so the count matches the filled slots.
                    if (mFaceCount > MAX_FACES)
                        mFaceCount = MAX_FACES;
                    mBlinkState = false;

                    // The list is emptied before parsing so that no face from a longer previous
                    // frame lingers past the new count.
                    initFaceList();
                    parseFaceData(faceEntryList);

                    // findFocusFace must run after parsing, because it searches mFacesList for the
                    // traced and remembered face ids.
                    findFocusFace();
                    mListener.doFaceFocus(mPreviousFocusFaceInfo, mFocusFaceInfo);

                    int smileScore = 0;
                    // A traced face means the user touched a face, so the focus face's own smile
                    // score drives smile capture. Otherwise the highest smile in the frame is
                    // used; for example, smiles of 40 and 85 with no traced face give 85.
                    if (mTraceFaceInfo != null && mTraceFaceInfo.getFaceId() != -1) {
                        smileScore = mFocusFaceInfo.getSmilePercent();
                    } else {
                        smileScore = mBiggestSmileScore;
                    }
                    mListener.smileCapture(smileScore);
                    // Marks faces as shown, so the next empty frame hides them.
                    mIsNeedToHideFace = true;
                    mListener.displayFace(mFacesList);
                } else {
                    // Each face object kept across frames is reset through initFace, so no tracked
                    // id from earlier frames is left in place when faces return.
                    clearPreviousFocusFaceInfo();
                    clearCurrentBiggestFace();
                    clearSendedBiggestFace();
                    if (mIsNeedToHideFace) {
                        mIsNeedToHideFace = false;
                        mListener.hideFace();
                    }
                    resetFaceCount();
                    // With no faces processed, the listener receives a smile score of 0.
                    mListener.smileCapture(NO_FACE_DETECTED);
                    clearTraceFace();
                }
                break;
            case MSG_PANORAMA_TRACKER:
                mListener.panoramaTracker(msg);
                break;
            case MSG_PANORAMA_DIRECTION:
                mListener.panoramaDirection(msg);
                break;
            case MSG_F2A_JPEG_PROCESS_BEGIN:
                mListener.showProgress();
                break;
            case MSG_PANORAMA_INTERMEDIATE_CAPTURE:
                mListener.panormaIntermediateCaptureStart();
                break;
            case MSG_FACE_BIGGEST_DATA:
                // The face is only stored here. The next face frame searches for its id in
                // isCurrentBiggestFocusFaceExist.
                mCurrentBiggestFaceInfo = (FaceInfo) msg.obj;
                break;
        }
    }

    /**
     * Each clear method leaves a null field as it is. Otherwise it resets the existing object with
     * initFace, so the field keeps the same instance.
     */
    private void clearCurrentBiggestFace() {
        if (mCurrentBiggestFaceInfo != null) {
            mCurrentBiggestFaceInfo.initFace();
        }
    }

    private void clearSendedBiggestFace() {
        if (mSendedBiggestFaceInfo != null) {
            mSendedBiggestFaceInfo.initFace();
        }
    }

    private void clearTraceFace() {
        if (mTraceFaceInfo != null) {
            mTraceFaceInfo.initFace();
        }
    }

    /**
     * Reports the blink state of the last frame that was parsed. Empty frames leave it unchanged.
     */
    public boolean getBlinkState() {
        return mBlinkState;
    }

    /**
     * Removes pending face detection messages.
     */
    public void removeMessage() {
        // Only face frames are dropped; panorama messages are removed separately by
        // clearPanoramaMessage.
        removeMessages(MSG_FACES_DETECTED_DATA);
    }

    /**
     * Set the focused faceInfo's focus state to focused
     */
    public synchronized void setFocusState() {
        // Synchronized on this, the same monitor that guards the focus-face writes in
        // isTraceFocusFaceExist and isCurrentBiggestFocusFaceExist.
        if (mFocusFaceInfo != null) {
            mFocusFaceInfo.setFocusStatus(3);
        }
    }

    public void resetFaceCount() {
        // A count of zero makes isPointOnFace and the face searches see an empty list until the
        // next frame is parsed.
        mFaceCount = 0;
    }

    /**
     * Maps each valid face through faceView.transformFaceCoordinateICS and tests the touch point
     * against the result. The first face that contains the point becomes both the traced face and
     * the focus face, so later frames keep following its id.
     */
    public boolean isPointOnFace(FaceView faceView, int touch_x, int touch_y) {
        boolean isPointOnFace = false;
        RectF rectF = null;
        for (int faceIndex = 0; faceIndex < mFaceCount; faceIndex++) {
            rectF = faceView.transformFaceCoordinateICS(mFacesList[faceIndex]);
            if (rectF.contains(touch_x, touch_y)) {
                // The traced face is filled through clone, while the focus face is the list entry
                // itself. mFacesList is rebuilt every frame, and isTraceFocusFaceExist matches
                // only the id.
                mTraceFaceInfo.clone(mFacesList[faceIndex]);
                mFocusFaceInfo = mFacesList[faceIndex];
                isPointOnFace = true;
                break;
            }
        }
        return isPointOnFace;
    }

    public void doFaceFocus() {
        // Lets the caller refocus right away, for example after isPointOnFace has changed the
        // focus face, without waiting for a new frame.
        mListener.doFaceFocus(mPreviousFocusFaceInfo, mFocusFaceInfo);
    }

    public void clearFocusState() {
        if (mFocusFaceInfo != null) {
            mFocusFaceInfo.setFocusStatus(1);
        }
    }

    /**
     * Picks the focus face: the traced face if it is still present, otherwise the current biggest
     * face if it is still present, otherwise the biggest face in the list.
     */
    private void findFocusFace() {
        if (isTraceFocusFaceExist()) {
            return;
        }
        if (isCurrentBiggestFocusFaceExist()) {
            return;
        } else {
            // This can set null when every face has an area of 0 or less, because findBiggestFace
            // only accepts areas above 0.
            mFocusFaceInfo = findBiggestFace();
        }
    }

    /**
     * look through the current faces for the traced face
     * 
     * @return the trace face is found
     */
    private boolean isTraceFocusFaceExist() {
        boolean isExist = false;
        // A traced id of -1 skips the search, and the method returns false.
        if (null != mTraceFaceInfo && mTraceFaceInfo.getFaceId() != -1) {
            int traceFocusFaceId = mTraceFaceInfo.getFaceId();
            for (int faceIndex = 0; faceIndex < mFaceCount; faceIndex++) {
                FaceInfo currentFaceInfo = mFacesList[faceIndex];
                if (currentFaceInfo.getFaceId() == traceFocusFaceId) {
                    synchronized (this) {
                        mFocusFaceInfo = currentFaceInfo;
                        isExist = true;
                    }
                    break;
                }
            }
            // When the traced face has left the frame, its record is reset with initFace before
            // the fallback choices run.
            if (!isExist) {
                clearTraceFace();
            }
        }
        return isExist;
    }

    /**
     * use to find biggest face in the captured face list
     * 
     * @return the biggest face
     */
    private FaceInfo findBiggestFace() {
        FaceInfo biggestFace = null;
        // Starts at 0 and uses a strict comparison, so the first face wins a tie and a list whose
        // areas are all 0 or less yields null. Example: areas 900, 1600 and 1600 pick the second
        // face.
        int biggestFaceArea = 0;
        for (int faceIndex = 0; faceIndex < mFaceCount; faceIndex++) {
            FaceInfo currentFaceInfo = mFacesList[faceIndex];
            int faceArea = currentFaceInfo.getFaceArea();
            if (faceArea > biggestFaceArea) {
                biggestFaceArea = faceArea;
                biggestFace = currentFaceInfo;
            }
        }
        return biggestFace;
    }

    /**
     * look through the current faces for the current biggest (or previously focused) face
     * 
     * @return the face is found
     */
    private boolean isCurrentBiggestFocusFaceExist() {
        boolean isExist = false;
        // The id comes from the delivered biggest face, or else from the previous focus face. An
        // id of -1 skips the search.
        int currentBiggestFaceId = getCurrentBiggestFaceId();
        if (currentBiggestFaceId != -1) {
            for (int faceIndex = 0; faceIndex < mFaceCount; faceIndex++) {
                FaceInfo currentFaceInfo = mFacesList[faceIndex];
                if (currentFaceInfo.getFaceId() == currentBiggestFaceId) {
                    synchronized (this) {
                        mFocusFaceInfo = currentFaceInfo;
                        isExist = true;
                    }
                    // A possible new largest face is posted only while the remembered face is
                    // still present, so any switch away from it waits FACE_BIGGEST_DATA_DELAY.
                    sendBiggestFace();
                    break;
                }
            }
            // A remembered face that has left the frame is reset, so findFocusFace falls back to
            // findBiggestFace for this frame.
            if (!isExist) {
                clearCurrentBiggestFace();
            }
        }
        return isExist;
    }

    private void sendBiggestFace() {
        FaceInfo biggestFaceInfo = findBiggestFace();
        // A post requires a largest face whose id differs from the focus face and from the last
        // posted face. Example: focus id 2, largest id 5 and nothing posted, so face 5 is posted
        // and lands in mCurrentBiggestFaceInfo after 1000 ms. If a frame before then has id 7
        // largest, the pending message is removed and 7 is posted instead.
        if (biggestFaceInfo != null && isSendBiggestFace(biggestFaceInfo)) {
            if (hasMessages(MSG_FACE_BIGGEST_DATA)) {
                removeMessages(MSG_FACE_BIGGEST_DATA);
            }
            mSendedBiggestFaceInfo = biggestFaceInfo;

            Message msgFaceBiggest = Message.obtain();
            msgFaceBiggest.what = MSG_FACE_BIGGEST_DATA;
            msgFaceBiggest.obj = biggestFaceInfo;
            sendMessageDelayed(msgFaceBiggest, FACE_BIGGEST_DATA_DELAY);
        }
    }

    private boolean isSendBiggestFace(FaceInfo biggestFaceInfo) {
        // Compares ids only, so a new FaceInfo object for the same face in a later frame counts as
        // already sent.
        return (mFocusFaceInfo.getFaceId() != biggestFaceInfo.getFaceId())
                && (mSendedBiggestFaceInfo == null || mSendedBiggestFaceInfo.getFaceId() != biggestFaceInfo.getFaceId());
    }

    /**
     * Order of precedence: first a delivered biggest face with an id other than -1, then the
     * previous focus face's id, which may itself be -1.
     */
    private int getCurrentBiggestFaceId() {
        int currentFaceId = -1;
        if (mCurrentBiggestFaceInfo != null && mCurrentBiggestFaceInfo.getFaceId() != -1) {
            currentFaceId = mCurrentBiggestFaceInfo.getFaceId();
        } else if (mPreviousFocusFaceInfo != null) {
            currentFaceId = mPreviousFocusFaceInfo.getFaceId();
        }
        return currentFaceId;
    }

    private void initFaceList() {
        // Clears all 20 slots, not just the first mFaceCount, because the count has already been
        // overwritten for the new frame.
        for (int initIndex = 0; initIndex < mFacesList.length; ++initIndex) {
            if (mFacesList[initIndex] != null) {
                mFacesList[initIndex] = null;
            }
        }
    }

    /**
     * convert the face data bundles to faceinfo
     */
    private void parseFaceData(Bundle[] faceObj) {
        // Each bundle supplies id, blinkScore, smileScore and rect. Bundle.getInt returns 0 for a
        // missing key.
        int index = 0;
        mBiggestSmileScore = 0;
        for (Bundle faceEntry : faceObj) {
            if (index >= MAX_FACES) {
                break;
            }
            FaceInfo faceInfo = new FaceInfo();
            faceInfo.setFaceId(faceEntry.getInt("id"));
            faceInfo.setBlinkPercent(faceEntry.getInt("blinkScore"));
            faceInfo.setSmilePercent(faceEntry.getInt("smileScore"));
            faceInfo.setFaceRect((Rect) faceEntry.getParcelable("rect"));

            // Any single face with a blinkScore over 70 sets the frame's blink state, and nothing
            // in the loop clears it again.
            if (faceEntry.getInt("blinkScore") > 70) {
                mBlinkState = true;
            }
            int smileS = faceInfo.getSmilePercent();
            if (smileS > mBiggestSmileScore) {
                mBiggestSmileScore = smileS;
            }
            // Slots fill in bundle order, so index always equals the number of faces parsed so
            // far.
            mFacesList[index] = faceInfo;
            index += 1;
        }
    }

    private void clearPreviousFocusFaceInfo() {
        if (mPreviousFocusFaceInfo != null) {
            mPreviousFocusFaceInfo.initFace();
        }
    }

    public void clearPanoramaMessage() {
        // Drops pending messages for all five panorama codes, leaving face and JPEG-begin messages
        // queued.
        removeMessages(MSG_PANORAMA_TRACKER);
        removeMessages(MSG_PANORAMA_DIRECTION);
        removeMessages(MSG_PANORAMA_CAPTURE_DONE);
        removeMessages(MSG_PANORAMA_DONE);
        removeMessages(MSG_PANORAMA_INTERMEDIATE_CAPTURE);
    }
}
