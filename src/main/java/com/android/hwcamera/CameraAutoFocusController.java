/*
 * Watches a motion sensor to decide when the device has come to rest, so that a focus can be
 * triggered. A focus state cycles from not started to focusing to finished; entering not started
 * resets the sensor's movement tracking. In preview mode, the first sample sets a baseline. After
 * that, every still sample is reported to the listener while the state is not started, and
 * movement returns the state to not started while it is focusing or finished. AFSensor subclasses
 * hold the movement test and are chosen by a small factory.
 */
package com.android.hwcamera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.List;

public class CameraAutoFocusController implements SensorEventListener {
    private String TAG = "CameraAutoFocusController";
    
    public interface OnCameraAutoFocusControllerListener {
        public void onAutoFocus();
    }
    
    // NOT_START: haven't start a focusing,or focusing finished
    private static final int AF_CONTROLLER_NOT_START = 0;
    private static final int AF_CONTROLLER_FOCUSING = 1;
    private static final int AF_CONTROLLER_FINISHED = 2;
    
    /**
     * mAfMode is a bit set in which bit 0 marks take-picture mode and bit 4 marks touch mode, so 0
     * means preview mode. With both bits set (17), neither isAfAutoPreviewMode nor
     * isAfAutoTakePicMode is true.
     */
    private static final int AF_AUTO_PREVIEW_MODE = 0;
    private static final int AF_AUTO_TAKEPICTURE_MODE = 1;
    private static final int AF_TOUCH_MODE = 1 << 4;
    
    private static final String AF_CONTROLLER_SENSOR_TYPE_KEY = "ro.config.camera.sensor.type";
    private static final String AF_CONTROLLER_ENABLE_KEY = "ro.config.camera.afctl.enable";
    private static final String SENSOR_TYPE_ACCELEROMETER = "accelerometer";
    private static final String SENSOR_TYPE_GYROSCOPE = "gyroscope";
    
    /**
     * isEnable goes false for good when no sensor is made or registration fails; isWorking is a
     * switch flipped through setWorking, and isWorking() needs both to be true.
     */
    private boolean isEnable = false;
    private boolean isWorking = false;
    private int mAfMode = AF_AUTO_PREVIEW_MODE;
    private int mAfState = AF_CONTROLLER_NOT_START;
    private SensorManager mSensorManager = null;
    private OnCameraAutoFocusControllerListener mListener = null;
    private AFSensorFactory mFactory = new AFSensorFactory();
    private AFSensor mSensor = null;
    
    public CameraAutoFocusController(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(
                Context.SENSOR_SERVICE);
        initialize();
    }
    
    private void initialize() {
        isEnable = true;
        isWorking = true;

        // The type is fixed to the accelerometer, so the factory's null result is not reached from
        // this path.
        String sensorType = SENSOR_TYPE_ACCELEROMETER;

        mSensor = mFactory.createAFSensor(sensorType);
        if (null == mSensor) {
            Log.d(TAG, "factory createAFSensor is null.");
            isEnable = false;
        }
    }
    
    public void resume() {
        if (isEnable && mSensor != null) {
            Log.i(TAG, "resume!");
            // Entering not started also resets the sensor, so the first still sample after resume
            // can trigger a focus at once.
            setAFState(AF_CONTROLLER_NOT_START);
            // When registration fails the controller disables itself, and no later resume or
            // startGSensorDetection will try to register again.
            if (!mSensorManager.registerListener(this, mSensor.getSensor(),
                    SensorManager.SENSOR_DELAY_NORMAL)) {
                Log.i(TAG, "Sensor register failed, sensor name is "
                            + mSensor.getSensorName());
                isEnable = false;
            }
        }
    }

    /**
     * Registers the sensor listener with the focus state set to finished.
     */
    public void startGSensorDetection() {
        if (isEnable && mSensor != null) {
            // Unlike resume, this starts in the finished state, so no focus is requested until the
            // sensor reports movement and the state returns to not started.
            setAFState(AF_CONTROLLER_FINISHED);
            if (!mSensorManager.registerListener(this, mSensor.getSensor(),
                    SensorManager.SENSOR_DELAY_NORMAL)) {
                Log.i(TAG, "Sensor register failed, sensor name is "
                        + mSensor.getSensorName());
                isEnable = false;
            }
        }
    }
    
