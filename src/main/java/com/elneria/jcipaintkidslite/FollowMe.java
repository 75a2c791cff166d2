/*
 * Hosts a full-screen, portrait WebView that runs the painting app from bundled HTML and passes
 * native work back and forth with the page's JavaScript. Page scripts reach a FollowMeManipulador
 * helper registered as androidInterface, which calls back into this activity to snapshot the
 * WebView to JPEG, launch pickers and choosers, and show the exit dialog built here. Results of
 * those launches arrive in onActivityResult, which reports to the page by loading javascript: URLs
 * that call page functions.
 */
package com.elneria.jcipaintkidslite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class FollowMe extends Activity {
    WebView webview;
    FollowMeManipulador androidInterface;
    MediaPlayer mp=new MediaPlayer();
    AlertDialog.Builder builder;
    
    /**
     * Holds the camera output URI string; the helper's takeCameraImage writes it before launching
     * the camera with request code 2, and onActivityResult hands it to the page when that request
     * returns.
     */
    public String nombreArchivoTemp="";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {   
    	// Built up front so the helper's exit() can show it at any time; Yes stops the music,
    	// blanks the page, clears the WebView cache including disk files, and closes the activity.
    	builder = new AlertDialog.Builder(this);
    	builder.setMessage("Are you sure you want to exit?")
    	       .setCancelable(false)
    	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   androidInterface.stopMusic();
    	        	   webview.loadUrl("");
    	        	   webview.clearCache(true);
    	        	   finish();
    	           }
    	       })
    	  .setNegativeButton("No", new DialogInterface.OnClickListener() {
    	         public void onClick(DialogInterface dialog, int id) {
    	              dialog.cancel();
    	         }
    	   });
    	
    	super.onCreate(savedInstanceState); 
    	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	// Must come before setContentView, since window features are fixed once content is set.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	this.setContentView(R.layout.main);
    	
        webview = findViewById(R.id.webview);     
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        webview.setBackgroundColor(Color.BLACK);
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);

        // Crear una interfaz de JS-Java
    	androidInterface=new FollowMeManipulador(this); 
        // Page scripts call the helper's methods through the global name androidInterface;
        // registering before loadUrl makes it available to the first page loaded.
        webview.addJavascriptInterface(androidInterface,"androidInterface");
        try{
        	webview.loadUrl("file:///android_asset/loading.htm");
        } catch(Exception e){
        	Toast.makeText(this, e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }
    
    public void saveImageData(String resolucion){
    	String state = Environment.getExternalStorageState();

    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		// The timestamp in the name makes each save a new file in the storage root instead of
    		// overwriting earlier ones.
    		String FILENAME = "jcipaint_"+System.currentTimeMillis()+".jpg";
    		Picture picture = webview.capturePicture();
    		// The bitmap is 50 pixels shorter than the captured picture, so drawing into it cuts
    		// off the bottom 50 rows; the resolucion argument is not used.
    		Bitmap b = Bitmap.createBitmap( picture.getWidth(), picture.getHeight()-50, Bitmap.Config.ARGB_8888);
    		Canvas c = new Canvas( b );

    			picture.draw( c );
    		    FileOutputStream fos;
   				try {  
					File path = Environment.getExternalStorageDirectory();
					File file = new File(path, FILENAME);
					fos = new FileOutputStream(file);
    		    	b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
    		       	fos.close();
        			Toast.makeText(this, "Data saved in "+path.toString(),Toast.LENGTH_LONG).show();
   				} catch (Exception e) {
   					Toast.makeText(this, e.getMessage(),Toast.LENGTH_LONG).show();
				}
    	}
    }
    
 @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 3, the like-it chooser, is handled whatever the result; codes 1 and 2 only
    	// on RESULT_OK. For example a cancelled gallery pick (code 1) falls to the else branch and
    	// tells the page to show screen 1.
    	if(resultCode == RESULT_OK || requestCode>=3){
    		switch(requestCode) {
            case 1:
            	Uri selectedImageUri = data.getData();
            	String urladdress = "file://" + getPath(selectedImageUri);
            	// escape the path so it stays inside the JS string literal
            	urladdress = urladdress.replace("\\", "\\\\").replace("'", "\\'");
            	webview.loadUrl("javascript:setUrlCapturaCamara('" + urladdress + "')");
            	break;
            case 2:
            	// The camera wrote its photo to the URI stored in nombreArchivoTemp, so that
            	// string goes to the page directly.
            	webview.loadUrl("javascript:setUrlCapturaCamara('" +nombreArchivoTemp+ "')");
            	break;
    		case 3:
    			this.androidInterface.MessageBox("Thanks for sharing ;)");
    			break;
            }
    	} else{
    		webview.loadUrl("javascript:setPantalla(1)");
    	}
    }
    
    public String saveTempData(String resolucion){
    	// Returns the written file path, or the literal "error" when storage is not mounted or
    	// writing throws; shareImageData checks for that word.
    	String retorno="error";
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		// The fixed name means each call overwrites the previous temporary image, and it is
    		// the same file the camera capture writes to.
    		String FILENAME = "jcipaint.jpg";
    		Picture picture = webview.capturePicture();
    		Bitmap b = Bitmap.createBitmap( picture.getWidth(), picture.getHeight()-50, Bitmap.Config.ARGB_8888);
    		Canvas c = new Canvas( b );
    		picture.draw( c );
    		FileOutputStream fos;
    		try {  
					File path = Environment.getExternalStorageDirectory();
					File file = new File(path, FILENAME);
					fos = new FileOutputStream(file);
    		    	b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
    		       	fos.close();
        			retorno=file.getPath();
    		} catch (Exception e) {}
    	}
    	return retorno;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
       	// Only the first key event is forwarded, so holding the key does not resend it; the page's
       	// buttonBack() decides what back does.
       	webview.loadUrl("javascript:buttonBack()");
        return false;
        }
        return false;
    }
        
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
    
    public void shareLikeIt(){
    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
    	sendIntent.setType("text/plain");
    	String msg = "JCi Picture Paint for Android ... \r\n I like it!!  \r\nhttp://share.example/app";
    	sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
    	// Request code 3 makes onActivityResult show the thanks message when the chooser returns,
    	// whatever the result.
    	startActivityForResult(Intent.createChooser(sendIntent, "I Like It"),3);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.LikeIt:
        	// Menu items go through the same helper methods the page calls, so the toggles and the
        	// exit dialog behave the same from either side.
        	androidInterface.shareLikeIt();
            return true;
        case R.id.Music:
        	androidInterface.setMusica();
            return true;
        case R.id.FX:
        	androidInterface.setSonido();
            return true;
        case R.id.Quit:
        	androidInterface.exit();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        // Queries only the DATA column, which holds the file path, and reads it from the first
        // row; returns null when the query yields no cursor.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if(cursor!=null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        return null;
    }
}
