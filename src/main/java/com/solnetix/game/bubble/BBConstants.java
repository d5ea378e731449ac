package com.solnetix.game.bubble;

public interface BBConstants {
	
	/**
	 * Marks an empty grid cell, and as a sound id it means play nothing.
	 */
	int NULL_BUBBLE	= -1;
	
	// Status : Belum dimulai
	int PAUSE = 0;
	// Status : siap dimainkan
	int READY = 1;
	// Status : sedang dimainkan
	int RUNNING = 2;
	// Status : game complete
	int BUBBLE_COMPLETE = 3;
	// Status : tidak dapat melanjutkan bermain
	int GAME_OVER = 3;		
	// Ukuran gelembung : 9 level
	int BUBBLE_DIAMETER[] = new int[] {
			96, 88, 80, 72, 64, 56, 48, 40, 32
	};	
	// Variabel warna gelembung : 3 tingkat kesulitan
	int[] BUBBLE_COLOR = new int[] { 
			4, 6, 8
	};
}
