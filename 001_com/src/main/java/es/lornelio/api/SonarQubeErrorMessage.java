package es.lornelio.api;

/**
 * One entry of the errors list of a SonarQube error answer.
 */
public class SonarQubeErrorMessage {

	private String msg;

	public String getMsg() {
		return msg;
	}

	public void setMsg(final String msg) {
		this.msg = msg;
	}
}
