/*
 * Unity activity that stores the data URI from the launching intent and from each later intent. It
 * hands game code either the whole URI or one of its query parameters as a string, and returns the
 * literal text "null" when either is absent.
 */
package com.ralvanix.linkbridge;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

public class DeepLinkBridge extends UnityPlayerNativeActivity {

    public String _action;
    public Uri _data;

    @Override    
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        _data = getIntent().getData();
     } 

    @Override
    public void onNewIntent(Intent intent){ 
	Log.d("DeepLink", "DeepLinkBridge::onNewIntent");
        super.onNewIntent(intent);
    	_data = intent.getData();
	}

    public void CleanURL(){
        _data = null;
    }

    public String ReturnURL(){
		Log.d("RETURN_URL","CALLED");
        if (_data != null){
            Log.d("URL_VALUE",_data.toString());
		return _data.toString();
        }
        else{
		return "null";
	}
    }
    
    /**
     * For a URI ending in ?id=42, key "id" gives "42" and any other key gives "null".
     */
    public String ReturnValue(String key){
        if (_data != null){
		Log.d("VALUES",String.valueOf(_data.getQueryParameter(key)));
		if (_data.getQueryParameter(key) != null){
            		return _data.getQueryParameter(key);
		}
		else{
		        return "null";	
		}
	}
        else{
            return "null";
        }
    }

}
