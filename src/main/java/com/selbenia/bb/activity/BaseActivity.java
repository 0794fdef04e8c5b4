/*
 * Base for the app's screens. It removes the window title, reports each resume and pause to
 * MobclickAgent analytics, and offers a toast helper and one reusable, cancelable spinner dialog
 * that subclasses open before slow work and close when it ends.
 */
package com.selbenia.bb.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {
	private ProgressDialog progressDialog;
	 protected void onCreate(Bundle savedInstanceState){
		 super.onCreate(savedInstanceState);
		 // Runs inside super.onCreate, before subclasses call setContentView, which
		 // requestWindowFeature requires.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
	 }
	 protected void onResume() {
	        super.onResume();
	        MobclickAgent.onResume(this);
	 }
	 protected void onPause() {
		    super.onPause();
		    MobclickAgent.onPause(this);
	 }
	 public void showToast(String msg,Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	 }
	 public void showProgressDialog(Thread thread, String msg){
		// A null message skips the dialog. A non-null thread is started either way, after any
		// dialog is shown.
		if(msg != null){
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
			}
			progressDialog.setTitle("");
			progressDialog.setMessage(msg);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
		if(thread != null){
			thread.start();
		}	
	 }
	 public void closeProgressDialog(){
		// Does nothing if the dialog was never created.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	 }
}