    public void pause() {
        if (isEnable && mSensor != null) {
            Log.i(TAG, "pause!");
            // Unregisters this listener from all sensors; the focus state and the sensor baseline
            // are kept for the next registration.
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // if the features do not open.
        if (!isWorking() || !this.isAfAutoPreviewMode()) {
            return;
        }
        
        // add for preview auto focus.
        if (!mSensor.isInitialize()) {
            mSensor.initialize(event);
        } else {
            if (mAfState == AF_CONTROLLER_NOT_START) {
                // The listener is called on every still sample while the state stays not started,
                // so it must change the state (for example with setAfFocuingState) to stop
                // repeated calls.
                if (!mSensor.isMoving(event.values) && mListener != null) {
                    mListener.onAutoFocus();
                }
            } else {
                // Movement during or after a focus returns the state to not started, which resets
                // the sensor so the next still sample can focus again.
                if (mSensor.isMoving(event.values)) {
                    setAFState(AF_CONTROLLER_NOT_START);
                }
            }
        }
        
    }
    
    public void setListener(OnCameraAutoFocusControllerListener listener) {
        mListener = listener;
    }
    
    public boolean isWorking() {
        return isEnable && isWorking;
    }
    
    public void setWorking(boolean isWorking) {
        if (this.isWorking != isWorking) {
            this.isWorking = isWorking;
        }
    }
    
    public boolean isEnable() {
        return isEnable;
    }
    
    /**
     * Writes only on a real change, so setting the current state again does not reset the sensor.
     */
    private void setAFState(int state) {
        if (mAfState != state) {
            mAfState = state;
            if (mAfState == AF_CONTROLLER_NOT_START) {
                if (mSensor != null) {
                    mSensor.reset();
                }
            }
        }
    }
    
    /**
     * Each of these three transitions is guarded by one source state, giving the cycle not
     * started, focusing, finished; a call in any other state does nothing.
     */
    public void setAfFinishState() {
        if (mAfState == AF_CONTROLLER_FOCUSING) {
            setAFState(AF_CONTROLLER_FINISHED);
        }
    }
    
    public void setAfNotStartState() {
        if (mAfState == AF_CONTROLLER_FINISHED) {
            setAFState(AF_CONTROLLER_NOT_START);
        }
    }
    
    public void setAfFocuingState() {
        if (mAfState == AF_CONTROLLER_NOT_START) {
            setAFState(AF_CONTROLLER_FOCUSING);
        }
    }
    
    public boolean isAfAutoPreviewMode() {
        return mAfMode == AF_AUTO_PREVIEW_MODE;
    }
    
    public boolean isAfAutoTakePicMode() {
        return mAfMode == AF_AUTO_TAKEPICTURE_MODE;
    }
    
    public void setAFPreviewMode() {
        mAfMode &= ~AF_AUTO_TAKEPICTURE_MODE;
    }
    
    public void setAFTakePicMode() {
        mAfMode |= AF_AUTO_TAKEPICTURE_MODE;
    }
    
    public void setAfAUTOMode() {
        mAfMode &= ~ AF_TOUCH_MODE;
    }
    
    public void setAfTOUCHMode() {
        mAfMode |= AF_TOUCH_MODE;
        // Clearing the initialized flag makes the first sample after returning to auto mode take a
        // fresh baseline; mSensor must be non-null here.
        mSensor.setInitialize(false);
    }
    
    public class GyroscopeAFSensor extends AFSensor {
        private static final float STABLE_THRESHOLD = 0.5f;
        private static final float MOVE_THRESHOLD = 0.8f;
        
        public GyroscopeAFSensor() {
            List<Sensor> mSensorList = mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
            Log.i(TAG, "Sensor.TYPE_GYROSCOPE list num = " + mSensorList.size());
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            mSensorName = SENSOR_TYPE_GYROSCOPE;
        }

        @Override
        public boolean isMoving(float[] values) {
            return mMovingState;
        }

        @Override
        public void reset() {
            // do nothing
        }

        @Override
        public void initialize(SensorEvent event) {
            // do nothing
        }
    }

    public class AccelerometerAFSensor extends AFSensor {
        /**
         * Both thresholds are per-axis differences in accelerometer units (m/s²). A change of more
         * than 1.2 from the stored baseline starts movement, and three samples in a row, each
         * within 0.4 of the one before, end it.
         */
        private static final float STABLE_THRESHOLD = 0.4f;
        private static final float MOVE_THRESHOLD = 1.2f;

        private float[] mPrevgSensorStatus = { 0f, 0f, 0f };
        private int nStableTimes = 0;

        public AccelerometerAFSensor() {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorName = SENSOR_TYPE_ACCELEROMETER;
        }

        @Override
        public boolean isMoving(float[] values) {
            boolean bMoving = true;
            // While the device is still, the baseline is not updated, so slow drift builds up
            // against the last resting position. Any axis that moves more than MOVE_THRESHOLD from
            // the baseline stores the new values and switches to moving; bMoving is false exactly
            // when such a jump was found.
            if (!mMovingState) {
                for (int i = 0; i < mPrevgSensorStatus.length; i++) {
                    if (Math.abs(values[i] - mPrevgSensorStatus[i]) > MOVE_THRESHOLD) {
                        bMoving = false;
                        break;
                    }
                }
                if (!bMoving) {
                    for (int i = 0; i < mPrevgSensorStatus.length; i++) {
                        mPrevgSensorStatus[i] = values[i];
                    }
                    mMovingState = !mMovingState;
                }
            } else {
                bMoving = true;
                // While the device is moving, the baseline follows every sample. Example: changes
                // of 0.1, 0.2 and 0.1 on three samples in a row raise the count to 1, 2 and then
                // 3, and the third call returns false. A 0.5 change on any axis in between resets
                // the count to 0.
                for (int i = 0; i < mPrevgSensorStatus.length; i++) {
                    if (Math.abs(values[i] - mPrevgSensorStatus[i]) > STABLE_THRESHOLD) {
                        bMoving = false;
                    }
                    mPrevgSensorStatus[i] = values[i];
                }
                if (bMoving) {
                    if (++nStableTimes < 3) {
                        return mMovingState;
                    }
                } else {
                    nStableTimes = 0;
                    return mMovingState;
                }
                nStableTimes = 0;
                mMovingState = !mMovingState;
            }

            return mMovingState;
        }

        @Override
        public void initialize(SensorEvent event) {
            reset();
            for (int i = 0; i < event.values.length; i++) {
                mPrevgSensorStatus[i] = event.values[i];
            }
            mInitialize = true;
        }

        @Override
        public void reset() {
            mMovingState = false;
            nStableTimes = 0;
        }
    }

    public abstract class AFSensor {
        protected Sensor mSensor = null;
        protected String mSensorName = "";

        protected boolean mMovingState = false;
        protected boolean mInitialize = false;

        public abstract boolean isMoving(float[] values);

        public abstract void initialize(SensorEvent event);

        public abstract void reset();

        public Sensor getSensor() {
            return mSensor;
        }

        public String getSensorName() {
            return mSensorName;
        }

        public boolean isInitialize() {
            return mInitialize;
        }

        public void setInitialize(boolean initialize) {
            mInitialize = initialize;
        }
    }
    
    public class AFSensorFactory {
        /**
         * Returns null for any type other than the two known names; type must be non-null, because
         * equals is called on it.
         */
        public AFSensor createAFSensor(String type) {
            AFSensor sensor = null;
            
            if (type.equals(SENSOR_TYPE_ACCELEROMETER)) {
                sensor = new AccelerometerAFSensor();
            } else if (type.equals(SENSOR_TYPE_GYROSCOPE)) {
                sensor = new GyroscopeAFSensor();
            }
            
            return sensor;
        }
    }
}
