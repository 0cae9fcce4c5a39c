/*
 * Sample host that opens the camera from one button, passing do-nothing upload, cancel and close
 * callbacks and a null bundle to CameraSDK.startCamera.
 */
package com.lanveria.ddzcamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {
	public IUploadBitmap mIUploadBitmap = new IUploadBitmap() {
		
		@Override
		public void uploadBitmap(Bitmap mBitmap, Bundle bundle) {
		}
	};
	
	public ICancelUpload mICancelUpload=new ICancelUpload() {
		
		@Override
		public void cancelUpload() {
		}
	};
	
	public ICloseCameraListener mICloseCamera=new ICloseCameraListener() {
		
		@Override
		public void closeCamera() {
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanveria_iddz_camera_main);
		findViewById(R.id.open_camera).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Repeated taps are ignored by startCamera's isClicked guard until closeCamera
				// runs or the storage check fails.
				CameraSDK.getInstance().startCamera(MainActivity.this, mIUploadBitmap, mICancelUpload, mICloseCamera, null);
			}
		});
	}

}
