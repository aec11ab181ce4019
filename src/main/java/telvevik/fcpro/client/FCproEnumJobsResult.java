/*
 * Mutable holder for the paging figures of one job enumeration: an enumeration id, the page size,
 * the number of pages and the total number of jobs. Its toString lists all four for logging.
 */
package telvevik.fcpro.client;

public class FCproEnumJobsResult {
	private int pagesCount;
	private int totalJobs;
	private int jobEnumID;
	private int pageSize;
	public int getPagesCount() {
		return pagesCount;
	}
	public void setPagesCount(int pagesCount) {
		this.pagesCount = pagesCount;
	}
	public int getTotalJobs() {
		return totalJobs;
	}
	public void setTotalJobs(int totalJobs) {
		this.totalJobs = totalJobs;
	}
	public int getJobEnumID() {
		return jobEnumID;
	}
	public void setJobEnumID(int jobEnumID) {
		this.jobEnumID  = jobEnumID;
	}
	
	
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	/**
	 * Prints jobEnumID first, which differs from the order the fields are declared in.
	 */
	public String toString() {
		return new StringBuffer()
		.append("FCproEnumJobsResult{")
		.append("jobEnumID=" + jobEnumID)
		.append(", pageSize=" + pageSize)
		.append(", pagesCount=" + pagesCount)
		.append(", totalJobs=" + totalJobs)
		.append("}")
		.toString();
	}
	
}
