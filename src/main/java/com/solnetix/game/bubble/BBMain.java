/*
 * Runs the game's main screen: it loads the layout, font and banner ad, and wires the start, save,
 * continue and help buttons to the BBView and to dialogs. Starting a game goes through
 * startInterstitialGame, which either shows a full-screen ad or opens the new-game dialog
 * directly; when the ad closes, its listener opens that same dialog. A one-minute timer gates the
 * ad, so after each ad closes at least a minute passes before another can be shown. Sounds go
 * through one shared static MediaPlayer.
 */
package com.solnetix.game.bubble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class BBMain extends Activity {

	/**
	 * Static so the static playSound can create a MediaPlayer; from onCreate on it holds this
	 * activity.
	 */
	public static Context mContext					= null;
	public static String  mPackage;

	private BBView mBBView							= null; 
	/**
	 * Full-screen ad shown before a new game; built in initInterstitial and reloaded after each
	 * close.
	 */
	private InterstitialAd adsInterstitial			= null;
	
	/**
	 * Set true by the countdown in initInterstitialPermission when its time runs out, and reset to
	 * false whenever a new countdown starts.
	 */
	private boolean adsPermission 					= false;
	
	// Media suara yang digunakan pada game
	public static MediaPlayer mSoundPlayer = null;
	
	// Font utama yang digunakan pada teks permainan
	public static Typeface mTypeface = null;
	
	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		
		super.onCreate(pSavedInstanceState);
		
		// Inisialisasi tampilan utama
		setContentView(R.layout.bb_layout);
		
		// Inisialisasi variabel global
		BBMain.mContext	= this;
		BBMain.mPackage	= getPackageName();
		
		mTypeface		=Typeface.createFromAsset(getAssets(), "bfa.ttf");
		
		// Inisialisasi iklan baner
		AdView mAdView = (AdView) findViewById(R.id.adView);
		mAdView.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("TEST_DEVICE_ID").build());
		
		mBBView = (BBView) findViewById(R.id.bubblebreaker);
		mBBView.setScoreText((TextView) findViewById(R.id.textScore));
		mBBView.setTotalText((TextView) findViewById(R.id.textTotal));
		mBBView.setMode(BBConstants.READY);

		((TextView) findViewById(R.id.textScore)).setTypeface(mTypeface);
		((TextView) findViewById(R.id.textTotal)).setTypeface(mTypeface);
				
		((TextView) findViewById(R.id.buttonMulai)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startInterstitialGame();
			}
		});	
		
		((TextView) findViewById(R.id.buttonSimpan)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mBBView.saveGame();				
			}
		});		
		
		((TextView) findViewById(R.id.buttonLanjut)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				resumeGame();
			}
		});	
		
		((ImageView) findViewById(R.id.buttonHelp)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showHelp();
			}
		});	
		
		// The ad object must exist before it is loaded; because the gate starts closed here, no ad
		// can be shown during the first minute after onCreate.
		initInterstitial(mContext, "ca-app-pub-0000000000000000/0000000000");
		initInterstitialPermission(1);
		loadInterstitial();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();		
		releaseSound();
	}
	
	private void newGame() {
						
		final Dialog dialog = new Dialog(this); 
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_game);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		
		((TextView) dialog.findViewById(R.id.buttonMulai)).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						
						int selectedThema;
						int selectedLevel 	= 0;
						boolean playRepeat;
						int playDiameter;
						
						int radioThema 	= ((RadioGroup) dialog.findViewById(R.id.themaGroup)).getCheckedRadioButtonId();
						// With no theme checked the id is -1, which fails this test, so the theme
						// falls back to 1.
						if (radioThema == ((RadioButton) dialog.findViewById(R.id.themaBubble)).getId()) {
							selectedThema = 0;
						}
						else {
							selectedThema = 1;
						}	

						// Tanpa pilihan, tingkat kesulitan tetap 0
						int radioLevel 	= ((RadioGroup) dialog.findViewById(R.id.levelGroup)).getCheckedRadioButtonId();
						// The level indexes BUBBLE_COLOR, so 0, 1 and 2 give 4, 6 and 8 colours.
						if (radioLevel == ((RadioButton) dialog.findViewById(R.id.levelSedang)).getId()) {
							selectedLevel = 1;
						}
						else if (radioLevel == ((RadioButton) dialog.findViewById(R.id.levelSulit)).getId()) {
							selectedLevel = 2;
						}
						
						playRepeat = ((CheckBox) dialog.findViewById(R.id.checkContinue)).isChecked();
						
						// The progress indexes BUBBLE_DIAMETER, whose 9 entries allow 0 to 8; for
						// example 0 gives 96-pixel bubbles and 8 gives 32.
						playDiameter = ((SeekBar) dialog.findViewById(R.id.levelBar)).getProgress();
						
						// Written before startGame so the game it starts sees the new choices;
						// BBMatrix reads PLAY_DIAMETER, PLAY_LEVEL and PLAY_REPEAT when it sizes,
						// fills and refills the grid.
						BBView.PLAY_THEMA 		= selectedThema;
						BBView.PLAY_LEVEL 		= selectedLevel;
						BBView.PLAY_REPEAT 		= playRepeat;
						BBView.PLAY_DIAMETER 	= playDiameter;
						
						mBBView.startGame();						
						dialog.dismiss();
					}
		});
	
	   dialog.show();	   
	}
	
	private void resumeGame() {
		
		AlertDialog.Builder alertDialogStores = new AlertDialog.Builder(this);
        alertDialogStores.setCancelable(true);
        alertDialogStores.setTitle(getString(R.string.app_name));
        alertDialogStores.setMessage(getString(R.string.message_continue));
        alertDialogStores.setInverseBackgroundForced(true);
        alertDialogStores.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                
           		// Only a non-negative theme from loadGame is applied and resumed; otherwise the
           		// dialog just closes.
           		int playThema = mBBView.loadGame();
        		if (playThema >= 0) {
        			BBView.PLAY_THEMA = playThema;
        			mBBView.resumeGame();
        		}        			        			
        		dialog.dismiss(); 
            }
        });
        
        alertDialogStores.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss(); 
            }
        });

        AlertDialog alert = alertDialogStores.create();
        alert.show();		
	}
		
	// Mainkan file suara
	public static void playSound(int pResID) {
		
		// A resource id equal to NULL_BUBBLE (-1) plays nothing. The previous player is released
		// first so only one exists at a time, and any failure is printed, not passed on.
		if (pResID != BBConstants.NULL_BUBBLE) {
			try {
				releaseSound();				
				mSoundPlayer = MediaPlayer.create(mContext, pResID);
				mSoundPlayer.setLooping(false);
				mSoundPlayer.start();
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	// Reset file suara
	public static void releaseSound() {		

		// Clearing the field after release makes repeated calls, such as the one from onDestroy,
		// do nothing.
		if (mSoundPlayer != null) {
			
			if (mSoundPlayer.isPlaying()) 
				mSoundPlayer.stop();		
			mSoundPlayer.release();
			mSoundPlayer = null;
		}		
	}
	
	public void showHelp() {
		
		Intent help = new Intent(this, BBReadmeActivity.class);
		startActivity(help);		
	}
	
	// Inisialisasi iklan layar penuh
	private void initInterstitial(Context pContext, String pUnitID) {
		
		adsInterstitial = new InterstitialAd(pContext);
		adsInterstitial.setAdUnitId(pUnitID);		 	        
	    adsInterstitial.setAdListener(new AdListener() {
	      @Override
	      public void onAdClosed() {      
	        // Closing the ad leads straight into the new-game dialog, then closes the gate for
	        // another minute and loads the next ad so one can be ready when the gate opens.
	        newGame();	
	        initInterstitialPermission(1);
	        loadInterstitial();
	      }
	    });
	}
	
	// Muat iklan layar penuh
	private void loadInterstitial() {
		
		adsInterstitial.loadAd(new AdRequest.Builder().build());
	}
		    
	// Tampilkan iklan layar penuh
	private void startInterstitialGame() {
			
	    // Before the gate opens, or while no ad is loaded, the player goes straight to the dialog.
	    if (adsPermission && adsInterstitial.isLoaded()) {
	    	adsInterstitial.show();
	    }
	    else {
	    	newGame();
	    }
	}
			
	// Inisialisasi waktu tampil iklan layar penuh
	private void initInterstitialPermission(int pTimer) {
		
		adsPermission = false;
		
		// pTimer is in minutes: 1 gives 1 * 60 * 1000 = 60,000 ms, ticking each second with
		// nothing done per tick.
		CountDownTimer mWaktuInterstitial = new CountDownTimer((pTimer * 60 * 1000), 1000) { 
	        
			public void onTick(long millisUntilFinished) {
	        }

	        public void onFinish() {
	            adsPermission = true;
	        }   
	    };
	    
	    mWaktuInterstitial.start();		
	}
}
