/*
 * Bridge object exposed to the page's JavaScript that plays sounds, toggles sound and music, and
 * forwards saving, sharing, picking and exit requests to the FollowMe activity it holds. Two flags
 * gate audio: releSonido controls the click players and releMusica the looping background track,
 * whose player is released and recreated on each playMusic call. Picker requests are started on
 * the activity with codes 1 (gallery) and 2 (camera), so their outcome arrives in
 * FollowMe.onActivityResult rather than here.
 */
package com.elneria.jcipaintkidslite;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

public class FollowMeManipulador {
    
	MediaPlayer mpButton = new MediaPlayer();
	MediaPlayer mpButton2 = new MediaPlayer();
		
	public boolean releSonido=true;
	public boolean releMusica=true;	
	MediaPlayer mpEscala = new MediaPlayer();
	/**
	 * Index of the current background track, advanced before each change and wrapped from 3 back
	 * to 0.
	 */
	int releMidi=0;
	public Uri imageUri;

	/** Constructor de la Clase */
	public FollowMeManipulador(FollowMe aplicacion) {
    	this.aplicacion = aplicacion;
		// These create() calls replace the players made by the field initializers; the click sound
		// plays at full volume, the decision sound at 70%.
		mpButton = MediaPlayer.create(aplicacion.getBaseContext(),R.raw.item1);
		mpButton2 = MediaPlayer.create(aplicacion.getBaseContext(),R.raw.decision);
		mpButton2.setVolume(0.7f, 0.7f);
	}

	public void setSonido(){
		
		releSonido=!releSonido; 
		MessageBox((releSonido)?"Sound ON":"Sound OFF");
	}
	
	public void setMusica(){
		
		releMusica=!releMusica;
		if(releMusica) {playMusic();
		} else{ stopMusic(); }
		MessageBox((releMusica)?"Music ON":"Music OFF");
		
	}
	
    public void MessageBox(String mensaje){
    	Toast.makeText(this.aplicacion.getBaseContext(),mensaje,Toast.LENGTH_SHORT).show();
    }
	
	public void exit(){
		AlertDialog alert = aplicacion.builder.create();
		alert.show();
	}
		
	public void playMusic(){
		if (releMusica){
			// Starting at 0, the first call moves to 1 and plays song2, the next plays theme2, the
			// third wraps to 0 and plays scene4, so each call switches track.
			releMidi++; if(releMidi>2) releMidi=0;
			// The old player is released before a new one is created; exceptions in these steps
			// are swallowed, so a failure leaves the music silent rather than stopping the app.
			try{mpEscala.release(); } catch(Exception e){};
			try{mpEscala.prepareAsync();} catch(Exception e){};
			try{
				switch(releMidi){
				case 0: mpEscala = MediaPlayer.create(aplicacion.getBaseContext(),R.raw.scene4); break;
				case 1: mpEscala = MediaPlayer.create(aplicacion.getBaseContext(),R.raw.song2); break;
				case 2: mpEscala = MediaPlayer.create(aplicacion.getBaseContext(),R.raw.theme2); break;
				}
				mpEscala.setLooping(true);
			} catch(Exception e){};
			try { mpEscala.start();} catch(Exception e){}	
		}
	}
	
	public void playButton(){
		if (releSonido){
			try{
				// A click arriving while the sound plays restarts it from the beginning instead of
				// overlapping a second copy.
				if(mpButton.isPlaying()) mpButton.seekTo(0);
				else {
					mpButton.start();
				}
			}catch (Exception e){}
		}
	}

	public void playButton2(){
		if (releSonido){ 
			try{
				if(mpButton2.isPlaying()) mpButton2.seekTo(0);
				else{
					mpButton2.start();
				}
			}catch (Exception e){}
		}
	}

		
	public void stopMusic(){
		try{mpEscala.stop(); mpEscala.release();} catch(Exception e){}
	}	

	public void  saveImageData(String resolucion){
		this.aplicacion.saveImageData(resolucion); 
	}	
    
	public void shareImageData(String resolucion){
    	String archivo=this.aplicacion.saveTempData(resolucion);
    	// saveTempData signals failure with the string "error" rather than null.
    	if(archivo.equalsIgnoreCase("error")){
    		MessageBox("Unable to share the picture");
    	}else{
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+ archivo));
			// Started without a request code, so no result for this share reaches
			// onActivityResult.
			aplicacion.startActivity(Intent.createChooser(share, "Share Image"));
    	}
	}
    
	public void shareLikeIt(){
		this.aplicacion.shareLikeIt();
	}
    

    public void getGalleryImage(){
    	Intent intent = new Intent("android.intent.action.MEDIA_SEARCH");
    	intent.setType("image/*");
    	    // setAction replaces the action given in the constructor, so the chooser offers
    	    // GET_CONTENT handlers for any image type.
    	    intent.setAction(Intent.ACTION_GET_CONTENT);
    	    aplicacion.startActivityForResult(Intent.createChooser(intent,  "Select Picture"), 1);
    }

    public void takeCameraImage(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String FILENAME = "jcipaint.jpg";
      	
       	File path = Environment.getExternalStorageDirectory();
       	File file = new File(path, FILENAME);
       	Uri outputFileUri = Uri.fromFile(file);
       	// Stored on the activity because onActivityResult needs this URI when request 2 returns;
       	// EXTRA_OUTPUT makes the camera write to this file.
       	aplicacion.nombreArchivoTemp=outputFileUri.toString();
       	intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
       	aplicacion.startActivityForResult(intent, 2);
    }

	public void liberaRecursos(){
		try{
			aplicacion.finish();
		} catch(Exception e){}
	}

	private FollowMe aplicacion;

}
