/*
 * Models the common envelope of a server reply, with message, code and time strings that stay null
 * until set. It also defines the code strings that callers compare getCode() against: 6000x codes
 * for roll-call outcomes, 10000 to 10002 for token and header errors, and 40000 and 10006 for
 * notice sending.
 */
package cn.net.calmerio.mcip.android.entity.result;

public class BaseResult {
	
	/**处理成功**/
	public static final String ROLLCALL_SUCCESS = "60000";
	/**
	 * Codes are Strings, so compare them with equals rather than ==; a null code from an unset
	 * reply must be checked first.
	 */
	public static final String ROLLCALL_ERROR_NOT_ROLLCALL_CODE = "60001";
	public static final String ROLLCALL_ERROR_ROLLCALL_NOT_GRANTED = "60002";
	public static final String ROLLCALL_CODE_ALREADY_CHECKED = "60003";
	public static final String ROLLCALL_SUCCESS_CODE_CHECK = "60004";
	public static final String ROLLCALL_ERROR_UPDATE_USER_INFO = "60005";
	public static final String ROLLCALL_FACE_NOT_COLLECTED = "60006";
	public static final String ROLLCALL_ERROR_CODE_INVALID = "60007";
	public static final String ROLLCALL_NOT_ROLLCALL = "60008";
	public static final String ROLLCALL_IS_ROLLCALL = "60009";
	
	public static final String ERROR_TOKEN_NOT_FOUND = "10000";
	public static final String ERROR_TOKEN_NOT_MATCH_USERID = "10001";
	
	public static final String ERROR_INVALID_HEADER_PARAM = "10002";
	
	public static final String NOTICE_SEND_SUCCESS = "40000";
	public static final String NOTICE_SEND_FAIL = "10006";
	
	private String msg = null;
	private String code = null;
	private String time = null;
	
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	
}
