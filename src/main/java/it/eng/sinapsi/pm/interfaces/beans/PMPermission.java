package it.eng.sinapsi.pm.interfaces.beans;

/**
 * A permission of the profile: the function code and its description.
 */
public class PMPermission {

	private String functionCode;
	private String functionDescription;

	public String getFunctionCode() {
		return functionCode;
	}

	public void setFunctionCode(String functionCode) {
		this.functionCode = functionCode;
	}

	public String getFunctionDescription() {
		return functionDescription;
	}

	public void setFunctionDescription(String functionDescription) {
		this.functionDescription = functionDescription;
	}

}
