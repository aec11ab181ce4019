/*
 * Mutable bean for one conversion job: guid, numeric id, page count, status, owner, error text,
 * label, and creation and conversion times. Besides getters and setters it renders itself two
 * ways. toString is for logging. toJSON writes status as its enum name and both dates as text in a
 * fixed pattern.
 */
package telvevik.fcpro.client;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FCproJob {
	private String guid;
	private int jobId;
	private int pageCount;
	private FCproStatus status;
	private String owner;
	private String error;
	private String label;
	private Date created;
	private Date converted;
	/**
	 * The pattern is year/month/day followed by 24-hour time. Each job holds its own formatter
	 * instance, so jobs share no formatter state.
	 */
	private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	public final String getGuid() {
		return guid;
	}
	public final void setGuid(String guid) {
		this.guid = guid;
	}
	public final int getJobId() {
		return jobId;
	}
	public final void setJobId(int jobId) {
		this.jobId = jobId;
	}
	public final int getPageCount() {
		return pageCount;
	}
	public final void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	public final FCproStatus getStatus() {
		return status;
	}
	public final void setStatus(FCproStatus status) {
		this.status = status;
	}
	public final void setOwner(String owner) {
		this.owner = owner;
	}
	
	public final String getOwner() {
		return this.owner;
	}

	
	public String toString() {
		return new StringBuffer()
		.append("FCproJob{")
		.append("guid=" + guid)
		.append(", jobId=" + jobId)
		.append(", pageCount=" + pageCount)
		.append(", status=" + status)
		.append(", owner=" + owner)
		.append(", error=" + error)
		.append(", label=" + label)
		.append(", created=" + created)
		.append(", converted=" + converted)
		.append("}")
		.toString();		
	}
	
	/**
	 * Both status and created must be set before calling, because each is dereferenced without a
	 * null check. converted is the only date allowed to be null.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("guid", guid);
			json.put("jobId", jobId);
			json.put("pageCount", pageCount);
			json.put("status", status.name());
			json.put("owner", owner);
			json.put("error", error);
			json.put("label", label);
			json.put("created", simpleDateFormat.format(created));
			// In org.json, putting a null value removes the key. So a job with no conversion time
			// has no converted key at all, and the same holds for a null owner, error or label.
			json.put("converted", converted == null ? null : simpleDateFormat.format(converted));
		} catch (JSONException e) {
			// JSONException is checked, so it is rethrown unchecked to keep it out of the method
			// signature.
			throw new RuntimeException(e);
		}	
		return json;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getLabel() {
		return label;
	}
	public Date getCreated() {
		return created;
	}
	public void setCreated(Date created) {
		this.created = created;
	}
	public Date getConverted() {
		return converted;
	}
	public void setConverted(Date converted) {
		this.converted = converted;
	}		
}
