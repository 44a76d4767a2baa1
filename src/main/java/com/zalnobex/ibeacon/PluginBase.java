/*
 * Gives plugins reflective access to Unity's player class, so they can find the current Activity
 * and call UnitySendMessage without compiling against Unity. The constructor resolves the class,
 * its static currentActivity field and its static send method once. Later calls use whichever
 * lookups succeeded and fall back to the _activity field, or to a toast and a log.
 */
package com.zalnobex.ibeacon;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PluginBase {

    public Activity _activity;

    private Class<?> _unityPlayerClass;
    private Field _unityPlayerActivityField;
    private Method _unitySendMessageMethod;

    public PluginBase() {
        try {
            // A failed lookup leaves that member and every later one null, which the methods below
            // treat as Unity being absent.
            _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
            _unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            Log.i(TAG, "could not find currentActiviy field: " + e.getMessage());
        } catch (Exception e) {
            Log.i(TAG, "unknow exception occured locating getActivity(): " + e.getMessage());
        }
    }
    protected static final String TAG = "UNITY_BEACON";

    protected Activity getActivity() {
        if (_unityPlayerActivityField != null) {
            try {
                // The field is static, so the argument to get is ignored; a null result is
                // returned as is rather than falling back to _activity.
                Activity current = (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
                if (current == null){
                    Log.e(TAG, "Unity Activity does not exist");
                }
                return current;
            } catch (Exception e) {
                Log.i(TAG, "error getting current Activity: " + e.getMessage());
            }
        }
        return _activity;
    }

    protected void UnitySendMessage(String message, String param) {
        if(param == null) param = "";

        if(_unitySendMessageMethod != null) {
            try {
                // The method is static, so the target is null; messages always go to the
                // GameObject named IBeaconReceiver.
                _unitySendMessageMethod.invoke(null, "IBeaconReceiver", message, param);
            } catch (IllegalArgumentException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            } catch (InvocationTargetException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            }
        } else {
            // Without Unity the message is shown as a toast and logged instead.
            Toast.makeText(getActivity(),"UnitySendMessage:\n"+message+"\n"+param, Toast.LENGTH_SHORT).show();
            Log.i(TAG, "UnitySendMessage: IBeaconReceiver, " + message + ", " + param);
        }
    }

    protected void runSafelyOnUiThread(Runnable runnable) {
        runSafelyOnUiThread(runnable, "");
    }

    protected void runSafelyOnUiThread(Runnable runnable, String msg) {
        // Runs the task on the current activity's UI thread, immediately when already there.
        getActivity().runOnUiThread(runnable);
    }
}
