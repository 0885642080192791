package com.privator.ali_bnmhmd;

/** How the screens play their tracks: streamed through AudioService. */
public enum PlayerType {
	STREAM
}
