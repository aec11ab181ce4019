/*
 * Describes one named conversion setting: a required settings name, a description, an engine name,
 * extra output names, and input and output format lists, each in a plain and an MT variant. The
 * constructor starts every list empty. The list getters return the live lists, so callers can fill
 * them in place. Identity rests on four fields only: name, description, engine name and additional
 * output. equals and hashCode both use these four and ignore the format lists.
 */
package telvevik.fcpro.client;

import java.util.ArrayList;
import java.util.List;

public class FCproSetting {
	private String description;
	private String engineName;
	private List<String> additonalOutput;
	private String settingsName;
	private List<String> inputFormats;
	private List<String> inputFormatsMT;
	private List<String> outputFormats;
	private List<String> outputFormatsMT;
		
	
	/**
	 * A null name is rejected with an unchecked exception. Otherwise every list starts empty
	 * rather than null.
	 */
	public FCproSetting(String settingsName) {
		
		inputFormats = new ArrayList<String>();		
		outputFormats = new ArrayList<String>();		
		inputFormatsMT = new ArrayList<String>();		
		outputFormatsMT = new ArrayList<String>();			
		additonalOutput = new ArrayList<String>();
		
		if (null == settingsName) {
			throw new RuntimeException("SettingsName needs not to be null");
		}
		
		this.settingsName = settingsName;
	}

	public final String getDescription() {
		return description;
	}
	public final void setDescription(String description) {
		this.description = description;
	}
	public final String getEngineName() {
		return engineName;
	}
	public final void setEngineName(String engineName) {
		this.engineName = engineName;
	}
	public final List<String> getAdditonalOutput() {
		return additonalOutput;
	}
	/**
	 * Setters replace the list reference outright and accept null. hashCode skips a null
	 * additonalOutput, and equals treats two nulls as equal.
	 */
	public final void setAdditonalOutput(List<String> additonalOutput) {
		this.additonalOutput = additonalOutput;
	}	

	public final String getSettingsName() {
		return settingsName;
	}

	public final void setSettingsName(String settingsName) {
		this.settingsName = settingsName;
	}

	public int hashCode() {
		// Starts from the hash of settingsName, which is dereferenced unguarded, then XORs in each
		// non-null field. Equal values cancel: if description and engineName are both "x", only
		// the name and output hashes remain.
		int hash = settingsName.hashCode();
		if (null != description) {
			hash ^= description.hashCode();
		}
		if (null != engineName) {
			hash ^= engineName.hashCode();
		}
		if (null != additonalOutput) {
			hash ^= additonalOutput.hashCode();
		}
		return hash;
	}

	public boolean equals(Object obj) {
		if (null == obj) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof FCproSetting)) {
			return false;
		}
		FCproSetting other = (FCproSetting)obj;
		return  isEqual(description, other.description) &&
		isEqual(engineName, other.engineName) &&
		isEqual(settingsName, other.settingsName) &&
		isEqual(additonalOutput, other.additonalOutput);
	}

	/**
	 * Null-safe comparison. Two nulls give true, and a lone null in val1 gives false. A lone null
	 * in val2 is passed to val1.equals, which decides the result.
	 */
	private boolean isEqual(Object val1, Object val2) {
		if (val1 == null && val2 == null) {	return true; }
		if (val1 != null) {
			return val1.equals(val2);
		}
		return false;
	}

	public List<String> getInputFormats() {
		return inputFormats;
	}

	public void setInputFormats(List<String> inputFormats) {
		this.inputFormats = inputFormats;
	}

	public List<String> getInputFormatsMT() {
		return inputFormatsMT;
	}

	public void setInputFormatsMT(List<String> inputFormatsMT) {
		this.inputFormatsMT = inputFormatsMT;
	}

	public List<String> getOutputFormats() {
		return outputFormats;
	}

	public void setOutputFormats(List<String> outputFormats) {
		this.outputFormats = outputFormats;
	}

	public List<String> getOutputFormatsMT() {
		return outputFormatsMT;
	}

	public void setOutputFormatsMT(List<String> outputFormatsMT) {
		this.outputFormatsMT = outputFormatsMT;
	}

	public String toString() {
		return new StringBuffer()
		.append("FCproSetting{")
		.append("description=" + description)
		.append(", engineName=" + engineName)
		.append(", additonalOutput=" + additonalOutput)
		.append(", settingsName=" + settingsName)
		.append(", inputFormats=" + inputFormats)
		.append(", inputFormatsMT=" + inputFormatsMT)
		.append(", outputFormats=" + outputFormats)
		.append(", outputFormatsMT=" + outputFormatsMT)
		.append("}")
		.toString();
	}

}
