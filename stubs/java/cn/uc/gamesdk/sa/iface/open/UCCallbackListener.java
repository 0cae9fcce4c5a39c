package cn.uc.gamesdk.sa.iface.open;

/**
 * Stand-in for the UC game SDK's callback: status 0 is success, -100 init failure.
 */
public interface UCCallbackListener<T> {
	void callback(int statuscode, T data);
}
