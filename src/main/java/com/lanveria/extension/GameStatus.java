package com.lanveria.extension;

/**
 * Game lifecycle state, shared process-wide through a static field.
 */
public class GameStatus {
	public static final int STATUS_DEFAULT = 0;
	public static final int STATUS_CREATE = 1;
	public static final int STATUS_START = 2;
	public static final int STATUS_RESUME = 3;
	public static final int STATUS_PAUSE = 4;
	public static final int STATUS_STOP = 5;
	public static final int STATUS_DESTROY = 6;
	
	private static int gameStatus = STATUS_DEFAULT;
	
	private static final String DICT_KEY_GAME_STATUS = "status";
	private static final String DICT_NAME = "ddzGameStatus";
	
	
	public static Boolean checkGameIsForeground()
	{
		// Only CREATE, START and RESUME count as foreground. DEFAULT, PAUSE, STOP and DESTROY do
		// not.
		if(gameStatus >= STATUS_CREATE && gameStatus <=STATUS_RESUME)
		{
			return true;
		}
		else
		{
			return false;
		}
	} 
	
	public static int get()
	{
		return gameStatus;
	}
	
	/**
	 * This is an instance method, but it writes the shared static state.
	 */
	public void set(int gameStatus)
	{	
		GameStatus.gameStatus = gameStatus;
	}
}
