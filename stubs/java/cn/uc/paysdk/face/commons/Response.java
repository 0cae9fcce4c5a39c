package cn.uc.paysdk.face.commons;

/**
 * Stand-in for the UC pay SDK's answer: type 100 init done, 101 pay done.
 */
public class Response {
	public static final int LISTENER_TYPE_INIT = 100;
	public static final int LISTENER_TYPE_PAY = 101;

	private final int mType;
	private String mMessage;

	public Response(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}

	public void setMessage(String message) {
		mMessage = message;
	}
}
