/*
 * Watches one motion sensor and calls every registered listener when two consecutive readings
 * differ by more than MOVE_THRESHOLD on any axis. Adding a listener registers this object with the
 * SensorManager if it is not already registered. Removing the last listener unregisters it, and
 * pause unregisters it and clears all listeners. Each event goes through the single CalculateMove
 * instance, whose previous-reading state is shared by all listeners.
 */
package com.android.hwcamera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class CameraMovedController  implements SensorEventListener{
	private String TAG = "CameraMovedController";
	private static final String SENSOR_TYPE_ACCELEROMETER = "accelerometer";
	private static final String SENSOR_TYPE_GYROSCOPE = "gyroscope";
	private static final String SENSOR_TYPE_LINE_ACCELEROMETER = "line_accelerometer";
	private SensorManager mSensorManager = null;
	private Sensor mSensor ;
	private boolean isRegisted = false;

	/**
	 * Public, static and non-final, so one value is shared by every instance and read on each
	 * comparison.
	 */
	public static float  MOVE_THRESHOLD = 1.0f;
	private CalculateMove calculateMove = new CalculateMove();
	private Set<OnCameraMovedListener> onCameraMovedListeners = new HashSet<OnCameraMovedListener>();

	public CameraMovedController(Context context) {
		this(context, SENSOR_TYPE_ACCELEROMETER);
	}

	/**
	 * If the type string is unknown, or the device has no default sensor of that type, this falls
	 * back to the accelerometer.
	 */
	public CameraMovedController(Context context, String type) {
		mSensorManager = (SensorManager) (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensor = createSensor(type);
		if (mSensor == null) {
			mSensor = createSensor(SENSOR_TYPE_ACCELEROMETER);
		}
	}

	/**
	 * Only the three type constants map to platform sensor types; any other string returns null.
	 */
	public Sensor createSensor(String type) {
		Sensor sensor = null;
		if (type.equals(SENSOR_TYPE_ACCELEROMETER)) {
			sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		} else if (type.equals(SENSOR_TYPE_GYROSCOPE)) {
			sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		} else if (type.equals(SENSOR_TYPE_LINE_ACCELEROMETER)) {
			sensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		}
		return sensor;
	}

	/**
	 * The set check ignores duplicates. Registration is attempted only while not registered, so a
	 * failed registration is tried again when the next new listener is added.
	 */
	public void addOnCameraMovedListener(OnCameraMovedListener cameraMovedListener) {
		if (!onCameraMovedListeners.contains(cameraMovedListener)) {
			onCameraMovedListeners.add(cameraMovedListener);
			if (!isRegisted) {
				boolean ret = mSensorManager.registerListener(this, mSensor,
						SensorManager.SENSOR_DELAY_NORMAL);
				if (!ret) {// if sensor register failed, report failed!
					Log.i(TAG, "Sensor register failed, sensor is " + mSensor);
					isRegisted = false;
				} else {
					isRegisted = true;
				}
			}
		}
	}

	/**
	 * The unregister step runs whenever the set ends up empty, even if the given listener was
	 * never added.
	 */
	public void removeOnCameraMovedListener(OnCameraMovedListener cameraMovedListener) {
		if (onCameraMovedListeners.contains(cameraMovedListener)) {
			Log.i(TAG,"removeOnCameraMovedListener :"+ cameraMovedListener.getClass());
			onCameraMovedListeners.remove(cameraMovedListener);
		}
		if (onCameraMovedListeners.size() == 0) {
			Log.i(TAG, "listener sizes is 0  unregisterListener!");
			mSensorManager.unregisterListener(this);
			isRegisted = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(onCameraMovedListeners.size() != 0){
			// Comparison only runs while someone is listening, so the stored baseline stays frozen
			// while the set is empty.
			if (calculateMove.isMoving(event.values)) {
				// A listener that throws is logged and skipped, so the rest are still notified.
				for (OnCameraMovedListener listener : onCameraMovedListeners) {
					if (listener != null)
						try {
							listener.onCameraMoved();
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
			}
		}
	}

	class SensorValue {
		public float x;
		public float y;
		public float z;

		public void init(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		public SensorValue() {
			this(0, 0, 0);
		}

		public SensorValue(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		@Override
		public String toString() {
			return "x:" + x + " y:" + y + " z:" + z;
		}
	}

	public class CalculateMove {
		private boolean isMoveReady = true;
		private SensorValue prevSensorValue = new SensorValue(0, 0, 0);
		private SensorValue currentSensorValue = new SensorValue(0, 0, 0);

		/**
		 * Needs at least three values. With threshold 1.0: (0,0,9.8) sets the baseline.
		 * (0,0.5,9.8) is no move, and it becomes the new baseline. (0,1.7,9.8) differs by 1.2 on
		 * y, so it returns true. The next reading then only resets the baseline, so two
		 * consecutive events never both report a move.
		 */
		public boolean isMoving(float[] values) {
			if (isMoveReady) {
				prevSensorValue.init(values[0], values[1], values[2]);
				isMoveReady = false;
			} else {
				currentSensorValue.init(values[0], values[1], values[2]);
				boolean change = calculateMove(prevSensorValue, currentSensorValue);
				if (change) {
					isMoveReady = true;
					return true;
				} else {
					// Because the baseline follows every quiet reading, slow drift under the
					// threshold per event never adds up to a move.
					prevSensorValue.init(currentSensorValue.x,
							currentSensorValue.y, currentSensorValue.z);
				}
			}
			return false;
		}

		private boolean calculateMove(SensorValue sensorValue1,
				SensorValue sensorValue2) {
			// The comparison is strict, so a difference of exactly MOVE_THRESHOLD is not a move.
			if (Math.abs(sensorValue1.x - sensorValue2.x) > MOVE_THRESHOLD ||
					Math.abs(sensorValue1.y - sensorValue2.y) > MOVE_THRESHOLD ||
					Math.abs(sensorValue1.z - sensorValue2.z) > MOVE_THRESHOLD) {
				return true;
			}
			return false;
		}
	}

	public interface OnCameraMovedListener {
		public void onCameraMoved();
	}
	

	public void pause(){
		if(mSensorManager!=null){
			isRegisted = false;
			onCameraMovedListeners.clear();
			Log.d(TAG, "CameraMovedController unregisted");
			mSensorManager.unregisterListener(this);
		}
	}

}
