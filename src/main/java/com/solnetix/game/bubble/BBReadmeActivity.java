/*
 * Shows the help screen from the dialog_help_game layout, opened by the main screen's help button.
 */
package com.solnetix.game.bubble;

import android.app.Activity;
import android.os.Bundle;

public class BBReadmeActivity extends Activity {
	
    @Override   
    protected void onCreate(Bundle savedInstanceState) {
    	
       super.onCreate(savedInstanceState);
       setContentView(R.layout.dialog_help_game);
    }
}
