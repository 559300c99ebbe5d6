/*
 * Holds at most one media Player and lets callers start, stop and release it. Each method catches
 * its own exceptions, so sound failures do not reach the game.
 */
import javax.microedition.media.Player;

public final class SoundPlayer {

public Player player;

// 是否释放
public final boolean isReleased()
{
	if( this.player == null )
	{
		return true;
	} 
	else 
	{
		return false;
	}
}

// 释放声音
public final void release() {
	// Closes the player, which stops it, then drops the reference.
	try {
		if (this.player != null) {
			this.player.close();
		}
	} catch (Exception err) {
	}
	this.player = null;
	System.gc();
}

// set播放
public final void setPlayer(Player player) {
	try {
		this.player = player;
		player.getControl("VolumeControl"); // 音量
	} catch (Exception err) {
	}
}

public final void stop() {
	try {
		if (this.player != null) {
			this.player.stop();
		}
	} catch (Exception err) {
	}
}

// 播放
public final void play() {
	try {
		if (this.player != null) {
			// A new player is realized before it starts, start itself prefetches, and closed
			// players are skipped.
			if( this.player.getState() == Player.UNREALIZED  )
			{
		this.player.realize();
			} 
			if (this.player.getState() != Player.CLOSED) {
		this.player.start();
			}
		}
	} catch (Exception err) {

	}
}

}
