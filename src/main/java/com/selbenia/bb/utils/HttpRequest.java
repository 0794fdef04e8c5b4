/*
 * Wraps one Volley RequestQueue and sends the app's network requests asynchronously, with results
 * delivered to listener callbacks. Most public methods first check App's network state and, when
 * offline, report a VolleyError to the listener instead of queuing. getKey posts a fresh RSA
 * public modulus and decrypts the reply with that call's key pair. The post overloads build
 * ObjectRequest with a user id and key bytes, either passed in or taken from App, plus a status
 * listener; two of them log out on a "402" status.
 */
package com.selbenia.bb.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.common.collect.ImmutableMap;
import com.selbenia.bb.App;
import com.selbenia.bb.listener.HttpStatusListener;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
	
	private String tag="HttpRequest";
	
    private RequestQueue queue;
    
    private App app;
	    
    public HttpRequest(Context context){
	    // Each HttpRequest instance owns its own queue.
	    queue = Volley.newRequestQueue(context);
	    app=App.getApp();
    }
    
    /**
     * The listener is passed to StringRequest as both the success and the error listener, so
     * ObjectListener serves both Volley listener roles.
     */
    public void getKey(String url,final ObjectListener listener){    	
    	if(!isConnectedOrConnecting()){
    		listener.onErrorResponse(new VolleyError("Network is unreachable"));    		
    	}else{
    		// A new RSA pair is made on each call; both BigIntegers are sent or kept as lowercase
    		// hex via toString(16).
    		Map<String,BigInteger> keys=RSAUtils.generateKey();
    		final String publicKey=keys.get("publicModulus").toString(16);
    		final String privateKey=keys.get("privateExponent").toString(16);
    		StringRequest request=new StringRequest(Request.Method.POST,url,listener,listener){
    			@Override
    			protected Map<String,String> getParams() throws AuthFailureError{
    				Map<String,String> params=new HashMap<String,String>();
    				// The form body carries one field, "text", holding JSON of the form
    				// {"key":"<hex modulus>"}.
    				String text=GsonUtils.toJson(ImmutableMap.of("key",publicKey));
    				params.put("text",text);    				
    				return params;
    			}
    			@Override
    			protected Response<String> parseNetworkResponse(NetworkResponse response){
    				Response<String> volleyResponse=null;
    				String status=response.headers.get("X-Status");
    				// Only a response header X-Status of exactly "1" yields a success response;
    				// any other value, or a missing header, is only logged.
    				if(!"1".equals(status)){
    					Log.d(tag,"X-Status is "+status);
    				}else{
    					String jsonString;
    					try{
        					// Uses the charset from Content-Type and falls back to the platform
        					// default if that name is unsupported.
        					jsonString=new String(response.data,HttpHeaderParser.parseCharset(response.headers));
        				}catch(UnsupportedEncodingException e){
        					jsonString=new String(response.data);
        				}
    					// Decrypts with the key pair created in this same call, so a reply can
    					// only be read by the request that sent that modulus.
    					jsonString=RSAUtils.decrypt(jsonString,publicKey,privateKey);
    					volleyResponse=Response.success(jsonString,HttpHeaderParser.parseCacheHeaders(response));
    				}   				    				
    				return volleyResponse;
    			}
    		};
    		queue.add(request);
    	} 
    }   

    public void post(String url,String userid,String keystore,Map params,ObjectListener<?> listener){
    	if(!isConnectedOrConnecting()){
    		listener.onErrorResponse(new VolleyError("Network is unreachable"));    		
    	}else{
    		// The hex keystore becomes the raw key bytes that ObjectRequest receives together with
    		// userid.
    		byte[] keys=ArrayUtils.hexToByte(keystore);
            ObjectRequest request=new ObjectRequest(url,params,userid,keys,listener,new HttpStatusListener(){
        		@Override
        		public void onResponse(String response){
        			// A "402" status string ends the session through app.logout().
        			if("402".equals(response)){
        				app.logout();
        			}
        		}
        	});
        	queue.add(request);
    	}    	
    }
    
    public void post(String url,Map params,ObjectListener<?> listener){
    	if(!isConnectedOrConnecting()){
    		listener.onErrorResponse(new VolleyError("Network is unreachable"));    		
    	}else{
        	// Takes the user id and key bytes stored in App instead of caller-supplied ones.
        	ObjectRequest request=new ObjectRequest(url,params,app.getXid(),app.getKeys(),listener,new HttpStatusListener(){
        		@Override
        		public void onResponse(String response){
        			if("402".equals(response)){
        				app.logout();
        			}
        		}
        	});
        	queue.add(request);
    	}    	
    }
    
    public void upload(String url,Map params,ObjectListener<?> listener){
    	if(!isConnectedOrConnecting()){
    		listener.onErrorResponse(new VolleyError("Network is unreachable"));    		
    	}else{
    		RequestFuture<String> future=RequestFuture.newFuture();
    		// A StringRequest built without a method argument is sent as GET.
    		StringRequest stringRequest=new StringRequest(url,future,future);
    		queue.add(stringRequest);   		
    	}
    }
    
    public void post(String url,Map params,ObjectListener<?> listener,boolean isCheckingNetwork){
    	// With isCheckingNetwork false, the request is queued even when offline and no toast
    	// appears; the status listener below ignores every status.
    	if(isCheckingNetwork&&!isConnectedOrConnecting()){
    		listener.onErrorResponse(new VolleyError("Network is unreachable"));    		
    	}else{
    		ObjectRequest request=new ObjectRequest(url,params,app.getXid(),app.getKeys(),listener,new HttpStatusListener(){
        		@Override
        		public void onResponse(String response){
        			
        		}
        	});
        	queue.add(request);
    	}    	
    }
    
    public void post(String url,Map params,ObjectListener<?> l,HttpStatusListener sl){
    	// Checks App directly, so unlike isConnectedOrConnecting it shows no toast when offline.
    	if(app.isNetWorkAvailable()){
    		ObjectRequest request=new ObjectRequest(url,params,app.getXid(),app.getKeys(),l,sl);
    		queue.add(request);
    	}else{
    		l.onErrorResponse(new VolleyError("Network is unreachable"));
    	}      	
    }
    
    /**
     * Besides returning false when offline, shows a long, centered "无法连接网络" toast as a side
     * effect.
     */
    private boolean isConnectedOrConnecting(){
    	boolean isConnectedOrConnecting=false;
    	if(!app.isNetWorkAvailable()){
    		Toast toast =Toast.makeText(app.getApplicationContext(),"无法连接网络", Toast.LENGTH_LONG);
    		toast.setGravity(Gravity.CENTER, 0, 0);
    		toast.show();
    	}else{
    		isConnectedOrConnecting=true;
    	}
    	return isConnectedOrConnecting;
    }
    
    public void loadImage(String url,ObjectListener<Bitmap> listener){
    	System.out.println("从网络获取图片："+url);
    	// No network check is made here; maxWidth and maxHeight of 0 ask Volley for no
    	// downscaling, and the listener again serves as both success and error listener.
    	ImageRequest imageRequest=new ImageRequest(url,listener,0,0,null,null,listener);
    	queue.add(imageRequest);
    } 

}
