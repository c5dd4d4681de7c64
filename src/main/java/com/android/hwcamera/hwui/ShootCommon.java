/*
 * Decides which other capture settings may be enabled for a given camera shoot-mode string, and
 * reads the stored shoot mode, scene mode and color effect from ComboPreferences. Most checks are
 * independent lookups on a mode name such as "hdr" or "panorama". isWhiteBalanceEnable combines
 * the stored color effect with the stored scene mode. The scene-mode default starts as "auto" and
 * becomes "off" once setScenemodeDefaultValue finds that value in the preference list, so that
 * call should come before getScenemodeValue or isWhiteBalanceEnable when the list offers "off".
 */
package com.android.hwcamera.hwui;

import android.content.Context;
import android.content.res.Resources;

import com.android.hwcamera.ComboPreferences;
import com.android.hwcamera.ListPreference;
import com.android.hwcamera.PreferenceGroup;
import com.android.hwcamera.R;

public class ShootCommon {
    private Resources mResources;
    public ComboPreferences mComboPreferences;
    private String mScenceDefaultValue = "auto";
    /**
     * Positions in the two-element array returned by getEffectDistortionEnableByShoot.
     */
    public static final int COLOR_EFFECT_INDEX = 0;
    public static final int DISTORTION_INDEX = 1;
    
    public ShootCommon(ComboPreferences preference, Context context){
        mComboPreferences = preference;
        mResources = context.getResources();
    }
    
    /**
     * Color effect and distortion are enabled together only for "single" and "zsl"; every other
     * mode, including an unknown one, gets {false, false}. A null value throws
     * NullPointerException because equals is called on it.
     */
    public boolean[] getEffectDistortionEnableByShoot(String value){
        boolean[] result = {false, false};
        if(value.equals("single")){
            result[COLOR_EFFECT_INDEX] = true;
            result[DISTORTION_INDEX] = true;
        }
        
        if(value.equals("zsl")){
            result[COLOR_EFFECT_INDEX] = true;
            result[DISTORTION_INDEX] = true;
        }

        return result;
    }
    
    /**
     * Face detection starts enabled and is turned off only for group, smile, beauty and panorama;
     * a null mode throws because equals is called on it.
     */
    public boolean faceDectectionEnableByShoot(String shootvalue){
        boolean faceIsEnable = true;
        if(shootvalue.equals("group"))
            faceIsEnable = false;
        if(shootvalue.equals("smile"))
            faceIsEnable = false;
        if(shootvalue.equals("beauty"))
            faceIsEnable = false;
        if(shootvalue.equals("panorama"))
            faceIsEnable = false;

        return faceIsEnable;
    }
    
    
    /**
     * Flash stays enabled for any mode outside the else-if chain: "single" returns true, while
     * "burst" returns false.
     */
    public boolean getFlashEnableByShootmode(String shootmodeValue) {
        boolean flashEnable = true;
        if(shootmodeValue.equals("action"))
            flashEnable = false;
        else if(shootmodeValue.equals("burst"))
            flashEnable = false;
        else if(shootmodeValue.equals("hdr"))
            flashEnable = false;
        else if(shootmodeValue.equals("panorama"))
            flashEnable = false;
        else if(shootmodeValue.equals("group"))
            flashEnable = false;
        else if(shootmodeValue.equals("lowlight"))
            flashEnable = false;
        
        return flashEnable;
    }
    
    /**
     * The literal is the receiver of equals, so a null mode is accepted and returns true.
     */
    public static boolean getScenceEnableByShootMode(String shootmodeValue) {
        boolean scenceEnable = true;
        
        if ("hdr".equals(shootmodeValue)) {
            scenceEnable = false;
        }
        if ("panorama".equals(shootmodeValue)) {
            scenceEnable = false;
        }
        if ("lowlight".equals(shootmodeValue)) {
            scenceEnable = false;
        } 

        return scenceEnable;
    }
    
    /**
     * Null-tolerant in the same way: a null mode leaves autofocus enabled.
     */
    public boolean getAutoFocusEnable(String shootmodeValue) {
        boolean autoFocusEnable = true;
        
        if ("group".equals(shootmodeValue)) {
            autoFocusEnable = false;
        }
        if ("smile".equals(shootmodeValue)) {
            autoFocusEnable = false;
        }
        if ("beauty".equals(shootmodeValue)) {
            autoFocusEnable = false;
        }

        return autoFocusEnable;
    }

    /**
     * Maps a mode name to its numeric code, for example "zsl" to 8 and "lowlight" to 9. A name
     * that matches nothing falls through to 0, the same code as "single". A null value throws.
     */
    public int transformVauletoInt(String value){
        int i = 0;
        if(value.equals("single"))
            i = 0;
        else if(value.equals("hdr"))
            i= 4;
        else if(value.equals("smile"))
            i= 5;
        else if(value.equals("beauty"))
            i= 6;
        else if(value.equals("burst"))
            i = 3;
        else if(value.equals("panorama"))
            i= 1;
        else if(value.equals("action"))
            i = 7;
        else if(value.equals("group"))
            i = 2;
        else if(value.equals("zsl"))
            i = 8;
        else if(value.equals("lowlight"))
            i = 9;

    
        return i;
    }
    
    /**
     * Falls back to the default string in resources when no shoot mode has been stored.
     */
    public String getShootmodeValue(){
        String value = mComboPreferences.getString(
                "pref_camera_shootmode_key",
                mResources.getString(R.string.pref_camera_shootmode_default));
        return value;
    }
    
    public String getScenemodeValue(){
        // The fallback is the mutable field, so the result for an unset preference depends on
        // whether setScenemodeDefaultValue has already switched it to "off".
        String value = mComboPreferences.getString(
                "pref_camera_scenemode_key", mScenceDefaultValue);
        return value;
    }
    
    /**
     * Switches the default to "off" only when the scene-mode list exists and contains that value;
     * otherwise the current default is kept. The change lasts for all later calls on this
     * instance, and nothing here sets it back to "auto".
     */
    public String setScenemodeDefaultValue(PreferenceGroup preferenceGroup){
        ListPreference list = preferenceGroup.findPreference("pref_camera_scenemode_key");
        if (list != null) {
            if (list.findIndexOfValue("off") != -1) {
                mScenceDefaultValue = "off";
            }
        }
        return mScenceDefaultValue;
    }
    
    public String getColoreffectValue(){
        String colorvalue = mComboPreferences.getString(
                "pref_camera_coloreffect_key",
                mResources.getString(R.string.pref_camera_coloreffect_default));
        return colorvalue;
    }
    
    /**
     * White balance is disabled when effectEnable is true and the stored color effect is anything
     * but "none", or whenever the stored scene mode differs from the current default. For example,
     * effectEnable false with scene "auto" and default "auto" returns true, whatever the color
     * effect is.
     */
    public boolean isWhiteBalanceEnable(boolean effectEnable) {

        boolean whiteBalanceEnable = true;
        String colorvalue = getColoreffectValue();
        String scenceValue = getScenemodeValue();
        if (effectEnable) {
            if (!colorvalue.equals("none")) {
                whiteBalanceEnable = false;
            }
        }
        if (!scenceValue.equals(mScenceDefaultValue)) {
            whiteBalanceEnable = false;
        }

        return whiteBalanceEnable;
    }
}
