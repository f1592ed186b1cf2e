package com.dev.app.malham.barrakat;

/** How tracks are played: streamed by AudioService's MediaPlayer. */
public enum PlayerType {
	STREAM
}
